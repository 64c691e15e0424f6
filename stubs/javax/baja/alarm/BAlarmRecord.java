// Stand-in for the host framework: one alarm, as routed to and stored by an alarm database.
package javax.baja.alarm;

import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BStruct;
import javax.baja.sys.Clock;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;

public class BAlarmRecord extends BStruct
{
  public static final Property timestamp = newProperty(0, BAbsTime.NULL, null);
  public static final Property uuid = newProperty(0, BUuid.make(), null);
  public static final Property sourceState = newProperty(0, BSourceState.offnormal, null);
  public static final Property ackState = newProperty(0, BAckState.unacked, null);
  public static final Property ackRequired = newProperty(0, true, null);
  public static final Property source = newProperty(0, BOrdList.make(new BOrd[0]), null);
  public static final Property alarmClass = newProperty(0, "", null);
  public static final Property priority = newProperty(0, 0, null);
  public static final Property normalTime = newProperty(0, BAbsTime.NULL, null);
  public static final Property ackTime = newProperty(0, BAbsTime.NULL, null);
  public static final Property user = newProperty(0, "", null);
  public static final Property alarmData = newProperty(0, BFacets.NULL, null);
  public static final Property alarmTransition = newProperty(0, BSourceState.offnormal, null);
  public static final Property lastUpdate = newProperty(0, BAbsTime.NULL, null);

  /** A new record has its own random uuid and the current time. */
  public BAlarmRecord()
  {
    setUuid(BUuid.make());
    setTimestamp(Clock.time());
  }

  public BAbsTime getTimestamp() { return (BAbsTime)get(timestamp); }
  public void setTimestamp(BAbsTime v) { set(timestamp, v, null); }
  public BUuid getUuid() { return (BUuid)get(uuid); }
  public void setUuid(BUuid v) { set(uuid, v, null); }
  public BSourceState getSourceState() { return (BSourceState)get(sourceState); }
  public void setSourceState(BSourceState v) { set(sourceState, v, null); }
  public BAckState getAckState() { return (BAckState)get(ackState); }
  public void setAckState(BAckState v) { set(ackState, v, null); }
  public boolean getAckRequired() { return getBoolean(ackRequired); }
  public void setAckRequired(boolean v) { setBoolean(ackRequired, v, null); }
  public BOrdList getSource() { return (BOrdList)get(source); }
  public void setSource(BOrdList v) { set(source, v, null); }
  public String getAlarmClass() { return getString(alarmClass); }
  public void setAlarmClass(String v) { setString(alarmClass, v, null); }
  public int getPriority() { return getInt(priority); }
  public void setPriority(int v) { setInt(priority, v, null); }
  public BAbsTime getNormalTime() { return (BAbsTime)get(normalTime); }
  public void setNormalTime(BAbsTime v) { set(normalTime, v, null); }
  public BAbsTime getAckTime() { return (BAbsTime)get(ackTime); }
  public void setAckTime(BAbsTime v) { set(ackTime, v, null); }
  public String getUser() { return getString(user); }
  public void setUser(String v) { setString(user, v, null); }
  public BFacets getAlarmData() { return (BFacets)get(alarmData); }
  public void setAlarmData(BFacets v) { set(alarmData, v, null); }
  public BSourceState getAlarmTransition() { return (BSourceState)get(alarmTransition); }
  public void setAlarmTransition(BSourceState v) { set(alarmTransition, v, null); }
  public BAbsTime getLastUpdate() { return (BAbsTime)get(lastUpdate); }
  public void setLastUpdate(BAbsTime v) { set(lastUpdate, v, null); }

  public boolean isAcknowledged() { return getAckState() == BAckState.acked; }
  public boolean isNormal() { return getSourceState() == BSourceState.normal; }

  /** The same rule as the module's stored record: an unacked alert, an unacked record that needs an ack, or a state other than normal and alert. */
  public boolean isOpen()
  {
    BSourceState s = getSourceState();
    boolean acked = getAckState() == BAckState.acked;
    return (s == BSourceState.alert && !acked) || (!acked && getAckRequired())
      || (s != BSourceState.normal && s != BSourceState.alert);
  }

  public String toString() { return "AlarmRecord " + getUuid() + " " + getSource() + " " + getSourceState() + "/" + getAckState(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmRecord.class);
}
