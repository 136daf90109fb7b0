/*
 * Wraps either a NodeList or an HTMLCollection for scripts, and length and item branch on which
 * one it holds. Indexed reads go through getSlot(int) and name reads through getSlot(String),
 * which namedItem also uses. Enumeration gives only the indexes.
 */
package ice.scripters.js;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;

import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLCollection;

/**
 * A DOM node list or HTML collection as scripts see it: <code>length</code>, <code>item(i)</code>,
 * <code>namedItem(name)</code>, <code>list[i]</code> and, for a collection, <code>list[name]</code>.
 */
final class NodeListObj extends DynamicObject {
    private final Object list;

    NodeListObj(Object list) {
        this.list = list;
    }

    private int length() {
        return list instanceof NodeList ? ((NodeList) list).getLength() : ((HTMLCollection) list).getLength();
    }

    private Object item(int i) {
        return list instanceof NodeList ? ((NodeList) list).item(i) : ((HTMLCollection) list).item(i);
    }

    public Object getDynamicValue(String name, DynEnv env) {
        switch (name) {
            case "length":
                return env.wrapInt(length());
            case "item": case "namedItem":
                return env.wrapMethod(this, name);
        }
        return super.getDynamicValue(name, env);
    }

    public Object execDynamicMethod(String name, Object[] args, DynEnv env) {
        switch (name) {
            case "item":
                return item(env.toInt(args, 0));
            case "namedItem":
                return getSlot(env.toStr(args, 0), env);
        }
        return super.execDynamicMethod(name, args, env);
    }

    public Object getSlot(int index, DynEnv env) {
        // An index outside 0 to length-1 gives NOT_FOUND without calling item.
        return index >= 0 && index < length() ? item(index) : NOT_FOUND;
    }

    public Object getSlot(String name, DynEnv env) {
        // Only an HTMLCollection has names; on a NodeList, for a null name, or with no match,
        // lookup falls back to the ordinary slots.
        Object o = list instanceof HTMLCollection && name != null ? ((HTMLCollection) list).namedItem(name) : null;
        return o != null ? o : super.getSlot(name, env);
    }

    public Object[] getEnumeratableIds(DynEnv env, int flags) {
        // Ids run 0 to length-1, so a list of 3 gives 0, 1, 2; names are not enumerated.
        Object[] ids = new Object[length()];
        for (int i = 0; i < ids.length; i++) ids[i] = Integer.valueOf(i);
        return ids;
    }
}
