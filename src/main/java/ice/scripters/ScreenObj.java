/*
 * Exposes the screen size and colour depth to scripts as six read-only integer properties. The
 * constructor samples the default AWT toolkit once, so later display changes are not seen.
 * Property names are turned into small integer ids by toDynamicId. The public get and set paths
 * use that id to choose between the field switch and the superclass, which handles names that are
 * not screen properties. Reads come back boxed through the DynEnv, while writes to a known name
 * are refused with status 2.
 */
package ice.scripters;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.image.ColorModel;

final class ScreenObj extends DynamicObject {

    //screen properties
    private int availHeight, availWidth, colorDepth, height, pixelDepth, width;
    
    ScreenObj() {
        Toolkit tk = Toolkit.getDefaultToolkit();
        Dimension d = tk.getScreenSize();
        height      = d.height;
        width       = d.width;
        // The available area is taken as the whole screen size; no taskbar or inset is subtracted.
        availHeight = height;
        availWidth  = width;
        
        ColorModel cm = tk.getColorModel();        
        // Both depths come from the toolkit colour model's bits per pixel, so the two fields
        // always hold the same number.
        pixelDepth = cm.getPixelSize();  //XXX or getComponentSize???
        colorDepth = cm.getPixelSize();
    }

    public boolean readOnlySlots() {
        return true;
    }

    // DYNAMIC METHODS

    public Object getDynamicValue(String name, DynEnv env) {
        // An id of 0 means the name is not a screen property and goes to the superclass; known
        // names give 1 to 6.
        int id = toDynamicId(name);
        if (id < 0) {
            return env.wrapMethod(this, name);
        }
        if (id > 0) {
            return getDynamicValue(id, env);
        }
        return super.getDynamicValue(name, env);
    }
    
    public int setDynamicValue(String name, Object value, DynEnv env) {
        // A known name gets the non-zero status from the id overload, which callers such as
        // JS_Dynamic.put treat as handled, so no slot is stored for it.
        int id = toDynamicId(name);
        if (id < 0) {
            return 2;
        }
        if (id > 0) {
            return setDynamicValue(id, value, env);
        }
        return super.setDynamicValue(name, value, env);
    }
    
    //DynamicObject
    
    private Object getDynamicValue(int key_id, DynEnv env) {
        int result;
        switch (key_id) {
            case Field_availHeight :
                result = availHeight;
                break;
            case Field_availWidth :
                result = availWidth;
                break;
            case Field_colorDepth :
                result = colorDepth;
                break;
            case Field_height :
                result = height;
                break;
            case Field_pixelDepth :
                result = pixelDepth;
                break;
            case Field_width :
                result = width;
                break;
            default :
                return null;
        }
        // Values are boxed by the environment; with EcmaEnv this is an Integer.
        return env.wrapInt(result);
    }
        
    // all screen properties are read-only
    private int setDynamicValue(int key_id, Object value, DynEnv env) {
        return 2;
    }

    private static final int Field_availHeight = 1,
                             Field_availWidth  = 2,
                             Field_colorDepth  = 3,
                             Field_height      = 4,
                             Field_pixelDepth  = 5,
                             Field_width       = 6;

    /**
     * Matches a name by its length first and then by one full comparison. For example,
     * "availWidth" has length 10 and starts with 'a', so it is checked against "availWidth" and
     * gives 2, while a six-letter name other than "height" gives 0.
     */
    private static int toDynamicId(String s) {
        String X = null;
        int id = 0;
        switch (s.length()) {
            case 5 :
                X = "width";
                id = Field_width;
                break;
            case 6 :
                X = "height";
                id = Field_height;
                break;
            case 10 :
                int c = s.charAt(0);
                if (c == 'a') {
                    X = "availWidth";
                    id = Field_availWidth;
                } else if (c == 'c') {
                    X = "colorDepth";
                    id = Field_colorDepth;
                } else if (c == 'p') {
                    X = "pixelDepth";
                    id = Field_pixelDepth;
                }
                break;
            case 11 :
                X = "availHeight";
                id = Field_availHeight;
                break;
        }
        // The identity test is a quick path for an interned literal and equals decides every other
        // case. X stays null for unmatched lengths or for a length-10 name with another first
        // letter.
        if (X != null && (X == s || X.equals(s))) {
            return id;
        } else {
            return 0;
        }
    }
}

/// ScreenObj.java
