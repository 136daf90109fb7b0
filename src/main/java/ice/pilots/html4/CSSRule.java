package ice.pilots.html4;

/**
 * One selector with its declarations. The selector is a chain of compound selectors, index 0 being
 * the subject; child[i] tells whether compound i+1 must be the parent (else an ancestor) of the
 * element that matched compound i.
 * Origins, in cascade order: 0 default style sheet, 1 presentational attributes, 2 page style
 * sheets, 3 style attributes, 4 and 5 the important declarations of 2 and 3.
 */
final class CSSRule {
    /** Pseudo-class bits. HOVER, ACTIVE and FOCUS are the dynamic states of CSSLayout. */
    static final int HOVER = 1, ACTIVE = 2, FOCUS = 4, LINK = 8, VISITED = 16;

    String[] tagName;   // lower case, null for any element
    int[] tag;          // tag ids, filled in by the matcher
    String[] id;
    String[][] classes;
    int[] pseudo;
    boolean[] child;
    String[] decl;      // name, value, name, value...
    int origin, order, specificity;

    /** The rule for one selector (without declarations), or null if it is not supported. */
    static CSSRule parseSelector(String s) {
        java.util.ArrayList<String> parts = new java.util.ArrayList<>();
        java.util.ArrayList<Boolean> childs = new java.util.ArrayList<>();
        s = s.trim().replace(">", " > ");
        boolean nextChild = false;
        for (String p : CSSParser.tokens(s)) {
            if (p.equals(">")) {
                if (parts.isEmpty() || nextChild)
                    return null;
                nextChild = true;
                continue;
            }
            parts.add(0, p);
            childs.add(0, nextChild);
            nextChild = false;
        }
        int n = parts.size();
        if (n == 0 || nextChild)
            return null;
        CSSRule r = new CSSRule();
        r.tagName = new String[n];
        r.id = new String[n];
        r.classes = new String[n][];
        r.pseudo = new int[n];
        r.child = new boolean[n];
        for (int i = 0; i < n; i++) {
            r.child[i] = i + 1 < n && childs.get(i);
            String p = parts.get(i);
            if (p.indexOf('[') >= 0)
                return null;
            int k = 0;
            while (k < p.length() && ".#:".indexOf(p.charAt(k)) < 0)
                k++;
            String t = p.substring(0, k).toLowerCase();
            if (!t.equals("*") && t.length() > 0) {
                if (!Character.isLetter(t.charAt(0)))
                    return null;
                r.tagName[i] = t;
                r.specificity += 1;
            }
            java.util.ArrayList<String> cls = new java.util.ArrayList<>();
            while (k < p.length()) {
                char c = p.charAt(k);
                int e = k + 1;
                while (e < p.length() && ".#:".indexOf(p.charAt(e)) < 0)
                    e++;
                String name = p.substring(k + 1, e);
                if (name.length() == 0)
                    return null;
                if (c == '.') {
                    cls.add(name);
                    r.specificity += 100;
                } else if (c == '#') {
                    r.id[i] = name;
                    r.specificity += 10000;
                } else {
                    int b = "hover".equalsIgnoreCase(name) ? HOVER
                        : "active".equalsIgnoreCase(name) ? ACTIVE
                        : "focus".equalsIgnoreCase(name) ? FOCUS
                        : "link".equalsIgnoreCase(name) ? LINK
                        : "visited".equalsIgnoreCase(name) ? VISITED : 0;
                    if (b == 0)
                        return null;
                    r.pseudo[i] |= b;
                    r.specificity += 100;
                }
                k = e;
            }
            if (!cls.isEmpty())
                r.classes[i] = cls.toArray(new String[0]);
        }
        return r;
    }

    /** A copy of this selector with the given declarations. */
    CSSRule with(String[] decl, int origin, int order) {
        CSSRule r = new CSSRule();
        r.tagName = tagName;
        r.id = id;
        r.classes = classes;
        r.pseudo = pseudo;
        r.child = child;
        r.specificity = specificity;
        r.decl = decl;
        r.origin = origin;
        r.order = order;
        return r;
    }
}
