package ice.util.alg;

/**
 * The visual order of a run of text with right-to-left characters, for painting one
 * character at a time.
 */
public class Bidi {

    private char[] chars;

    /** The characters from start to end of the text in visual order; the charset id is unused. */
    public static Bidi createBidi(int charsetId, char[] text, int start, int end) {
        Bidi b = new Bidi();
        // Start and end may come in either order.
        int from = java.lang.Math.min(start, end), to = java.lang.Math.max(start, end);
        // Where no strong character sets the direction, the paragraph is taken as left-to-right.
        java.text.Bidi bidi = new java.text.Bidi(text, from, null, 0, to - from,
                                                 java.text.Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
        int runs = bidi.getRunCount();
        byte[] levels = new byte[runs];
        Object[] objects = new Object[runs];
        for (int i = 0; i < runs; i++) {
            levels[i] = (byte) bidi.getRunLevel(i);
            // Each run keeps its start, limit (relative to from) and level, so it can still be
            // read after reordering moves the objects.
            objects[i] = new int[] {bidi.getRunStart(i), bidi.getRunLimit(i), levels[i]};
        }
        java.text.Bidi.reorderVisually(levels, 0, objects, 0, runs);
        // Reordering only moves characters, so the result holds exactly to - from of them.
        b.chars = new char[to - from];
        int n = 0;
        for (int i = 0; i < runs; i++) {
            int[] run = (int[]) objects[i];
            for (int j = 0; j < run[1] - run[0]; j++) {
                // An odd level marks a right-to-left run, copied from its limit backwards; e.g.
                // run 2..5 gives text[from+4], text[from+3], text[from+2].
                b.chars[n++] = (run[2] & 1) == 0 ? text[from + run[0] + j] : text[from + run[1] - 1 - j];
            }
        }
        return b;
    }

    public char[] getChars() {
        return chars;
    }
}
