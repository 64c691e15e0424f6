/*
 * Checks the read side of the Orion alarm database. It covers lookup by uuid, full scans, time,
 * open, ack-pending and source queries, the record count, and per-record alarm data read through
 * an Orion session. One test routes three records a second apart with distinct states and facets,
 * then compares what each read returns by uuid and in newest-first order.
 */
package javax.baja.alarmOrion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.tridium.orion.OrionSession;

import java.util.List;
import java.util.stream.Collectors;

import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BSourceState;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.Cursor;
import javax.baja.util.BUuid;

import org.junit.After;
import org.junit.Test;

public class ReadTest
{
  TestStation s = new TestStation().start();

  @After public void stop() { s.stop(); }

  /**
   * Keeps the cursor's order, which several assertions here and in QueryTest depend on.
   */
  static List<BUuid> uuids(Cursor c) { return TestStation.list(c).stream().map(BAlarmRecord::getUuid).collect(Collectors.toList()); }

  @Test
  public void readsFindRecordsByUuidTimeStateAndSource() throws Exception
  {
    // r1 and r2 hold the same two ords in opposite orders; r3 has only a.
    String a = "station:|slot:/a", b = "station:|slot:/b";
    long t = System.currentTimeMillis() - 60000;
    BAlarmRecord r1 = TestStation.alarm("classA", a, b), r2 = TestStation.alarm("classA", b, a), r3 = TestStation.alarm("classB", a);
    BAlarmRecord[] rs = { r1, r2, r3 };
    for (int i = 0; i < 3; i++)
    {
      // The records are one second apart starting a minute back, with count 7, 8 and 9.
      rs[i].setTimestamp(BAbsTime.make(t + i * 1000));
      rs[i].setAlarmData(BFacets.make("count", BInteger.make(7 + i)));
    }
    // r1 keeps the new alarm's unacked offnormal state, r2 is ack pending, and r3 is normal and
    // acked, which leaves it closed.
    r2.setAckState(BAckState.ackPending);
    r3.setSourceState(BSourceState.normal);
    r3.setAckState(BAckState.acked);
    for (BAlarmRecord r : rs) s.route(r);

    BAlarmRecord got = s.db().getRecord(r1.getUuid());
    assertEquals(r1.getSource(), got.getSource());
    assertEquals("classA", got.getAlarmClass());
    assertEquals(r1.getAlarmData(), got.getAlarmData());
    // A uuid that was never stored gives null.
    assertNull(s.db().getRecord(BUuid.make()));

    List<BAlarmRecord> all = TestStation.list(s.db().scan());
    // The scan is newest first: r3, r2, r1.
    assertEquals(List.of(r3.getUuid(), r2.getUuid(), r1.getUuid()), all.stream().map(BAlarmRecord::getUuid).collect(Collectors.toList()));
    assertEquals(r2.getSource(), all.get(1).getSource());
    assertEquals(r3.getAlarmData(), all.get(0).getAlarmData());

    // Neither end of the range is included, so only r2 falls between r1's and r3's timestamps.
    assertEquals(List.of(r2.getUuid()), uuids(s.db().timeQuery(r1.getTimestamp(), r3.getTimestamp())));
    // r3 is closed, so only r2 and r1 are open.
    assertEquals(List.of(r2.getUuid(), r1.getUuid()), uuids(s.db().getOpenAlarms()));
    assertEquals(List.of(r2.getUuid()), uuids(s.db().getAckPendingAlarms()));
    // A source match needs the same ords in the same order, so r1's list does not find r2.
    assertEquals(List.of(r1.getUuid()), uuids(s.db().getAlarmsForSource(r1.getSource())));
    assertEquals(List.of(r2.getUuid()), uuids(s.db().getAlarmsForSource(r2.getSource())));
    assertEquals(3, s.db().getRecordCount());

    // The session is closed in finally whatever the assertions do.
    OrionSession session = s.db().getOrionSession(null);
    try
    {
      BOrionAlarmRecord o = s.db().getOrionRecord(r2.getUuid(), session);
      // r2 was stored with count 7 + 1; a name not among its facets gives null.
      assertEquals(BInteger.make(8), o.getAlarmData("count", session));
      assertNull(o.getAlarmData("missing", session));
    }
    finally
    {
      session.close();
    }
  }
}
