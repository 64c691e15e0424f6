// Stand-in for the host framework: the state of a job.
package javax.baja.job;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This stub has no make methods or DEFAULT value, which Niagara's frozen enums provide.
 */
public final class BJobState extends BFrozenEnum
{
  public static final BJobState unknown = new BJobState(0, "unknown");
  public static final BJobState running = new BJobState(1, "running");
  public static final BJobState canceling = new BJobState(2, "canceling");
  public static final BJobState canceled = new BJobState(3, "canceled");
  public static final BJobState success = new BJobState(4, "success");
  public static final BJobState failed = new BJobState(5, "failed");

  private BJobState(int ordinal, String tag) { super(ordinal, tag); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BJobState.class);
}
