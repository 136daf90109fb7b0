package ice.browser;

import ice.storm.StormBase;

/**
 * The one detour of the program, made when the ice.browser.http.detour property is set.
 */
public class Detour
{
  private static Detour instance;
  StormBase base;

  private Detour( StormBase base)
  {
    this.base = base;
  }

  public static synchronized Detour getInstance( StormBase base)
  {
    // Only the first call's base is kept; later arguments are ignored.
    if (instance==null)
      instance = new Detour( base);
    return instance;
  }
}
