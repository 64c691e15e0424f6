// Stand-in for the host framework: the station's alarm service; routes alarms into its subclass's alarm database.
package javax.baja.alarm;

import java.io.IOException;
import javax.baja.log.Log;
import javax.baja.sys.BComponent;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAlarmService extends BComponent
{
  public static final Log logger = new Log("alarm");

  public static final Property capacity = newProperty(0, 500, null);
  public int getCapacity() { return getInt(capacity); }
  public void setCapacity(int v) { setInt(capacity, v, null); }

  /** The alarm classes: the service's BAlarmClass children. */
  public BAlarmClass[] getAlarmClasses() { return getChildren(BAlarmClass.class); }

  /** Made by the subclass. */
  public BAlarmDatabase getAlarmDb() { return null; }

  /** Appends the record when the database does not have its uuid yet, else updates it there. */
  public void routeAlarm(BAlarmRecord record)
  {
    BAlarmDatabase db = getAlarmDb();
    try
    {
      if (db.getRecord(record.getUuid()) == null) db.append(record);
      else db.update(record);
    }
    catch (IOException e)
    {
      throw new BajaRuntimeException("Unable to route alarm " + record.getUuid(), e);
    }
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmService.class);
}
