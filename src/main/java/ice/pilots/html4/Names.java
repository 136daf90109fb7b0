/*
 * Maps tag and attribute names to stable integer ids and back. Each kind has a list and a map that
 * grow together, and an id is the list size just after the name is appended. Lookups lowercase the
 * name first, so "IMG" and "img" both give 46, and tagName(46) gives "img". The 91 listed tags
 * take ids 1 to 91, so the first unlisted tag name gets 92.
 */
package ice.pilots.html4;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Tag and attribute ids: the 1-based indexes in the alphabetical HTML 4.01 element and attribute
 * lists. Other names get the ids after those, in the order they are first met.
 */
final class Names {
    private static final ArrayList<String> tags = new ArrayList<>(), attrs = new ArrayList<>();
    private static final HashMap<String, Integer> tagIds = new HashMap<>(), attrIds = new HashMap<>();

    static {
        add(tags, tagIds, "a abbr acronym address applet area b base basefont bdo big blockquote"
            + " body br button caption center cite code col colgroup dd del dfn dir div dl dt em"
            + " fieldset font form frame frameset h1 h2 h3 h4 h5 h6 head hr html i iframe img"
            + " input ins isindex kbd label legend li link map menu meta noframes noscript object"
            + " ol optgroup option p param pre q s samp script select small span strike strong"
            + " style sub sup table tbody td textarea tfoot th thead title tr tt u ul var");
        add(attrs, attrIds, "abbr accept-charset accept accesskey action align alink alt archive"
            + " axis background bgcolor border cellpadding cellspacing char charoff charset"
            + " checked cite class classid clear code codebase codetype color cols colspan compact"
            + " content coords data datetime declare defer dir disabled enctype face for frame"
            + " frameborder headers height href hreflang hspace http-equiv id ismap label lang"
            + " language link longdesc marginheight marginwidth maxlength media method multiple"
            + " name nohref noresize noshade nowrap object onblur onchange onclick ondblclick"
            + " onfocus onkeydown onkeypress onkeyup onload onmousedown onmousemove onmouseout"
            + " onmouseover onmouseup onreset onselect onsubmit onunload profile prompt readonly"
            + " rel rev rows rowspan rules scheme scope scrolling selected shape size span src"
            + " standby start style summary tabindex target text title type usemap valign value"
            + " valuetype version vlink vspace width");
    }

    private static void add(ArrayList<String> list, HashMap<String, Integer> ids, String names) {
        // A name repeated in the string would keep the id from its first appearance.
        for (String n : names.split(" "))
            id(list, ids, n);
    }

    /**
     * Every method that touches the lists or maps locks the class, so two threads cannot assign
     * different ids to one new name, and a reader never sees a list update partway through.
     */
    private static synchronized int id(ArrayList<String> list, HashMap<String, Integer> ids,
                                       String name) {
        Integer id = ids.get(name);
        if (id == null) {
            list.add(name);
            // Appending before reading the size makes the ids 1-based, which matches the get(id -
            // 1) in tagName and attrName.
            ids.put(name, id = list.size());
        }
        return id;
    }

    static int tagId(String name) {
        return id(tags, tagIds, name.toLowerCase());
    }

    static int attrId(String name) {
        return id(attrs, attrIds, name.toLowerCase());
    }

    static synchronized String tagName(int id) {
        // An id of 0, or one never handed out, throws IndexOutOfBoundsException.
        return tags.get(id - 1);
    }

    static synchronized String attrName(int id) {
        return attrs.get(id - 1);
    }
}
