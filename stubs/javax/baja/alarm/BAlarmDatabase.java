// Stand-in for the host framework: the base of an alarm database; open()/close() call the subclass's doOpen()/doClose().
package javax.baja.alarm;

import java.io.IOException;
import javax.baja.bql.BqlQuery;
import javax.baja.log.Log;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;

public class BAlarmDatabase extends BComponent
{
  public static final Log log = new Log("alarm.database");

  public BAlarmDatabase() {}

  public void open() throws IOException
  {
    doOpen();
    opened = true;
  }

  public void close()
  {
    opened = false;
    doClose();
  }

  /** True between open() and close(). */
  public boolean isOpen() { return opened; }

  protected void doOpen() throws IOException {}
  protected void doClose() {}

  /**
   * Each query and write below throws UnsupportedOperationException in this stub; in Niagara these
   * are the database's abstract operations, which each alarm database implementation supplies.
   */
  public void clearAllRecords(Context cx) throws IOException { throw unsupported(); }
  public void clearOldRecords(BAbsTime olderThan, Context cx) throws IOException { throw unsupported(); }
  public void clearRecord(BUuid uuid, Context cx) throws IOException { throw unsupported(); }
  public Cursor getAckPendingAlarms() throws IOException { throw unsupported(); }
  public Cursor getAlarmsForSource(BOrdList source) throws IOException { throw unsupported(); }
  public Cursor getOpenAlarms() throws IOException { throw unsupported(); }
  public BAlarmRecord getRecord(BUuid uuid) { throw unsupported(); }
  public int getRecordCount() { throw unsupported(); }
  public Cursor scan() throws IOException, AlarmException { throw unsupported(); }
  public Cursor timeQuery(BAbsTime from, BAbsTime to) throws IOException, AlarmException { throw unsupported(); }
  public Cursor doBqlQuery(BqlQuery query) throws AlarmException { throw unsupported(); }
  public void toNormal(BAlarmRecord record) { throw unsupported(); }
  public void update(BAlarmRecord record) throws IOException, AlarmException { throw unsupported(); }
  public void append(BAlarmRecord record) throws IOException, AlarmException { throw unsupported(); }

  private UnsupportedOperationException unsupported() { return new UnsupportedOperationException(getType() + " does not support this"); }

  private volatile boolean opened;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmDatabase.class);
}
