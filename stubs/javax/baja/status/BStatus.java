// Stand-in for the host framework: the status of a component: ok or fault.
package javax.baja.status;

import javax.baja.sys.BSimple;

public final class BStatus extends BSimple
{
  private BStatus(boolean valid) { this.valid = valid; }

  public boolean isValid() { return valid; }
  public String encodeToString() { return valid ? "ok" : "fault"; }

  public static final BStatus ok = new BStatus(true);
  public static final BStatus fault = new BStatus(false);
  private final boolean valid;
}
