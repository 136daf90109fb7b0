/*
 * Animates a button's icon through a sequence of frames while activity is on, and restores the
 * button's original icon when it stops. run is a loop meant for its own thread.
 * setAnimationStatus, called from other threads, flips the shared throb flag and wakes the loop
 * when animation starts. Each icon change is handed to the Swing thread with invokeAndWait.
 */
package ice.ri.swing;

import java.lang.reflect.InvocationTargetException;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

class ActivityThrobber implements Runnable {
    private final JButton target;   
    private final Icon[]  frames;
    private final long    interval;
    private final Icon    staticIcon;

    private int       frameCtr;
    private int       lastFrame    = 0;
    private boolean   throb        = false;

    ActivityThrobber(JButton target, Icon[] frames, long interval) {
        this.target     = target;   
        this.frames     = frames;
        this.interval   = interval;

        // The icon the button has at construction is kept as the idle icon.
        this.staticIcon = target.getIcon();
        // Highest frame index: with eight frames the counter runs from 0 to 7 and then wraps to 0.
        lastFrame       = frames.length -1;
        throb           = false;
        frameCtr        = 0;
    }

    void setAnimationStatus(boolean status) {
        // Starting wakes the loop waiting in run. Stopping only clears the flag, which the loop
        // notices on its next pass.
        if (status != throb) {
            synchronized (this) {
                throb     = status;
                if(throb)
                    notifyAll();
            }
        }
    }

    /**
     * Must not run on the event dispatch thread, since invokeAndWait throws an Error when called
     * there.
     */
    public void run() {
        while(true) {
            if(!throb){
                Runnable  doSwingWork = new Runnable() {
                    public void run() {
                        target.setIcon(staticIcon);
                    }
                };
                try {
                    SwingUtilities.invokeAndWait(doSwingWork);
                } catch (InterruptedException ignore) {
                } catch (InvocationTargetException ignore) {
                }

                // wait until being notified to get rolling again
                try {
                    synchronized(this) {
                        // a start that came while the static icon was set is not lost
                        while (!throb)
                            wait();
                        // Each new animation starts at the first frame.
                        frameCtr=0;
                        continue;
                    }
                }catch(InterruptedException e) {
                    // An interrupt while idle ends the thread; an interrupt during the frame sleep
                    // is ignored.
                    return; // return when interrupted
                }
                
            }

            Runnable  doSwingWork = new Runnable() {
                public void run() {
                    target.setIcon(frames[frameCtr]);
                }
            };
            try {
                SwingUtilities.invokeAndWait(doSwingWork);
            } catch (InterruptedException ignore) {
            }
            catch (InvocationTargetException ignore) {
            }
            // next frame
            frameCtr++;
            if (frameCtr > lastFrame) {
                frameCtr = 0;
            }
        
            // wait until next frame is ready
            try {
                // Pauses for interval milliseconds between frames.
                Thread.sleep(interval);
            }
            catch (InterruptedException ignore) {}
        }
    }
}
