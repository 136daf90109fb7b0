/*
 * Wraps a Java object for Rhino so that scripts see its reflected members merged with the values
 * and slots of a separate DynamicObject. Named reads follow the order in the class comment, and
 * dynamic results go through the scripter's wrapping. Named writes go to a Java member if one
 * exists, otherwise to a dynamic value, otherwise to a slot. Integer indexes check slots first and
 * fall back to the reflected object only for reads.
 */
package ice.scripters.js;

import ice.storm.DynamicObject;
import ice.util.Defs;

import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;

/**
 * Combines reflected Java members with dynamic values and slots.
 * Dynamic values first, then Java properties, fields and methods, then dynamic slots.
 */

class DynamicWithReflection
        extends NativeJavaObject{

    //CONSTRUCTION
    
    DynamicWithReflection(Scriptable scope, Object reflectionTarget, DynamicObject dynamic, TheScripter scripter)
    {
        super(scope, reflectionTarget, null);
        this.dynamic  = dynamic;
        this.scripter = scripter;
    }

    //HAS

    public boolean has(String name, Scriptable start) {
        // Any of the three sources is enough; the dynamic value is fetched in full just to test
        // for presence.
        return Defs.NOT_FOUND != dynamic.getDynamicValue(name, scripter.env)
            || dynamic.hasSlot(name, scripter.env)
            || super.has(name, start);
    }
    
    public boolean has(int index, Scriptable start) {
        return dynamic.hasSlot(index, scripter.env) || super.has(index, start);
    }
    
    //GET
    
    public Object get(String name, Scriptable start) {
        if (name.equals("Function")) { //"Function" is never exposed
            return Scriptable.NOT_FOUND;
        }
        Object retval = dynamic.getDynamicValue(name, scripter.env); //XXX currently dont read fields
        if (retval != DynamicObject.NOT_FOUND) {
            return wrapDynamicResult(retval);
        }
        // Java properties, fields and methods from NativeJavaObject come second, so a dynamic
        // value of the same name hides them.
        retval = super.get(name, start);
        if (retval != Scriptable.NOT_FOUND) {
            return retval;
        }
        retval = dynamic.getSlot(name, scripter.env);
        if (retval != DynamicObject.NOT_FOUND) {
            return wrapDynamicResult(retval);
        }
        return Scriptable.NOT_FOUND;
    }

    public Object get(int index, Scriptable start) {
        Object retval = dynamic.getSlot(index, scripter.env);
        if (retval != DynamicObject.NOT_FOUND) {
            return wrapDynamicResult(retval);
        }
        return super.get(index, start);
    }

    //PUT

    public void put(String name, Scriptable start, Object value) {
        // super.has is asked with this as start, so the check concerns only the reflected Java
        // members.
        if (super.has(name, this)) {
            super.put(name, start, value);
            return;
        }

        // A name unknown to both Java and the dynamic object, when set through an object
        // inheriting from this one, is stored on that object rather than here.
        if (this != start && Defs.NOT_FOUND == dynamic.getDynamicValue(name, scripter.env) && !dynamic.hasSlot(name, scripter.env)) {
            start.put(name, start, value);
            return;
        }

        int set_status = dynamic.setDynamicValue(name, value, scripter.env); //XXX currently never write fields
        // A non-zero status means the dynamic object dealt with the name, so no slot is made;
        // ScreenObj, for example, refuses its screen properties with 2. A status of 0 lets the
        // value become a slot.
        if (set_status != 0) {
            return;
        }
                
        dynamic.setSlot(name, value, scripter.env);
    }

    public void put(int index, Scriptable start, Object value) {
        if (this != start && !has(index, this)) {
            start.put(index, start, value);
            return;
        }
                
        dynamic.setSlot(index, value, scripter.env);
    }

    //DELETE
    
    public void delete(String name) {
        super.delete(name);
        // Setting null is how a dynamic value is cleared; any slot and any Java member of the name
        // are removed as well.
        dynamic.setDynamicValue(name, null, scripter.env);
        dynamic.deleteSlot(name);
    }
    
    public void delete(int index) {
        super.delete(index);
        dynamic.deleteSlot(index);
    }

    //SCOPE

    /** The scope after this object: its dynamic scope parent (see findScopeObject), looked up once. */
    public Scriptable getParentScope() {
        if (!parentFound && dynamic != null) {
            parentFound = true;
            // parentFound is set first, so even a null result is kept and the lookup never
            // repeats.
            setParentScope(scripter.findScopeObject(dynamic));
        }
        return super.getParentScope();
    }

    //WRAPPERS

    private Object wrapDynamicResult(Object obj) {
        return scripter.wrapDynamicResult(this, obj);
    }

    public Object getDefaultValue(Class hint) {
        // The boolean hint always gives true, whatever the wrapped Java object holds.
        if (hint == ScriptRuntime.BooleanClass) {
            return Boolean.TRUE;
        } 
        return super.getDefaultValue(hint);
    }
    
    //DATA 
    
    DynamicObject   dynamic;
    TheScripter     scripter;
    private boolean parentFound;
}

/// DynamicWithReflection.java
