/*
 * Converts values both ways between a script engine's form and Java. The wrap methods turn Java
 * booleans, numbers, DynamicObjects, their methods and event handlers into script values, and the
 * to methods read script values back as Java primitives, strings or native objects. Each scripter
 * supplies its own subclass. DynamicObject's property, slot and method calls take it as env, so a
 * script-visible object is written once for every engine.
 */
package ice.storm;

/**
 * The conversions between script values and Java values that script-visible objects use; each
 * scripter supplies its own.
 */
public abstract class DynEnv {

    public abstract Scripter getScripter();

    public abstract RuntimeException wrapException(Exception ex);

    /**
     * The only concrete method: it returns the shared Boolean constants, so a subclass that keeps
     * Java Booleans as script booleans need not override it.
     */
    public Object wrapBoolean(boolean value) {
        return value ? Boolean.TRUE : Boolean.FALSE;
    }

    public abstract Object wrapInt(int value);

    public abstract Object wrapLong(long value);

    public abstract Object wrapDouble(double value);

    public abstract Object wrapMethod(DynamicObject dynamic, String methodName);

    public abstract Object wrapDynamic(DynamicObject dynamic);

    public abstract Object wrapGeneralObject(Object obj);

    public abstract Object wrapVoid();

    public abstract Object wrapEventHandler(DynamicObject target, Object handler);

    public abstract boolean toBoolean(Object obj);

    public abstract double toDouble(Object obj);

    public abstract int toInt(Object obj);

    /** The value as an unsigned 32-bit integer, or -1. */
    public abstract long toPossibleInt(Object obj);

    public abstract int checkBound(int value, int minBound, int maxBound);

    public abstract long toLong(Object obj);

    public abstract String toStr(Object obj);

    public abstract Object toNative(Object obj);

    /**
     * These overloads convert entry index of a call's argument array, as execDynamicMethod
     * receives it.
     */
    public abstract boolean toBoolean(Object[] args, int index);

    public abstract double toDouble(Object[] args, int index);

    public abstract int toInt(Object[] args, int index);

    public abstract long toLong(Object[] args, int index);

    public abstract String toStr(Object[] args, int index);

    public abstract Object toNative(Object[] args, int index);

    public abstract Object getRawObject(Object[] args, int index);

    /** The array index the value stands for, or -1. */
    public abstract int nativeIndexTest(Object object);
}
