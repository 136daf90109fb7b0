package ice.scripters.js;

import ice.scripters.WindowObj;

import org.mozilla.javascript.Scriptable;

/**
 * The global scope of a page script: the viewport's window. It has no parent scope; the
 * standard objects (Object, Math, ...) are found on its prototype, the scripter's shared top.
 */
class JS_Window extends JS_Dynamic {

    JS_Window(WindowObj window, TheScripter scripter) {
        super(window, scripter);
        // Names not found on the window fall through to this shared top, where the standard
        // objects live.
        setPrototype(scripter.getTop());
    }

    public String getClassName() {
        return "Window";
    }
}
