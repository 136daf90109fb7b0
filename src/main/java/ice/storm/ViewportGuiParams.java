package ice.storm;

/**
 * The window features of a new top-level viewport (those of window.open). -1 leaves a size or
 * position to the program.
 */
public class ViewportGuiParams {
    public int width = -1, height = -1, left = -1, top = -1;
    /**
     * Every feature is on by default except dialog, which is off.
     */
    public boolean resizable = true, location = true, menubar = true, status = true,
        toolbar = true, dialog;
}
