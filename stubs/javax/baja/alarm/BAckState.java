// Stand-in for the host framework: the acknowledgement state of an alarm (acked 0, unacked 1, ackPending 2).
package javax.baja.alarm;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BAckState extends BFrozenEnum
{
  public static final BAckState acked = new BAckState(0, "acked");
  public static final BAckState unacked = new BAckState(1, "unacked");
  public static final BAckState ackPending = new BAckState(2, "ackPending");

  public static BAckState make(String tag) { return (BAckState)make(BAckState.class, tag); }

  private BAckState(int ordinal, String tag) { super(ordinal, tag); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAckState.class);
}
