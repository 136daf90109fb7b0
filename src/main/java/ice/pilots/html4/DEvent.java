/*
 * Carries a named event from its target up through the tree toward the document, holding the node
 * currently handling it and flags a handler can set. Scripts read its type and target as dynamic
 * properties.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventTarget;

/**
 * An event of the document, sent to its target and then up to the document.
 */
class DEvent extends DynamicObject implements Event {
    private String type;
    final DNode target;
    DNode current;
    /**
     * Taken when the event is constructed, not when it is dispatched.
     */
    private final long time = System.currentTimeMillis();
    /**
     * Set by stopPropagation and preventDefault; nothing here clears them.
     */
    boolean stopped, prevented;

    DEvent(String type, DNode target) {
        this.type = type;
        this.target = target;
    }

    public String getType() {
        return type;
    }

    public EventTarget getTarget() {
        return target;
    }

    public EventTarget getCurrentTarget() {
        return current;
    }

    public short getEventPhase() {
        // Only at-target or bubbling is reported; no capturing phase exists.
        return current == target ? AT_TARGET : BUBBLING_PHASE;
    }

    public boolean getBubbles() {
        return true;
    }

    public boolean getCancelable() {
        return false;
    }

    public long getTimeStamp() {
        return time;
    }

    public void stopPropagation() {
        stopped = true;
    }

    public void preventDefault() {
        prevented = true;
    }

    /**
     * Only the type changes; getBubbles stays true and getCancelable stays false whatever is
     * passed.
     */
    public void initEvent(String type, boolean canBubble, boolean cancelable) {
        this.type = type;
    }

    /** Scripts see <code>event.type</code> and <code>event.target</code>. */
    public Object getDynamicValue(String name, DynEnv env) {
        // Any other name falls back to DynamicObject's lookup.
        return name.equals("type") ? type : name.equals("target") ? target : super.getDynamicValue(name, env);
    }
}
