package ice.storm;

import ice.util.Defs;

import java.util.Hashtable;

/**
 * An object that scripts see: named properties and methods that subclasses supply, and slots
 * (expando properties and indexed entries) kept here.
 */
public class DynamicObject {

    /** No such property, slot or method. */
    public static final Object NOT_FOUND = Defs.NOT_FOUND;

    /**
     * The table is created by the first setSlot, and null means no slots. Null values are stored
     * as NULL, because Hashtable refuses null.
     */
    private Hashtable slots;

    public DynamicObject() {
    }

    public Object getDynamicValue(String name, DynEnv env) {
        return NOT_FOUND;
    }

    /** 0 when not handled, else taken (or read-only). */
    public int setDynamicValue(String name, Object value, DynEnv env) {
        return 0;
    }

    public Object execDynamicMethod(String name, Object[] args, DynEnv env) {
        return NOT_FOUND;
    }

    /** The holder of extra properties of a method object, or null. */
    public DynamicObject getMethodPropertySource(String methodName, DynEnv env) {
        return null;
    }

    public boolean readOnlySlots() {
        return false;
    }

    /**
     * A missing key gives NOT_FOUND, the NULL marker gives null, and anything else is returned as
     * stored.
     */
    public synchronized Object getSlot(String name, DynEnv env) {
        Object v = slots == null ? null : slots.get(name);
        return v == null ? NOT_FOUND : v == NULL ? null : v;
    }

    public Object getSlot(int index, DynEnv env) {
        // Index slots share the name table as decimal strings, so slot 3 and slot "3" are the same
        // entry.
        return getSlot(Integer.toString(index), env);
    }

    public boolean hasSlot(String name, DynEnv env) {
        return getSlot(name, env) != NOT_FOUND;
    }

    public boolean hasSlot(int index, DynEnv env) {
        return getSlot(index, env) != NOT_FOUND;
    }

    /** null stores a null slot; read-only slots ignore the call. */
    public synchronized void setSlot(String name, Object value, DynEnv env) {
        // Read-only objects keep their slots, and the call returns without a sign.
        if (readOnlySlots()) return;
        if (slots == null) slots = new Hashtable();
        slots.put(name, value == null ? NULL : value);
    }

    public void setSlot(int index, Object value, DynEnv env) {
        setSlot(Integer.toString(index), value, env);
    }

    public synchronized void deleteSlot(String name) {
        if (slots != null && !readOnlySlots()) slots.remove(name);
    }

    public void deleteSlot(int index) {
        deleteSlot(Integer.toString(index));
    }

    /** Drops every slot. */
    protected synchronized void clearSlots() {
        // The next setSlot makes a new table.
        slots = null;
    }

    /** The slot ids, for for-in loops. */
    public synchronized Object[] getEnumeratableIds(DynEnv env, int flags) {
        // The array is a copy, so later changes do not show in it. Its order follows the
        // Hashtable, not insertion, and flags is ignored here.
        return slots == null ? Defs.EMPTY_OBJECT_ARRAY : slots.keySet().toArray();
    }

    public String script_toString(DynEnv env) {
        return "[object]";
    }

    /** The scope a script of this object reads names from after its own: a DynamicObject, a Viewport or null. */
    public Object getDynamicScopeParent() {
        return null;
    }

    /** null: a plain script object; Defs.NOT_FOUND: undefined; else the Java object scripts see. */
    public Object javaReflectionTarget() {
        return null;
    }

    /**
     * A private marker, so no value a script stores can be mistaken for a null slot.
     */
    private static final Object NULL = new Object();
}
