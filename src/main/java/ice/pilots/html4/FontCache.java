/*
 * Chooses fonts for HTML text and caches their metrics. Most entry points call init() lazily; it
 * reads the screen resolution and loads the font family list, using GraphicsEnvironment through
 * reflection or else the toolkit list plus addon names. It then maps lowercase names and generic
 * names such as sans-serif to indices into that list. Those indices are the family ids that
 * getFontFamilyId returns, CSSAttribs.font_family holds and getFontMetrics keys its cache on.
 * getTestedFont looks for a font that can show given text, trying the styled font, then a small
 * cache of earlier finds, then every family in order, then the default family. getFontSizeAbs and
 * getFontSizeRel turn HTML size levels into point sizes with scale factors in 1/256 units.
 */
package ice.pilots.html4;

import ice.debug.Debug;
import ice.util.Defs;
import ice.util.alg.CharKit;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.lang.reflect.Method;
import java.util.Hashtable;

public class FontCache {
	private String baseFontFamily = "Serif";
	int baseFontSize = 10;
	int minFontSize = 4;
	/**
	 * Index into allFamilies; stays 0, the first listed family, until init() or setBaseFontFamily
	 * resolves baseFontFamily.
	 */
	private int defaultFontFamily = 0;
	/**
	 * Id of SansSerif, used for empty or unmatched names. It is set last in init(), so it is still
	 * 0 while defaultFontFamily is being resolved.
	 */
	private int fallbackFontFamily = 0;
	private float DPI = 120F;
	/**
	 * Size factors per HTML level 0..7 in 1/256 units: 256 is ×1 and 307 is about ×1.2.
	 */
	private final int[]  fontMuls = {256, 307, 369, 442, 531, 637, 764, 850};
	private Hashtable fms = new Hashtable();
	/**
	 * Flat pairs: an even slot holds a generic substring and the next slot a Java family.
	 * getFontFamilyId takes the first generic found in a name, so "sans-serif" must stay ahead of
	 * "serif".
	 */
	private String[] genericToJava =
		{"monospace", "Monospaced",
			"sansserif", "SansSerif",
			"sans-serif", "SansSerif",
			"helvetica", "SansSerif",
			"arial", "SansSerif",
			"serif", "Serif"
		};

	private int LOCAL_FONT_CACHE_SIZE = 5;
	/**  A small local cache of previously tested Fonts to try for glyphs. */
	private Font[] localCache = new Font[LOCAL_FONT_CACHE_SIZE];

	/**
	 * One id per genericToJava pair; a pair whose Java family is not installed keeps 0.
	 */
	private int[] genericToFamilyId;
	private String[] allFamilies; // names of all known font families
	private Hashtable familyToId; // family to familyId mapping (from allFamilies)

	private boolean initialized;

	private boolean traceFonts
		= Debug.trace && Defs.sysPropertyBoolean("ice.pilots.html4.traceFonts");

	/**
	 * Returns the internal array itself, which is null until init() has run.
	 */
	String[] getAvailableFontFamilies() {
		return allFamilies;
	}

	private void traceFonts(String[] families) {
		int N = families.length;
		StringBuffer sb = new StringBuffer();
		sb.append("Known families: " + N);
		for (int i = 0; i != N; i++) {
			sb.append("\n\t");
			sb.append(families[i]);
		}
		if (Debug.trace)
			Debug.trace(sb.toString());
	}

	private void traceFontMetrics(FontMetrics fm) {
		StringBuffer sb = new StringBuffer();
		sb.append("\n\tfont: ");
		sb.append(fm.getFont().toString());
		sb.append("\n\tascent: ");
		sb.append(fm.getAscent());
		sb.append(", descent: ");
		sb.append(fm.getDescent());
		sb.append(", height: ");
		sb.append(fm.getHeight());
		sb.append(", max-ascent: ");
		sb.append(fm.getMaxAscent());
		sb.append(", max-descent: ");
		sb.append(fm.getMaxDescent());
		sb.append("\n\tmax-advance: ");
		sb.append(fm.getMaxAdvance());
		sb.append(", test-width: ");
		sb.append(fm.stringWidth("Hello, world!"));
		if (Debug.trace)
			Debug.trace(sb.toString());
	}

	void init() {
		// Idempotent; getters call this on every use, so only the first call does any work.
		if (initialized)
			return;
		// Calculate font data
		try {
			DPI = Toolkit.getDefaultToolkit().getScreenResolution();
		}
		catch (Exception ex) {
			DPI = 120F;
		}
		if (!initJava2Fonts()) {
			initJava1Fonts();
		}
		if (traceFonts)
			traceFonts(allFamilies);
		// prepare family -> familyId map
		familyToId = new Hashtable();
		for (int i = 0; i < allFamilies.length; i++) {
			// Keys are lowercased; two families differing only in case keep the later index,
			// because put overwrites.
			familyToId.put(CharKit.toLowerCase(allFamilies[i]), new Integer(i));
		}
		// extended family to familiyId mapping
		String mapping = Defs.sysProperty("ice.pilots.html4.addonFontMapping");
		// Entries are appended after the built-in pairs, so the property should alternate generic
		// name and Java family (for example "fantasy,Dialog"). An odd count leaves a last entry
		// that both pair loops skip.
		if (mapping != null) {
			// Entry count is commas plus one, e.g. "a,b,c" gives 3.
			int num = 1;
			int comma = mapping.indexOf(',');
			while (comma > 0) {
				num++;
				comma = mapping.indexOf(',', comma + 1);
			}
			// expand
			String[] tmp = new String[genericToJava.length + num];
			System.arraycopy(genericToJava, 0, tmp, 0, genericToJava.length);
			// append
			int offset = 0;
			comma = mapping.indexOf(',');
			num = genericToJava.length;
			while (comma > 0) {
				tmp[num++] = CharKit.toLowerCase(mapping.substring(offset, comma).trim());
				offset = comma + 1;
				comma = mapping.indexOf(',', offset);
			}
			tmp[num] = CharKit.toLowerCase(mapping.substring(offset).trim());
			// assign
			genericToJava = tmp;
		}
		genericToFamilyId = new int[genericToJava.length / 2];
		for (int i = 0; i + 1 < genericToJava.length; i += 2) {
			Integer id = (Integer) familyToId.get(CharKit.toLowerCase(genericToJava[i + 1]));
			if (id != null)
				genericToFamilyId[i >> 1] = id.intValue();
		}
		// Must be set before the calls below: getFontFamilyId calls init() while uninitialized,
		// which would recurse.
		initialized = true;

		defaultFontFamily = getFontFamilyId(baseFontFamily);
		fallbackFontFamily = getFontFamilyId("SansSerif");
	}

	private void initJava1Fonts() {
		// Addon family names are appended with their case kept, so their ids follow the toolkit's
		// families.
		allFamilies = Toolkit.getDefaultToolkit().getFontList();
		// extend font list
		String addonFonts = Defs.sysProperty("ice.pilots.html4.addonFonts");
		if (addonFonts != null) {
			// count addons
			int num = 1;
			int comma = addonFonts.indexOf(',');
			while (comma > 0) {
				num++;
				comma = addonFonts.indexOf(',', comma + 1);
			}
			// expand
			String[] tmp = new String[allFamilies.length + num];
			System.arraycopy(allFamilies, 0, tmp, 0, allFamilies.length);
			// append
			int offset = 0;
			comma = addonFonts.indexOf(',');
			num = allFamilies.length;
			while (comma > 0) {
				tmp[num++] = addonFonts.substring(offset, comma).trim();
				offset = comma + 1;
				comma = addonFonts.indexOf(',', offset);
			}
			tmp[num] = addonFonts.substring(offset).trim();
			// assign
			allFamilies = tmp;
		}
	}

  /**
   * Searches for a font that can display text[start..limit). When css is given, its style and size
   * are used, and css.font_family is updated to the family chosen.
   */
  public Font getTestedFont(char[] text, int start, int limit, CSSAttribs css) {
		Font f = null;
		// Without css the search is for a plain font of the default size, and no family is set.
		int style = Font.PLAIN, size = getFontSizeAbs(3, 256);
		if (css != null) {
		  style = css.font_style;
		  size = css.font_size;
		  f = css.getFont();
		  if (canDisplay(f, text, start, limit))
			return f;
		}
		// A cached hit is rebuilt through getFontMetrics, so the result carries the requested
		// style and size rather than the cached font's.
		for (int fdx = 0; fdx < localCache.length; fdx++) {
			f = localCache[fdx];
			if (f != null && canDisplay(f, text, start, limit)) {
			  if (css == null)
				return f.deriveFont(style, size);
			  css.font_family = getFontFamilyId(f.getFamily());
			  f = getFontMetrics(css.font_family, css.font_style, css.font_size).getFont();
				return f;
			}
		}
		// The first family that can display the text wins. It is recorded under index i in the
		// metrics cache and in the local cache, so later lookups skip this scan.
		for (int i = 0; i < allFamilies.length; i++) {
			f = new Font(allFamilies[i], style, size);
			if (canDisplay(f, text, start, limit)) {
			  addFontMetrics(i, f);
			  addToLocalCache(f);
			  if (css != null)
				css.font_family = i;
			  return f;
			}
		}
		// Nothing fits, so the default family is returned anyway.
		f = getFontMetrics(this.defaultFontFamily, style, size).getFont();
		if (Debug.trace)
			Debug.p("FontCache could NOT find font for char[] length: " + text.length);
		if (css != null)
			css.font_family = this.defaultFontFamily;
		return f;
	}
	
	/**
	 * css must not be null; the search starts from the font its current family, style and size
	 * give.
	 */
	public Font getTestedFont(String text, CSSAttribs css) {
		Font f = null;
		FontMetrics fm = getFontMetrics(css.font_family, css.font_style, css.font_size);
		f = fm.getFont();
		if (canDisplay(f, text)) {
			return f;
		}
		for (int fdx = 0; fdx < localCache.length; fdx++) {
			f = localCache[fdx];
			if (f != null && canDisplay(f, text)) {
				css.font_family = getFontFamilyId(f.getFamily());
				f = getFontMetrics(css.font_family, css.font_style, css.font_size).getFont();
				return f;
			}
		}
		for (int i = 0; i < allFamilies.length; i++) {
			f = new Font(allFamilies[i], css.font_style, css.font_size);
			if (canDisplay(f, text)) {
				addFontMetrics(i, f);
				addToLocalCache(f);
				css.font_family = i;
				return f;
			}
		}
		f = getFontMetrics(this.defaultFontFamily, css.font_style, css.font_size).getFont();
		if (Debug.trace)
			Debug.p("FontCache could NOT find font for String length: " + text.length());
		css.font_family = this.defaultFontFamily;
		return f;
	}
	
	private boolean canDisplay(Font f, char[] text, int start, int length) {
		try {
			Class c = f.getClass();
			// Called through reflection, so any Throwable reports true. canDisplayUpTo gets
			// (start, limit) and returns the first failing index or -1. After a failure, only
			// characters above 128 make the result false; e.g. failing on a tab with plain ASCII
			// after it still passes.
			Method m = c.getMethod("canDisplayUpTo", new Class[] { text.getClass(), int.class, int.class } );
			int i = ((Integer) m.invoke(f, new Object[] { text, new Integer(start), new Integer(length) } )).intValue();
			if (i == -1)
				return true;
			else if (i == length)
				return true;
			else {
				for (int idx = i; idx < length; idx++) {
					if (text[idx] > 128)
						return false;
				}
				return true;
			}
		} catch (Throwable t) {
			if (Debug.trace) Debug.p("canDisplay Exception in char[] test");
			return true;
		}
	}
	
  private boolean canDisplay(Font f, String text) {
    try {
      Class      c = f.getClass();
      Method     m = c.getMethod("canDisplayUpTo", new Class[] {text.getClass()});
      int        i = ((Integer) m.invoke(f, new Object[] { text } )).intValue();
      if (i == -1)
        return true;
      else if (i == text.length())
        return true;
      else {
        for (int idx = i; idx < text.length(); idx++) {
          char chr = text.charAt(idx);
          if (chr > 128)
            return false;
        }
        return true;
      }
    } catch (Throwable t) {
      if (Debug.trace) Debug.p("canDisplay Exception in String test");
      return true;
    }
  }

  /**
   * Keeps one font per family. When five different families are already cached, a sixth clears all
   * of them and starts over at slot 0.
   */
  private void addToLocalCache(Font f) {
		String fam = f.getFamily();
		for (int idx = 0; idx < localCache.length; idx++) {
			if (localCache[idx] == null) {
				localCache[idx] = f;
				return;
			} else if (fam.equals(localCache[idx].getFamily()))
				return;
		}
		localCache = new Font[LOCAL_FONT_CACHE_SIZE];
		localCache[0] = f;
	}
	
	/**
	 * Loads the font family names through java.awt.GraphicsEnvironment via reflection;
	 * returns false if that is not available.
	 */
	private boolean initJava2Fonts() {
		try {
			Class c = Class.forName("java.awt.GraphicsEnvironment");
			Method m = c.getMethod("getLocalGraphicsEnvironment", null);
			Method m2 = c.getMethod("getAvailableFontFamilyNames", null);
			Object env = m.invoke(null, null);
			allFamilies = (String[]) m2.invoke(env, null);
		} catch (Exception ex) {
			return false;
		}
		return true;
	}

	float getScreenResolution() {
		if (!initialized)
			init();
		return DPI;
	}

	public int getDefaultFontFamily() {
		return defaultFontFamily;
	}

	/**
	 * Tries each comma-separated name in order, then generic substrings of the whole list, then
	 * fallbackFontFamily. E.g. "Verdana, sans-serif" with neither installed reaches the generic
	 * scan, matches "sans-serif" and returns the SansSerif id.
	 */
	int getFontFamilyId(String listOfNames) {
		if (listOfNames.equals("")) 
			return fallbackFontFamily;			
		if (!initialized)
			init();
		int mappedId = -1;
		int comma = listOfNames.indexOf(',');
		if (comma > 0) {
			// split into parts and try to map them first; fall back to sysProp-provided map
			int offset = 0;
			while (comma > 0) {
				String ss = listOfNames.substring(offset, comma);
				mappedId = mapSingleFontFamily(ss);
				if (mappedId != -1)
					break;

				offset = comma + 1;
				comma = listOfNames.indexOf(',', offset);
			}
			// The text after the last comma is tried only when no earlier part matched.
			if (mappedId == -1 && offset < listOfNames.length()) {
				String ss = listOfNames.substring(offset);
				mappedId = mapSingleFontFamily(ss);
			}
		} else
			mappedId = mapSingleFontFamily(listOfNames);

		if (mappedId == -1) {
			String s = CharKit.toLowerCase(listOfNames);  // lower case, so the generic names match
			for (int i = 0; i + 1 < genericToJava.length; i += 2) {
				if (s.indexOf(genericToJava[i]) >= 0) {
					mappedId = genericToFamilyId[i >> 1];
					break;
				}
			}
		}
		if (mappedId == -1)
			mappedId = fallbackFontFamily;
		return mappedId;
	}

	private int mapSingleFontFamily(String fname) {
		fname = fname.trim();
		if (fname.length() == 0)
			return -1;
		// Strips surrounding double quotes, so ' "Times New Roman" ' looks up "times new roman".
		if (  fname.length() > 1
		   && fname.charAt(0) == '"' 
		   && fname.charAt(fname.length() - 1) == '"'   // "Agfa Rotis Semi Sans" 
		   )
			fname = fname.substring(1, fname.length() - 1);
		fname = CharKit.toLowerCase(fname);  // lowercase, so hashtable lookup works correctly
		Integer id = (Integer) familyToId.get(fname);
		if (id != null) {
			return id.intValue();
		}
		return -1;
	}

	/**
	 * fontFamily must be a valid index into allFamilies, or the array access throws.
	 */
	FontMetrics getFontMetrics(int fontFamily, int fontStyle, int fontSize) {
		if (!initialized)
			init();
		// Packs the size in the low 16 bits, the style in bits 16-17 and the family above. E.g.
		// family 3, BOLD (1), size 12 gives 786432 + 65536 + 12 = 851980; keys stay distinct only
		// while size < 65536.
		Integer key = new Integer((fontFamily << 18) + (fontStyle << 16) + fontSize);
		FontMetrics fm = (FontMetrics) fms.get(key);
		if (fm != null)
			return fm;
		String family = allFamilies[fontFamily];
		Font font = new Font(family, fontStyle, fontSize);
		fm = Toolkit.getDefaultToolkit().getFontMetrics(font);
		if (traceFonts)
			traceFontMetrics(fm);
		fms.put(key, fm);
		return fm;
	}

	/**
	 * Only fills the cache for css's family, style and size, so that a later getFontMetrics call
	 * is a hit.
	 */
	void setFontMetrics(CSSAttribs css) {
		if (!initialized)
			init();
		Integer key = new Integer((css.font_family << 18) + (css.font_style << 16) + css.font_size);
		FontMetrics fm = (FontMetrics) fms.get(key);
		if (fm == null) {
			String family = allFamilies[css.font_family];
			Font font = new Font(family, css.font_style, css.font_size);
			fm = Toolkit.getDefaultToolkit().getFontMetrics(font);
			if (traceFonts)
				traceFontMetrics(fm);
			fms.put(key, fm);
		}
	}

	/**
	 * Takes style and size from the font itself and files it under the given family id, without
	 * checking that id against the font's family.
	 */
	void addFontMetrics(int fontFamily, Font font) {
		if (!initialized)
			init();
		Integer key = new Integer((fontFamily << 18) + (font.getStyle() << 16) + font.getSize());
		FontMetrics fm = (FontMetrics) fms.get(key);
		if (fm == null) {
			fm = Toolkit.getDefaultToolkit().getFontMetrics(font);
			fms.put(key, fm);
			if (traceFonts)
				traceFontMetrics(fm);
		}			
	}

	void clear() {
		// Only the metrics are dropped; the family tables and the local font cache stay.
		fms.clear();
	}

	void setBaseFontFamily(String family) {
		this.baseFontFamily = family;
		// Before init() the name is only stored; init() resolves it later.
		if (initialized)
			defaultFontFamily = getFontFamilyId(this.baseFontFamily);
	}

	void setBaseFontSize(int size) {
		this.baseFontSize = size;
	}

	void setMinFontSize(int size) {
		this.minFontSize = size;
	}
	
	/**
	 * E.g. baseFontSize 10 at level 3: 10*442>>8 = 17. With zoom 128 (half) this becomes 8.
	 */
	int getFontSizeAbs(int fontLevel, int zoom) {
		if (!initialized)
			init();
		if (fontLevel < 0)
			fontLevel = 0;
		else if (fontLevel > 7)
			fontLevel = 7;
		// Multiplication binds tighter than the shift, so the product is scaled down by 256.
		fontLevel = baseFontSize * fontMuls[fontLevel] >> 8;
		// minFontSize is enforced only when zoomed: level 0 at zoom 64 gives 10 → 2, raised to 4.
		if (zoom != 256) {
			fontLevel = fontLevel * zoom >> 8;
			if (fontLevel < minFontSize)
				fontLevel = minFontSize;
		}
		return fontLevel;
	}
	
	/**
	 * Each step up multiplies by 307/256 and each step down by 256/307, truncating every step.
	 * E.g. 12 becomes 14 one level up and 10 one level down. Level 0 returns prevSize without the
	 * minimum check.
	 */
	int getFontSizeRel(int fontLevel, int prevSize) {
		if (!initialized)
			init();
		if (fontLevel == 0)
			return prevSize;
		if (fontLevel < 0)
			for (; fontLevel < 0; fontLevel++)
				prevSize = prevSize * 256 / 307;
		else if (fontLevel > 0)
			for (; fontLevel > 0; fontLevel--)
				prevSize = prevSize * 307 >> 8;
		if (prevSize < minFontSize)
			prevSize = minFontSize;
		return prevSize;		
	}

}
