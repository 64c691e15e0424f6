// Stand-in for the host framework: the host's part, one short example that builds and runs a station.
package example;

import com.tridium.alarmOrion.transactions.BOrionAlarmTransactionStatistics;
import com.tridium.orion.BOrionService;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarmOrion.BOrionAlarmService;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.rdb.BRdbms;
import javax.baja.sys.BStation;
import javax.baja.sys.Cursor;
import javax.baja.util.Queue;

/**
 * Usage: AlarmStation DBPATH [SOURCE_ORD...]. Keeps the alarms in the HSQLDB file database at
 * DBPATH, routes one new alarm per source ord, then prints every stored record and the class
 * counters.
 */
public class AlarmStation
{
  public static void main(String[] args) throws Exception
  {
    BStation station = new BStation(new File(args[0]).getAbsoluteFile().getParentFile());
    station.add("rdbms", new BRdbms("jdbc:hsqldb:file:" + args[0]));
    station.add("OrionService", new BOrionService());
    BOrionAlarmService service = new BOrionAlarmService();
    service.setDatabase(BOrd.make("station:|slot:/rdbms"));
    service.add("defaultAlarmClass", new BAlarmClass());
    service.add("statistics", new BOrionAlarmTransactionStatistics());
    station.add("AlarmService", service);
    station.startStation();

    for (int i = 1; i < args.length; i++)
    {
      BAlarmRecord record = new BAlarmRecord();
      record.setSource(BOrdList.make(new BOrd[] { BOrd.make(args[i]) }));
      record.setAlarmClass("defaultAlarmClass");
      service.routeAlarm(record);
    }

    // The queue runs in order, so once this last item runs every routed alarm is stored.
    CountDownLatch drained = new CountDownLatch(1);
    ((Queue)service.fw(601)).enqueue((Runnable)drained::countDown);
    drained.await();

    Cursor c = service.getAlarmDb().scan();
    while (c.next())
    {
      BAlarmRecord r = (BAlarmRecord)c.get();
      System.out.println(r.getUuid() + " " + r.getSource().encodeToString() + " " + r.getAlarmClass()
        + " " + r.getSourceState().getTag() + " " + r.getAckState().getTag());
    }
    for (BAlarmClass ac : service.getAlarmClasses())
      System.out.println(ac.getName() + ": total " + ac.getTotalAlarmCount() + ", open " + ac.getOpenAlarmCount()
        + ", unacked " + ac.getUnackedAlarmCount() + ", in alarm " + ac.getInAlarmCount());
    station.stopStation();
  }
}
