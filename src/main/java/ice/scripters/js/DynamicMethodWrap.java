/*
 * Presents one named method of a DynamicObject as a Rhino function object. Calls and constructions
 * run the method through execDynamicMethod and turn its result or exception into script values via
 * the scripter. The properties name, arity and length are answered locally. Any other property is
 * read from or written to the property source the master supplies for that method, if there is
 * one. Index reads find nothing, and deletion, enumeration and prototype or parent changes have no
 * effect.
 */
package ice.scripters.js;

import ice.debug.Debug;
import ice.storm.DynamicObject;
import ice.util.Defs;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Wrapper;

/**
 * Wraps a dynamic method as a script function with its own properties.
 */
class DynamicMethodWrap
        implements Scriptable, Function {

    //BOILED ENGINE

    private static int mapNameToId(String s) {
        // Only lengths 4, 5 and 6 can match. For example, "arity" has length 5 and gives Id_arity,
        // whereas "apply", also of length 5, fails the comparison and gives -1.
        int id = -1;
        String guess = null;
        switch (s.length()) {
            case 4: {
                id = Id_name;
                guess = "name";
                break;
            }
            case 5: {
                id = Id_arity;
                guess = "arity";
                break;
            }
            case 6: {
                id = Id_length;
                guess = "length";
                break;
            }
        }
        if (guess != null) {
            if (guess.equals(s)) {
                return id;
            }
        }
        return -1;
    }
    
    //CONSTRUCTION
    
    DynamicMethodWrap(DynamicObject master_arg, String methodName_arg, TheScripter scripter_arg) {
        master     = master_arg;
        methodName = methodName_arg;
        scripter   = scripter_arg;
    }

    //SCRIPTABLE+FUNCTION

    public String getClassName() {
        return "Function";
    }

    public boolean has(String name, Scriptable start) {
        // Presence follows get, so for names other than the three fixed ones it also consults the
        // master's property source.
        return get(name, start) != Scriptable.NOT_FOUND;
    }

    public boolean has(int index, Scriptable start) {
        return false;
    }

    public Object get(String name, Scriptable start) {
        int id = mapNameToId(name);
        Object result;
        if (0 <= id) {
            result = get(id);
        }
        else {
            // The master may supply no property source for this method, in which case the name is
            // simply not found.
            DynamicObject add_source = master.getMethodPropertySource(methodName, scripter.env);
            if (add_source == null) {
                result = Scriptable.NOT_FOUND;
            }
            else {
                result = scripter.queryField(this, add_source, name);
            }
        }
        return result;
    }

    public Object get(int index, Scriptable start) {
        return Scriptable.NOT_FOUND;
    }

    public void put(String name, Scriptable start, Object value) {
        // When start is another object and this function lacks the name, the value goes onto start
        // itself.
        if (start != this && !has(name, start)) {
            start.put(name, start, value);
            return;
        }
        int id = mapNameToId(name);
        // Assignments to name, arity and length are dropped, and so are other names when the
        // master has no property source; the set status is not checked.
        if (id < 0) {
            DynamicObject add_source = master.getMethodPropertySource(methodName, scripter.env);
            if (add_source != null) {
                add_source.setDynamicValue(name, value, scripter.env);
            }
        }
    }

    public void put(int index, Scriptable start, Object value) {
        if (start != this && !has(index, start)) {
            start.put(index, start, value);
        }
    }

    public void delete(String name) {
    }

    public void delete(int index) {
    }

    public Object[] getIds() {
        return Defs.EMPTY_OBJECT_ARRAY;
    }

    public Scriptable getPrototype() {
        // Lookups that miss on this wrapper continue in the scripter's shared function prototype.
        return scripter.functionPrototype;
    }

    public void setPrototype(Scriptable prototype) {
    }

    public Scriptable getParentScope() {
        return null;
    }

    public void setParentScope(Scriptable parent) {
    }

    public boolean hasInstance(Scriptable instance) {
        return false;
    }
    
    /**
     * Scriptable and Function hints return the wrapper itself. Every other hint gets the text from
     * toString.
     */
    public Object getDefaultValue(Class typeHint) {
        if (typeHint == Scriptable.class || typeHint == Function.class) {
            return this;
        }
        else {
            return toString();
        }
    }
        
    private Object do_call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args, boolean as_constructor) throws JavaScriptException {
        Object result;
        try {
            result = master.execDynamicMethod(methodName, args, scripter.env);
        }
        catch (RuntimeException ex) {
            if (Debug.ex) {
                Debug.ex(ex);
            }
            Throwable exObj = ex;
            // An exception that wraps another Throwable is unwrapped first, so the script sees the
            // underlying error.
            if (ex instanceof Wrapper) {
                Object obj = ((Wrapper) ex).unwrap();
                if (obj instanceof Throwable) {
                    exObj = (Throwable) obj;
                }
            }
            throw scripter.wrapException(scope, exObj);
        }
        // NOT_FOUND from the master means it has no such method, which is reported as a
        // not-a-function error.
        if (result != DynamicObject.NOT_FOUND) {
            return scripter.wrapDynamicResult(scope, result);
        }
        else {
            throw TheScripter.notAFunction(this);
        }
    }

    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) throws JavaScriptException {
        return do_call(cx, scope, thisObj, args, false);
    }

    public Scriptable construct(Context cx, Scriptable scope, Object[] args) throws JavaScriptException {
        // The scope doubles as this. A result that is not a Scriptable object is rejected, because
        // construction must yield an object.
        Object result = do_call(cx, scope, scope, args, true);
        if (result instanceof Scriptable) {
            return (Scriptable) result;
        }
        throw TheScripter.notAFunction(this);
    }
    
    //SCRIPTABLE+SERVE
    
    private Object get(int key_id) {
        Object result;
        switch (key_id) {
            case Id_arity :
            case Id_length :
                // Both arity and length report argCount, which is fixed at 1 whatever the method
                // accepts.
                result = scripter.env.wrapInt(argCount);
                break;
            case Id_name :
                result = methodName;
                break;
            default :
                return null;
        }
        return result;
    }

    private final static int Id_arity     = 1, //TODO argCount query
                             Id_length    = 2,
                             Id_name      = 3,
                             Id_prototype = 4; //TODO query

    //INTROSPECT

    public String toString() {
        // For example, a method named m prints as "function m() { [native code] }".
        return new StringBuffer().append("function ").append(methodName).append("() { [native code] }").toString();
    }
    
    //DATA

    private final DynamicObject master;
    private final String methodName;
    private final TheScripter scripter;
    private final int argCount = 1;
}

/// DynamicMethodWrap.java
