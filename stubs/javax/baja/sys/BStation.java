// Stand-in for the host framework: the station: the root component whose services the host starts and stops.
package javax.baja.sys;

import java.io.File;

public class BStation extends BComponent
{
  public BStation(File home) { this.home = home; }

  /** The station's own folder, for files such as the file alarm database. */
  public File getHome() { return home; }

  /** Makes this the running station and starts its tree, parent first. */
  public void startStation()
  {
    Sys.setStation(this);
    start();
  }

  /** Stops the tree, parent first, and leaves no running station. */
  public void stopStation()
  {
    stop();
    Sys.setStation(null);
  }

  private final File home;
}
