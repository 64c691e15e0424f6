// Stand-in for the host framework: an alarm source extension; it keeps the last record handed to fireToNormal.
package javax.baja.alarm.ext;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAlarmSourceExt extends BComponent
{
  public void fireToNormal(BAlarmRecord record) { lastToNormal = record; }

  /** The record of the last fireToNormal call, or null. */
  public BAlarmRecord getLastToNormal() { return lastToNormal; }

  private volatile BAlarmRecord lastToNormal;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmSourceExt.class);
}
