// Stand-in for the host framework: the source state of an alarm (normal 0, offnormal 1, fault 2, alert 3).
package javax.baja.alarm;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BSourceState extends BFrozenEnum
{
  public static final BSourceState normal = new BSourceState(0, "normal");
  public static final BSourceState offnormal = new BSourceState(1, "offnormal");
  public static final BSourceState fault = new BSourceState(2, "fault");
  public static final BSourceState alert = new BSourceState(3, "alert");

  /**
   * Only lookup by tag is given in this stub; Niagara's frozen enums also offer lookup by ordinal,
   * int constants for the ordinals, and a DEFAULT value.
   */
  public static BSourceState make(String tag) { return (BSourceState)make(BSourceState.class, tag); }

  private BSourceState(int ordinal, String tag) { super(ordinal, tag); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSourceState.class);
}
