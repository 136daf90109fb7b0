/*
 * Configures a Rhino Context for one scripter and enforces two limits while a script runs:
 * interruption and, on the AWT event thread, a running-time budget. The constructor installs the
 * scripter's wrap factory and error reporter and asks Rhino to call observeInstructionCount about
 * every 10000 instructions. When a time limit is set, the clock starts at once. A runnable posted
 * to the event queue later resets it to -1, so only time spent without returning to the queue is
 * measured.
 */
package ice.scripters.js;

import ice.storm.CallbackAdapter;
import ice.storm.ScripterCallback;
import ice.storm.Viewport;
import ice.util.Emulation;
import ice.util.security.SecurityKit;

import org.mozilla.javascript.Context;

/**
 * MetaEnvironment of a script.
 */

public final class CustomContext extends Context {
    
    //CONSTRUCTION

    CustomContext(TheScripter scripter) {
        this.scripter = scripter;
        String emulation = Emulation.getEmulationMode();        
        ieEmulation = "ie".equals(emulation);
        //rhino mustn't generate class
        setOptimizationLevel(-1);
        setWrapFactory(scripter.wrapFactory);
        setErrorReporter(scripter);
        setInstructionObserverThreshold(10000);
        onAwtThread = scripter.storm.isEventThread();
        if (onAwtThread) {
            ScripterCallback c = scripter.storm.getScripterCallback();
            if (c != null) {
                maxScriptExecTime = c.getMaxScriptRunningTime();
                // A limit of 0 turns the time check off entirely.
                if (maxScriptExecTime != 0) {
                    startTime = System.currentTimeMillis();
                    postAwtDispatchCheck();
                }
            }
        }
    }

    private void postAwtDispatchCheck() {
        scripter.storm.runOnEventThreadLater(new Runnable() {
            public void run() {
                // Runs only once the event thread reaches the posted task, after the running
                // script has given the thread back; -1 tells observeInstructionCount to restart
                // timing.
                startTime = -1;
            }
        }, 0);
    }    
    
    //EXEC

    void prepareForExec() {
    }

    //HEART

    public boolean hasFeature(int featureIndex) {
        // In IE emulation these three Rhino features are forced on; every other feature keeps
        // Rhino's default.
        if (ieEmulation) {
            switch (featureIndex) {
                case FEATURE_NON_ECMA_GET_YEAR :
                    return true;
                case FEATURE_MEMBER_EXPR_AS_FUNCTION_NAME :
                    return true;
                case FEATURE_RESERVED_KEYWORD_AS_IDENTIFIER :
                    return true;
            }
        }
        return super.hasFeature(featureIndex);
    }    

    protected void observeInstructionCount(int instructionCount) {
        // Thread.interrupted also clears the interrupt flag, so the interrupt is consumed by the
        // thrown Interruptor.
        if (Thread.interrupted() || scripter.suspended) {
            throw new TheScripter.Interruptor();
        }
        if (onAwtThread && maxScriptExecTime != 0) {
            long time = System.currentTimeMillis();
            if (startTime == -1) {
                startTime = time;
                postAwtDispatchCheck();
            }
            else if (time - startTime > maxScriptExecTime) {
                ScripterCallback c = scripter.storm.getScripterCallback();
                Viewport view = scripter.contextViewport();
                Object shouldStop = SecurityKit.doPrivileged(CallbackAdapter.box_interruptLongRunningScript(c, view, time - startTime));
                if (shouldStop == Boolean.TRUE) {
                    throw new TheScripter.Interruptor();
                }
                // If the callback lets the script go on, a fresh budget starts from now.
                startTime = System.currentTimeMillis();                
            }
        }
    }

    //DATA

    private TheScripter scripter;
    private boolean ieEmulation, onAwtThread;
    private long maxScriptExecTime;
    long startTime;
}

/// CustomContext.java
