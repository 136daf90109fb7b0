/*
 * Lets the scripter choose the script form of every Java value Rhino wraps, falling back to
 * Rhino's standard wrapping when the scripter returns null.
 */
package ice.scripters.js;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrapFactory;

/**
 * Routes all chance to customize wrapping to applyCustomWrap of scripter
 */

final class DynamicWrapFactory 
 extends WrapFactory {
     
    //CONSTRUCTION 
    
    DynamicWrapFactory(TheScripter scripter) {
        this.scripter = scripter;
    }
    
    //WRAP
    
    Object defaultWrap(Scriptable scope, Object obj) {
        // Skips the custom hook for callers that want Rhino's plain wrapper, using the thread's
        // current Context and no static type.
        return super.wrap(Context.getCurrentContext(), scope, obj, null);
    }
    
    public Object wrap(Context cx, Scriptable scope, Object obj, Class staticType) {
        Object result = scripter.applyCustomWrap(obj);
        if (result == null) {
            result = super.wrap(cx, scope, obj, staticType);
        }
        return result;
    }

    //DATA 
    
    TheScripter scripter;
}

/// DynamicWrapFactory.java
