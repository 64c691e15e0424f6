// Stand-in for the host framework: an alarm class under the alarm service, with its alarm counters.
package javax.baja.alarm;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Only the alarm counters and time of last alarm exist in this stub; Niagara's alarm class also
 * carries its own properties, such as its ack requirement and priority.
 */
public class BAlarmClass extends BComponent
{
  public static final Property unackedAlarmCount = newProperty(1, 0, null);
  public static final Property openAlarmCount = newProperty(1, 0, null);
  public static final Property inAlarmCount = newProperty(1, 0, null);
  public static final Property totalAlarmCount = newProperty(1, 0, null);
  public static final Property timeOfLastAlarm = newProperty(1, BAbsTime.NULL, null);

  public int getUnackedAlarmCount() { return getInt(unackedAlarmCount); }
  public void setUnackedAlarmCount(int v) { setInt(unackedAlarmCount, v, null); }
  public int getOpenAlarmCount() { return getInt(openAlarmCount); }
  public void setOpenAlarmCount(int v) { setInt(openAlarmCount, v, null); }
  public int getInAlarmCount() { return getInt(inAlarmCount); }
  public void setInAlarmCount(int v) { setInt(inAlarmCount, v, null); }
  public int getTotalAlarmCount() { return getInt(totalAlarmCount); }
  public void setTotalAlarmCount(int v) { setInt(totalAlarmCount, v, null); }
  public BAbsTime getTimeOfLastAlarm() { return (BAbsTime)get(timeOfLastAlarm); }
  public void setTimeOfLastAlarm(BAbsTime v) { set(timeOfLastAlarm, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmClass.class);
}
