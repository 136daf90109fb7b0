/*
 * Presents a DynamicObject to Rhino as a script object. Named properties come first from dynamic
 * values and then from slots, and indexed access is served by slots alone. Reads go through the
 * scripter's queryField and querySlot, writes try setDynamicValue and fall back to setSlot, and
 * deletion clears both. The object can also be called with one argument to index itself, and it
 * unwraps to the underlying DynamicObject.
 */
package ice.scripters.js;

import ice.storm.DynamicObject;
import ice.util.Defs;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Wrapper;

/**
 *  Scriptable to operate with slot queries
 */
 
class JS_Dynamic
 implements Scriptable, Wrapper, Function  {
    
    //CONSTRUCTION 
    
    JS_Dynamic(DynamicObject dynamic_arg, TheScripter scripter_arg) {
        dynamic = dynamic_arg;
        scripter = scripter_arg;
    }
    
    //UTIL 

    static boolean shouldAbsent(String name) {//"Function" is the only one untouchable: every non-slot name MUST be get.
        // Checking the length first keeps most mismatches to an int comparison.
        return name.length() == 8 && "Function".equals(name); //XXX should't this be pushed into dynamic target itself?
    }

    private static boolean hasFieldOrSlot(DynamicObject dynamic, String name, TheScripter scripter) {
        // Dynamic values are checked before slots, matching the order get uses.
        if (Defs.NOT_FOUND != dynamic.getDynamicValue(name, scripter.env)) {
            return true;
        }
        return dynamic.hasSlot(name, scripter.env);
    }
    
    //SCRIPTABLE

    public boolean has(String name, Scriptable start) {
        if (shouldAbsent(name)) {
            return false;
        }
        return hasFieldOrSlot(dynamic, name, scripter); //TODO push untouchables
    }

    public boolean has(int index, Scriptable start) {
        return dynamic.hasSlot(index, scripter.env);
    }

    public Object get(String name, Scriptable start) {
        if (shouldAbsent(name)) {
            return Scriptable.NOT_FOUND;
        }
        Object result; 
        // Fields take priority, so a slot of the same name is reached only when queryField finds
        // nothing.
        result = scripter.queryField(this, dynamic, name);
        if (result == Scriptable.NOT_FOUND) {
            result = scripter.querySlot(this, dynamic, name);
        }
        return result;
    }

    public Object get(int index, Scriptable start) {        
        return scripter.querySlot(this, dynamic, index);
    }

    public void put(String name, Scriptable start, Object value) {
        // The dynamic object is tried before start is considered, so a known property is updated
        // here even when the assignment came through an inheriting object; a non-zero status ends
        // the put.
        int set_status = dynamic.setDynamicValue(name, value, scripter.env);
        if (set_status != 0) {
            return;
        }
        boolean done = false;
        // Otherwise, a name with no slot here that was assigned through another object is stored
        // on that object; in every other case the value becomes a slot.
        if (this != start && !dynamic.hasSlot(name, scripter.env)) {
            start.put(name, start, value);
            done = true;
        }
        if (!done) {
            dynamic.setSlot(name, value, scripter.env);
        }
    }

    public void put(int index, Scriptable start, Object value) {
        boolean done = false;
        // has is asked with this, so the check concerns only this object's slots.
        if (this != start && !has(index, this)) {
            start.put(index, start, value);
            done = true;
        }
        if (!done) {
            dynamic.setSlot(index, value, scripter.env);        
        }
    }

    public boolean hasInstance(Scriptable value) {
        return false;
    }

    public void delete(String name) {
        DynamicObject current = this.dynamic;
        if (current != null) {
            // Null is written to clear a dynamic value, then any slot of the name is dropped.
            current.setDynamicValue(name, null, scripter.env);
            current.deleteSlot(name);
        }
    }

    public void delete(int index) {
        DynamicObject current = this.dynamic;
        if (current != null) {
            current.deleteSlot(index);
        }
    }

    public Scriptable getPrototype() {
        return this.prototype;
    }

    public void setPrototype(Scriptable prototype) {
        this.prototype = prototype;
    }

    public Scriptable getParentScope() {
        if (this.parent == null) {
            // The parent is looked up lazily. A null answer is not kept, so the lookup is retried
            // on each call until a parent is found or set.
            this.parent = scripter.findScopeObject(this.dynamic);
        }
        return this.parent;
    }

    public void setParentScope(Scriptable parent) {
        this.parent = parent;
    }

    public Object[] getIds() {
        DynamicObject current = this.dynamic;
        if (current == null) {
            return Defs.EMPTY_OBJECT_ARRAY;
        }
        // Only the dynamic object decides which ids are enumerated.
        return current.getEnumeratableIds(scripter.env, 0);
    }

    //FUNCTION
    
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) throws JavaScriptException {
        if (args.length == 1) {
            // With a single argument, obj(x) reads like obj[x] through this object's own get
            // methods; any other argument count is an error.
            return ScriptRuntime.getElem(this, args[0], scope);
        }
        throw TheScripter.notAFunction(this);
    }
        
    public Scriptable construct(Context cx, Scriptable scope, Object[] args) throws JavaScriptException {
        throw TheScripter.notAFunction(this);
    }
    
    //WRAPPER 
    
    public Object unwrap() {
        return dynamic;
    }
    
    //OBJECT

    public String getClassName() {
        return "JavaObject";
    }

    public Object getDefaultValue(Class hint) {
        Object result;
        // A null or String hint gives the dynamic object's script text, and a Boolean hint gives
        // true while an object is wrapped. Any other hint, such as Number, gives an empty string.
        if (hint == null || hint == ScriptRuntime.StringClass) {
            result = toString();
        } 
        else if (hint == ScriptRuntime.BooleanClass && this.dynamic != null) {
            return Boolean.TRUE;
        }
        else {
            result = "";
        }
        return result;
    }

    public String toString() {
        return dynamic.script_toString(scripter.env);
    }
    
    //DATA

    private DynamicObject  dynamic;
    private Scriptable parent, prototype;
    private TheScripter scripter;
}

/// JS_Dynamic.java
