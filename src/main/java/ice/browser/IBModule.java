package ice.browser;

import ice.storm.StormBase;
import ice.util.io.DataStorage;

/**
 * A module loaded by "-m:Name" as ice.browser.Name through its public no-arg constructor.
 */
public interface IBModule
{
  /** Called once the base exists, with the user's storage. */
  void initModule( StormBase base, DataStorage storage);
}
