/*
 * Checks the service's start, stop and restart against one named in-memory database. A first
 * station creates the tables and stores alarms, and its stop is expected to leave the work queue
 * empty. A second station on the same url must then load the class counters and the records back.
 */
package javax.baja.alarmOrion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;

import javax.baja.alarm.BAlarmClass;
import javax.baja.rdb.BRdbms;
import javax.baja.util.Queue;

import org.junit.Test;

public class StartTest
{
  @Test
  public void startCreatesTablesRestartLoadsCountersAndStopDrains() throws Exception
  {
    // Both stations use this url, so the second opens the database the first filled.
    String url = TestStation.newUrl();
    TestStation s = new TestStation(new BRdbms(url)).start();
    assertTrue(s.db().isOpen());
    try (Connection c = s.rdbms.getConnection();
         ResultSet rs = c.getMetaData().getTables(null, null, "ALARMORION_%", null))
    {
      int tables = 0;
      while (rs.next()) tables++;
      // Start creates six tables whose names begin with ALARMORION_.
      assertEquals(6, tables);
    }
    s.route(TestStation.alarm("classA", "station:|slot:/P1"));
    // These twenty are queued without draining, so they are still pending when stop is called.
    for (int i = 0; i < 20; i++) s.service.routeAlarm(TestStation.alarm("classA", "station:|slot:/P" + i));
    s.stop();
    assertTrue(((Queue)s.service.fw(601)).isEmpty());

    TestStation again = new TestStation(new BRdbms(url)).start();
    BAlarmClass a = again.alarmClass("classA");
    // P1 routed twice makes two records, so there are 21 alarms in all, and every one is open.
    assertEquals(21, a.getTotalAlarmCount());
    assertEquals(21, a.getOpenAlarmCount());
    assertEquals(21, again.db().getRecordCount());
    again.stop();
  }
}
