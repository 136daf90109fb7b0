package ice.pilots.html4;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventTarget;

/**
 * An event sent to the listeners of a document; <code>target</code> is the element it concerns.
 */
class DEvent implements Event {
    private String type;
    final DElement target;
    private final long time = System.currentTimeMillis();
    boolean stopped, prevented;

    DEvent(String type, DElement target) {
        this.type = type;
        this.target = target;
    }

    public String getType() {
        return type;
    }

    public EventTarget getTarget() {
        return null;
    }

    public EventTarget getCurrentTarget() {
        return null;
    }

    public short getEventPhase() {
        return AT_TARGET;
    }

    public boolean getBubbles() {
        return false;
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

    public void initEvent(String type, boolean canBubble, boolean cancelable) {
        this.type = type;
    }
}
