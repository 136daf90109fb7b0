package ice.storm;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The pilots by content type. A pilot class is named, not linked: it is loaded when its content
 * first arrives, and a named class that is not on the class path is not registered.
 */
public class PilotFactory {
    private Vector infos = new Vector();

    PilotFactory() {
        // Each registration is inserted at the front, so these defaults lose to any pilot
        // registered later.
        register(new PilotInfo("Text", "6.0.0", "Example Vendor", "Shows plain text",
                               new String[] {"text/plain"}, "ice.pilots.text.ThePilot"));
        register(new PilotInfo("Image", "6.0.0", "Example Vendor", "Shows an image",
                               new String[] {"image/gif", "image/jpeg", "image/png", "image/x-xbitmap"},
                               "ice.pilots.image.ThePilot"));
        register(new PilotInfo("HTML", "6.0.0", "Example Vendor", "HTML 4 with CSS",
                               new String[] {"text/html"}, "ice.pilots.html4.ThePilot"));
    }

    /** Later registrations win over earlier ones for the same content type. */
    public void register(PilotInfo info) {
        // The class is only looked up, not initialized. A class that is not there drops the
        // registration without an error.
        if (StormBase.classExists(info.getClassName())) {
            infos.insertElementAt(info, 0);
        }
    }

    public Enumeration getAllPilotInfos() {
        return infos.elements();
    }

    /** The pilot for a content type (its parameters ignored), or null. */
    public PilotInfo findPilotInfo(String contentType) {
        if (contentType == null) {
            return null;
        }
        int i = contentType.indexOf(';');
        // "Text/HTML; charset=utf-8" becomes "text/html", so listed types must be lower case to
        // match.
        String type = (i < 0 ? contentType : contentType.substring(0, i)).trim().toLowerCase();
        for (int k = 0; k < infos.size(); k++) {
            PilotInfo info = (PilotInfo) infos.elementAt(k);
            String[] types = info.getSupportedContentTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equals(type)) {
                    return info;
                }
            }
        }
        return null;
    }
}
