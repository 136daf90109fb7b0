/*
 * Bridges DynamicObject code and Rhino in both directions. It boxes Java values into script values
 * and converts script values back into Java primitives and strings by ECMAScript rules. Methods,
 * objects and event handlers are passed to the owning scripter for wrapping. The indexed
 * converters read one argument from a call's argument array and supply a default when the script
 * passed fewer arguments. Conversions that cannot produce a valid number throw an ECMA error built
 * by TheScripter.
 */
package ice.scripters.js;

import ice.debug.Debug;
import ice.storm.DynEnv;
import ice.storm.DynamicObject;
import ice.storm.Scripter;

import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrappedException;
import org.mozilla.javascript.Wrapper;

/**
 * (Meta)environment of script runtime.
 */
 
final class EcmaEnv 
 extends DynEnv {

    EcmaEnv(TheScripter scripter_arg) {
        scripter = scripter_arg;
    }
    
    public Scripter getScripter() {
        return scripter;
    }
    
    //WRAPPING
    
    public RuntimeException wrapException(Exception ex) {
        return WrappedException.wrapException(ex);
    }
    
    public Integer wrapInt(int value) {
        return new Integer(value);
    }
    
    public Object wrapLong(long value) {
        // Script numbers are doubles, so a long whose size exceeds 2^53 loses precision here.
        return new Double(value);
    }
    
    public Object wrapDouble(double value) {
        return new Double(value);
    }

    public Object wrapMethod(DynamicObject dynamic, String methodName) {
        return scripter.wrapDynamicMethod(dynamic, methodName);
    }
    
    public Object wrapDynamic(DynamicObject dynamic) {
        return scripter.wrapDynamicObject(dynamic);
    }
    
    public Object wrapGeneralObject(Object obj) {
        if (obj instanceof DynamicObject) {
            // Such values are flagged through Debug.bug but still returned unchanged.
            Debug.bug();
        }
        if (obj instanceof String) {
            Debug.bug();
        }
        return obj;
    }

    public Object wrapVoid() {
        return null;
    }

    public Object wrapEventHandler(DynamicObject target, Object handler) {
        return scripter.wrapEventHandler(target, handler);
    }

    //CONVERT
    
    public boolean toBoolean(Object obj) {
        return ScriptRuntime.toBoolean(obj);
    }
    
    public double toDouble(Object obj) {
        return ScriptRuntime.toNumber(obj);
    }
    
    public int toInt(Object obj) {
        // toPossibleInt gives -1 only on failure, so any other value passes. For example, 7.9
        // gives 7, while -2 comes back as 4294967294 and casts back to -2.
        long value = toPossibleInt(obj);
        if (value < 0) {
            throw TheScripter.ecmaError("msg.conversion.not.allowed", ScriptRuntime.toString(obj), "int");
        }
        return (int) value;
    }

    public long toPossibleInt(Object obj) {
        if (obj != null) {
            double value = toDouble(obj);
            // value == value is false only for NaN.
            if (value == value && !Double.isInfinite(value)) {
                // Fractions are truncated toward zero: 3.7 becomes 3 and -3.7 becomes -3.
                if (value > 0) {
                    value = Math.floor(value);
                }
                else {
                    value = Math.ceil(value);
                }
                int ivalue = (int) value;
                // A value outside the int range fails this test; 3e9, for example, casts to
                // 2147483647. The result is the unsigned 32-bit view of the int, which leaves -1
                // free as the failure marker.
                if (ivalue == value) {
                    return 0xFFFFFFFFL & ivalue;
                }
            }
        }
        return -1;
    }

    public int checkBound(int value, int min_bound, int max_bound) {
        if (min_bound <= value && value <= max_bound) {
            return value;
        }
        else {
            // For example, checkBound(12, 0, 10) throws with the expected-type text "int in
            // [0,10]".
            throw TheScripter.ecmaError("msg.conversion.not.allowed", Integer.toString(value), new StringBuffer().append("int in [").append(min_bound).append(",").append(max_bound).append("]").toString());
        }
    }
    
    public long toLong(Object obj) {
        double value = toDouble(obj);
        if (value == value && !Double.isInfinite(value)) {
            if (value > 0) {
                value = Math.floor(value);
            }
            else {
                value = Math.ceil(value);
            }
            long lvalue = (long) value;
            // Beyond the long range the cast saturates and the comparison fails, so the call
            // throws rather than returning a clamped number.
            if (lvalue == value) {
                return lvalue;
            }
        }
        throw TheScripter.ecmaError("msg.conversion.not.allowed", ScriptRuntime.toString(obj), "long");
    }
    
    public String toStr(Object obj) {
        // Both null and undefined map to null rather than to the strings "null" or "undefined".
        if (obj != null && obj != Undefined.instance) {
            return ScriptRuntime.toString(obj);
        }
        return null;
    }
    
    public Object toNative(Object obj) {
        if (obj instanceof Wrapper) {
            obj = ((Wrapper) obj).unwrap();
        }
        return obj;
    }

    //CONVERT INDEXED

    public boolean toBoolean(Object[] args, int index) {
        // Missing arguments default by type to false, NaN, 0, 0 or null without raising an error.
        return index < args.length ? toBoolean(args[index]) : false;
    }
    
    public double toDouble(Object[] args, int index) {
        return index < args.length ? toDouble(args[index]) : Double.NaN;
    }
    
    public int toInt(Object[] args, int index) {
        return index < args.length ? toInt(args[index]) : 0;
    }
    
    public long toLong(Object[] args, int index) {
        return index < args.length ? toLong(args[index]) : 0;
    }
    
    public String toStr(Object[] args, int index) {
        return index < args.length ? toStr(args[index]) : null;
    }
    
    public Object toNative(Object[] args, int index) {
        return index < args.length ? toNative(args[index]) : null;
    }
    
    //CONVERT NON-EXCEPTION

    public Object getRawObject(Object[] args, int index) {
        // Unlike the converters, a missing argument is reported as script undefined.
        return (index < args.length) ? args[index] : Undefined.instance;
    }

    //NATIVE_JAVA_ARRAY
 
    public int nativeIndexTest(Object object) {
        String name = ScriptRuntime.toString(object);
        double d = ScriptRuntime.toNumber(name);
        long index = ScriptRuntime.toUint32(d);
        // Accepts only canonical array indexes: "5" gives 5, while "05", "1.5" and numbers above
        // Integer.MAX_VALUE give -1 because either the round-trip string or the value differs.
        if (index <= Integer.MAX_VALUE && index == d && ScriptRuntime.numberToString(d, 10).equals(name)) {
            return (int) index;
        }
        else {
            return -1;
        }
    }
    
    //DATA

    private TheScripter scripter;
}

/// EcmaEnv.java
