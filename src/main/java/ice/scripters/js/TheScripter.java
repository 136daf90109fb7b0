/*
 * Runs page scripts for a browser engine on the Rhino JavaScript runtime, wrapping engine objects
 * as script objects and reporting script errors back to the engine. init builds one shared global
 * scope, and later calls evaluate code against a per-window wrapper whose lookups reach engine
 * objects through queryField and querySlot. Each public entry point checks the suspended flag,
 * enters an execution frame and a Rhino Context, and runs the script through runChecked. The frame
 * and the Context are released in finally blocks in reverse order. Script errors are reported
 * through the engine's ScripterCallback.
 */
package ice.scripters.js;

import ice.debug.Debug;
import ice.scripters.WindowObj;
import ice.storm.DynamicObject;
import ice.storm.Scripter;
import ice.storm.ScripterCallback;
import ice.storm.StormBase;
import ice.storm.Viewport;
import ice.util.Defs;
import ice.util.security.BoxedCode;
import ice.util.security.SecurityKit;

import java.net.URL;

import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLCollection;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

public class TheScripter extends Scripter implements ErrorReporter {

	/**
	 * Thrown to abort a running script; runChecked catches it and returns null instead of
	 * reporting an error.
	 */
	static class Interruptor extends Error { };

	private final String secureObj = "SOMETHING";
	StormBase storm;

	/**
	 * Checked on entry by eval, evalEventHandler and evalCallback; while set, they return null,
	 * true and false without running anything.
	 */
	boolean suspended;

	//single global top-level scope
	private NativeObject top;

	/**
	 * Cached from the global scope in init; stays null if init failed before reaching it.
	 */
	Scriptable functionPrototype;

	final EcmaEnv env = new EcmaEnv(this);
	final DynamicWrapFactory wrapFactory = new DynamicWrapFactory(this);

	public String scripterName() {
		return "ECMAScript";
	}

   protected Viewport contextViewport() {
	return  super.contextViewport();
   }


	/**
	 * Each query asks the engine object for the value through env, then converts the answer into a
	 * script value with wrapDynamicResult.
	 */
	Object queryField(Scriptable wrapper, DynamicObject dynamic, String name) {
		Object result = dynamic.getDynamicValue(name, env);

		result = wrapDynamicResult(wrapper, result);
		return result;
	}

	Object querySlot(Scriptable wrapper, DynamicObject dynamic, String name) {
		Object result = dynamic.getSlot(name, env);
		result = wrapDynamicResult(wrapper, result);
		return result;
	}

	Object querySlot(Scriptable wrapper, DynamicObject dynamic, int index) {
		Object result = dynamic.getSlot(index, env);
		result = wrapDynamicResult(wrapper, result);
		return result;
	}


	/**
	 * Create method wrapper
	 *
	 * @param dynamic        DynamicObject which hold property
	 * @param methodName     method name
	 */
	DynamicMethodWrap wrapDynamicMethod(DynamicObject dynamic, String methodName) {
		return new DynamicMethodWrap(dynamic, methodName, this);
	}

	/**
	 * Wrap object returned by DynamicObject.getDynamicValue()
	 */
	Object wrapDynamicResult(Scriptable scope, Object obj) {
		// Engine null becomes script null, and the engine's NOT_FOUND marker becomes Rhino's, so
		// Rhino goes on searching the prototype chain instead of seeing a value.
		Object result;
		if (obj == null) {
			result = null;
		} else if (obj == Defs.NOT_FOUND) {
			result = Scriptable.NOT_FOUND;
		} else {
			// applyCustomWrap returns null for any type it does not handle, which sends the object
			// to the wrap factory's default wrapping.
			result = applyCustomWrap(obj);
			if (result == null) {
				result = wrapFactory.defaultWrap(scope, obj);
			}
		}
		return result;
	}

	Object applyCustomWrap(Object obj) {

		// Values Rhino already understands pass through unchanged.
		if ((obj == null) ||
			(obj instanceof String) ||
			(obj instanceof Number) ||
			(obj instanceof Boolean) ||
			(obj instanceof Scriptable)) {
			return obj;

		} else if (obj instanceof DynamicObject) {
			return wrapDynamicObject((DynamicObject) obj);

		} else if (obj instanceof NodeList || obj instanceof HTMLCollection) {
			return wrapDynamicObject(new NodeListObj(obj));

		} else if (obj instanceof URL) {
			return obj.toString();

		} else if (obj instanceof Character) {
			// A character becomes its numeric code, so 'A' reaches scripts as 65.
			return env.wrapInt(((Character) obj).charValue());
		}
		// Null here means no custom wrapping applies, not a null value.
		return null;
	}

	Scriptable findScopeObject(DynamicObject dynamic) {
		// A window is the outermost scope, so it has no parent.
		if (dynamic instanceof WindowObj) {
			return null;
		}
		Object scopeObj = dynamic.getDynamicScopeParent();
		if (scopeObj instanceof DynamicObject) {
			return wrapDynamicObject(((DynamicObject) scopeObj));

		} else if (scopeObj instanceof Viewport) {
			return getViewportWrapper((Viewport) scopeObj);
		}
		// Anything else, including a missing parent, falls back to the global scope.
		return top;
	}


	Scriptable wrapDynamicObject(DynamicObject dynamic) {
		Scriptable wrap;
		if (dynamic instanceof WindowObj) {
			wrap = getWindowWrap((WindowObj) dynamic);
		} else {
			Object reflection_target = dynamic.javaReflectionTarget();
			// Without a reflection target the object is exposed only through its dynamic
			// properties; with one, the Java object's members are reachable too, under the global
			// scope.
			if (reflection_target == null) {
				wrap = new JS_Dynamic(dynamic, this);

			} else if (reflection_target == Defs.NOT_FOUND) {
				wrap = Undefined.instance;

			} else {
				wrap = new DynamicWithReflection(top, reflection_target, dynamic, this);
			}
		}
		return wrap;
	}

	JavaScriptException wrapException(Scriptable scope, Throwable ex) {
		return new JavaScriptException(new NativeJavaObject(scope, ex, null));
	}

	JS_Window getWindowWrap(WindowObj window) {
		// A new wrapper is made on every call, around the same engine window object.
		return new JS_Window(window, this);
	}

	public Scriptable getViewportWrapper(Viewport view) {
		return getWindowWrap(WindowObj.getWindow(view));
	}


	Object wrapEventHandler(DynamicObject target, Object handler) {
		Object result;
		// A handler that is already a compiled function is kept as it is; any other value is
		// compiled as source text in the target's scope.
		if (handler instanceof Function) {
			result = handler;

		} else {
			Viewport view = contextViewport();
			Scriptable targetWrap = wrapDynamicObject(target);
			CustomContext cx = enterContext();
			Function f;
			try {
				f = compileEventHandler(view, cx, targetWrap, handler);
			} finally {
				// Every enterContext must be matched by Context.exit, or the thread keeps the
				// Context bound.
				Context.exit();
			}
			// If compiling fails, the original handler value is kept so it can be compiled again
			// when the event fires.
			result = (f != null) ? f : handler;
		}
		return result;
	}

	public void init(StormBase base) {
		this.storm = base;
		CustomContext cx = enterContext();
		try {
			// The global scope shared by all windows; persistent objects and wrappers without
			// another parent hang off it.
			top = new NativeObject();
			cx.initStandardObjects(top);
			functionPrototype = ScriptableObject.getClassPrototype(top, "Function");
			//redefine Image
			String cmd = "function Image() {this.src=\"\"; this.width=0; this.height=0; this.complete=true;}";
			// Replaces the standard Image with a stub whose instances always report complete with
			// zero size. secureObj is passed as Rhino's security domain here and in each later
			// compile.
			cx.evaluateString(top, cmd, null, 0, secureObj);
		} catch (Exception ex) {
			// A failure here is only logged when debugging is on, leaving top partly set up.
			if (Debug.ex) {
				Debug.ex(ex);
			}
		} finally {
			Context.exit();
		}
	}

	public void dispose() {
		suspended = true;
	}

	public void addViewport(Viewport v) {
	}

	private static String evilString = "window.eval";
    private static String niceString = "/*FCK*/eval";

	/**
	 * Overwrites only the first occurrence in place with a replacement of the same length, so the
	 * length and character positions of the script stay unchanged.
	 */
	private final String cleanScript(String theScript) {

		int ind = theScript.indexOf(evilString);
		if (ind == -1) return theScript;
		String retval = "";
		StringBuffer buf = new StringBuffer(theScript);
		for (int i = 0; i < evilString.length(); i++) {
			buf.setCharAt(i + ind, niceString.charAt(i));
		}
		retval = new String(buf);
		return retval;
	}

	private Object runChecked(final Viewport view, BoxedCode code) {
		Object result;
		try {
			// The script runs with reduced rights; errors are turned into return values rather
			// than thrown to the caller.
			result = SecurityKit.doUntrusted(code);

		} catch (final EcmaError ee) {
			result = ee;
			final ScripterCallback c = storm.getScripterCallback();
			if (c != null) {
				// The report is made with full rights again, since the callback is engine code and
				// not script.
				SecurityKit.doPrivileged(new BoxedCode() {
                   public Object run() {
                        c.reportScriptError(view, false, ee.getMessage(), ee.getSourceName(), ee.getLineNumber(), ee.getLineSource(), ee.getColumnNumber());
                        return null;
                    }
                });
			}
		} catch (RuntimeException ex) {
			if (Debug.ex) {
				Debug.ex(ex);
			}
			result = ex;
		} catch (Interruptor ex) {
			if (Debug.trace) {
				Debug.trace("Interrupted");
			}
			result = null;
		}
		return result;
	}

	/**
	 * Evaluate the given JavaScript code in the global window object's
	 * scope and return the value
	 */
	public Object eval(Viewport view, String script, String url, int line) {
		if (suspended) {
			return null;
		}

		// The frame is entered before the Context and left after it, so the engine knows which
		// viewport is running script while Rhino works.
		Object parentExecution = enterExecutionFrame(view);
		try {
			WindowObj wnd = WindowObj.getWindow(view);
			CustomContext cx = enterContext();
			try {
				script = cleanScript(script);
				// Scripts are evaluated with the window wrapper as scope, so top-level names
				// resolve to window properties first.
				return callEvaluateString(view, cx, getWindowWrap(wnd), script, url, line);
			} finally {
				Context.exit();
			}
		} finally {
			exitExecutionFrame(parentExecution);
		}
	}

	private Object callEvaluateString(final Viewport view, final Context cx, final Scriptable scope, final String script, final String url, final int line) {
		return runChecked(view, new BoxedCode() {
			public Object run() {
				try {
					return cx.evaluateString(scope, script, url, line, secureObj);
				} catch (JavaScriptException ex) {
					if (Debug.ex) {
						Debug.ex(ex);
					}
					// A script-level throw is returned as the value rather than propagated.
					return ex;
				}
			}
		});
	}

	/*
	 * Call event handler in proper security environment
	 */
	public boolean evalEventHandler(Viewport view, DynamicObject handlerThis, Object handler, DynamicObject event) {
		if (suspended) {
			return true;
		}
		Object result = null;
		WindowObj wnd = WindowObj.getWindow(view);
		Object parentExecution = enterExecutionFrame(wnd);
		try {
			CustomContext cx = enterContext();
			try {
				JS_Window wndWrap = getWindowWrap(wnd);
				Scriptable thisWrap;
				// With no explicit this object, the handler runs with the window as this.
				if (handlerThis == null) {
					thisWrap = wndWrap;
				} else {
					thisWrap = wrapDynamicObject(handlerThis);
				}
				Scriptable eventWrap = wrapDynamicObject(event);
				Object[] args = new Object[] { eventWrap };

				Function function;
				Scriptable scope;
				if (handler instanceof Function) {
					function = (Function) handler;
					// A compiled function keeps the scope it was defined in; compiled source text
					// uses the target element as its scope.
					scope = function.getParentScope();
				} else {
					scope = thisWrap;
					function = compileEventHandler(view, cx, thisWrap, handler);
				}
				if (function != null) {
					result = callFunction(view, function, cx, scope, thisWrap, args);
				}
			} finally {
				Context.exit();
			}
		} finally {
			exitExecutionFrame(parentExecution);
		}
		// Only an explicit false result cancels; undefined, errors and non-Boolean results all
		// count as true.
		boolean b = true;
		if (result instanceof Boolean) {
			b = ((Boolean) result).booleanValue();
		}
		return b;
	}

	private Function compileEventHandler(Viewport view,
		Context cx, Scriptable targetWrap, Object handlerScript) {

		// The handler text becomes the body of a one-argument function, so "alert(1)" compiles as
		// "function(event) {\nalert(1);\n}" and can read the event parameter.
		final String script = "function(event) {\n" +
			ScriptRuntime.toString(handlerScript) +
			";\n}";

		Object compiled = callCompileFunction(view, cx, targetWrap, script,"inline function", 0);
		Function f;
		// When compilation fails, runChecked returns the error object instead of a function, so
		// this yields null.
		if (compiled instanceof Function) {
			f = (Function) compiled;
		} else {
			f = null;
		}
		return f;
	}

	private Object callCompileFunction(Viewport view, final Context cx, final Scriptable scope, final String script, final String url, final int line) {
		return runChecked(view, new BoxedCode() {
			public Object run() {
				return cx.compileFunction(scope, script, url, line, secureObj);
			}
		});
	}

	private Object callFunction(Viewport view, final Function f, final Context cx, final Scriptable scope, final Scriptable thisObj, final Object[] args) {
		return runChecked(view, new BoxedCode() {
			public Object run() {
				try {
					return f.call(cx, scope, thisObj, args);
				} catch (JavaScriptException ex) {
					if (Debug.ex) {
						Debug.ex(ex);
					}
					return ex;
				}
			}
		});
	}

	private Object evalFunction(Viewport view, final Function f, Object[] args) {
		WindowObj wnd = WindowObj.getWindow(view);
		Object parentExecution = enterExecutionFrame(wnd);
		try {
			CustomContext cx = enterContext();
			try {
				Scriptable windowWrap = getWindowWrap(wnd);
				// The function runs in its own defining scope with the window as this.
				return callFunction(view, f, cx, f.getParentScope(), windowWrap, args);
			} finally {
				Context.exit();
			}
		} finally {
			exitExecutionFrame(parentExecution);
		}
	}

	/**
	 * Call Function or String object
	 */
	public boolean evalCallback(Viewport view, Object functionObj, Object[] args) {
		if (suspended) {
			return false;
		}
		Object result;
		if (functionObj instanceof Function) {
			result = evalFunction(view, (Function) functionObj, args);
		} else {
			// Source-text callbacks get their arguments spliced in as text: "foo(1)" with
			// arguments a and b gives "foo(a,b)", and "bar" gives "bar(a,b)".
			String text = ScriptRuntime.toString(functionObj);
			//must convert args to string for now
			if (args.length > 0) {
				int name_end = text.indexOf('(');
				if (name_end < 0) {
					name_end = text.length();
				}
				StringBuffer sb = new StringBuffer();
				sb.append(text);
				sb.setLength(name_end);
				sb.append('(');
				for (int i = 0; i != args.length; i++) {
					if (i != 0) {
						sb.append(',');
					}
					sb.append(env.toStr(args[i]));
				}
				sb.append(')');
				text = sb.toString();
			}
			// The script's outcome does not affect the return value, which is true whenever the
			// callback was not suspended.
			result = eval(view, text, "<timer>", 0);
		}
		return true;
	}

	/**
	 * Unwrap scripting value to Java
	 */
	public Object _unwrap(Object scriptObject) {
		return env.toNative(scriptObject);
	}

	/**
	 * The object is bound in the global scope, so every window's scripts can see it under the
	 * given name with the given Rhino property attributes.
	 */
	public void addPersistentJavaObject(Object javaObject, Class clazz, String name, int attributes) {
		NativeJavaObject tmpObj = new NativeJavaObject(top, javaObject, clazz);
		top.defineProperty(name, tmpObj, attributes);
	}

	/**
	 * Sets the Suspended attribute of the JSCript object
	 */
	public void suspend() {
		suspended = true;
	}

	/**
	 * Clears the Suspended attribute of the JSCript object
	 */
	public void resume() {
		suspended = false;
	}

	Scriptable getTop() {
		return top;
	}


	private Object enterExecutionFrame(WindowObj invocationWindow) {
		// A missing window gives a null viewport to the inherited frame entry.
		Viewport viewport = null;
		if (invocationWindow != null) {
			viewport = invocationWindow.getViewport();
		}
		return enterExecutionFrame(viewport);
	}

	public CustomContext enterContext() {
		CustomContext cx = new CustomContext(this);
		// Context.enter returns the Context now current on this thread, which is cast back because
		// the one passed in is a CustomContext.
		cx = (CustomContext) Context.enter(cx);
		cx.prepareForExec();
		return cx;
	}

	static RuntimeException ecmaError(String strId, Object arg1) {
		Object[] args = { arg1 };
		// The message is looked up by its Rhino message id and formatted with the arguments; the
		// exception is returned so that callers can throw it.
		String errorMessage = ScriptRuntime.getMessage(strId, args);
		return Context.reportRuntimeError(errorMessage);
	}

	static RuntimeException ecmaError(String strId, Object arg1, Object arg2) {
		Object[] args = { arg1, arg2 };
		String errorMessage = ScriptRuntime.getMessage(strId, args);
		return Context.reportRuntimeError(errorMessage);
	}

	static RuntimeException notAFunction(Object functionPretender) {
		return ecmaError("msg.isnt.function", functionPretender);
	}

	/**
	 * Rhino calls these ErrorReporter methods for compile and runtime problems; each is forwarded
	 * to the engine callback for the viewport now running script. Only runtimeError also returns
	 * an exception for Rhino to throw.
	 */
	public EvaluatorException runtimeError(String message, String sourceName,
		int line, String lineSource, int lineOffset) {
		ScripterCallback c = storm.getScripterCallback();
		if (c != null) {
			c.reportScriptError(contextViewport(), false, message, sourceName, line, lineSource, lineOffset);
		}
		return new EvaluatorException(message);
	}

	public void error(String message, String sourceName,
		int line, String lineSource,
		int lineOffset) {
		ScripterCallback c = storm.getScripterCallback();
		if (c != null) {
			c.reportScriptError(contextViewport(), false, message, sourceName, line, lineSource, lineOffset);
		}
	}

	public void warning(String message, String sourceName,
		int line, String lineSource,
		int lineOffset) {
		ScripterCallback c = storm.getScripterCallback();
		if (c != null) {
			// The true flag marks the report as a warning, where error passes false.
			c.reportScriptError(contextViewport(), true, message, sourceName, line, lineSource, lineOffset);
		}
	}
}
