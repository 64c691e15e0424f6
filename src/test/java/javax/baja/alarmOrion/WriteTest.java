/*
 * Checks how the Orion alarm database stores, updates and deletes records. It also checks how the
 * database keeps each alarm class's four counters, both on the service's BAlarmClass children and
 * in the stored class table. Tests either route records through TestStation, which drains the
 * service's work queue, or call the database directly and drain afterwards. They then read back
 * with getRecord, scan or getOpenAlarms. counts and row render the same four counters as one
 * string, so memory and table can be compared in one assertion. noon gives fixed local times
 * shifted by hours, so deletion cutoffs and last-alarm times have a known order.
 */
package javax.baja.alarmOrion;

import static javax.baja.alarmOrion.TestStation.alarm;
import static javax.baja.alarmOrion.TestStation.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.baja.alarm.AlarmException;
import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BSourceState;
import javax.baja.data.DataUtil;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BString;

import org.junit.After;
import org.junit.Test;

public class WriteTest
{
  /**
   * JUnit makes a new instance for each test, so each test gets its own station and database.
   */
  TestStation s = new TestStation().start();

  @After
  public void stop() { s.stop(); }

  /** unacked,open,inAlarm,total of the service's class. */
  String counts(String cls)
  {
    BAlarmClass c = s.alarmClass(cls);
    return c.getUnackedAlarmCount() + "," + c.getOpenAlarmCount() + "," + c.getInAlarmCount() + "," + c.getTotalAlarmCount();
  }

  /** The same counters from the stored class row, null when there is none. */
  String row(String cls) throws Exception
  {
    // Reads the class's row with plain JDBC, so what was persisted can be compared with the
    // in-memory counts.
    try (Connection c = s.rdbms.getConnection(); PreparedStatement p = c.prepareStatement(
      "select unackedAlarmCount, openAlarmCount, inAlarmCount, totalAlarmCount from alarmOrion_OrionAlarmClass where alarmClass = ?"))
    {
      p.setString(1, cls);
      ResultSet rs = p.executeQuery();
      return rs.next() ? rs.getInt(1) + "," + rs.getInt(2) + "," + rs.getInt(3) + "," + rs.getInt(4) : null;
    }
  }

  /**
   * Unlike alarm, this also sets the source state, the ack state and the ack-required flag.
   */
  static BAlarmRecord rec(String cls, BSourceState st, BAckState ack, boolean ackRequired, String... sources)
  {
    BAlarmRecord r = TestStation.alarm(cls, sources);
    r.setSourceState(st);
    r.setAckState(ack);
    r.setAckRequired(ackRequired);
    return r;
  }

  /**
   * Keeps the uuid and timestamp but takes a new class and sources, with fresh states and no alarm
   * data, so routing it updates the stored record instead of adding one.
   */
  static BAlarmRecord copy(BAlarmRecord r, String cls, String... sources)
  {
    BAlarmRecord u = TestStation.alarm(cls, sources);
    u.setUuid(r.getUuid());
    u.setTimestamp(r.getTimestamp());
    return u;
  }

  static BAbsTime noon(int day, int hours)
  {
    // Gives local noon on the given day of a fixed month, moved by whole hours; noon(10, -48) is
    // two days before noon(10, 0).
    return BAbsTime.make(LocalDate.of(2026, 3, day).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() + hours * 3600000L);
  }

  static BAlarmRecord at(BAbsTime t, BAlarmRecord r)
  {
    r.setTimestamp(t);
    return r;
  }

  Set<String> uuids(List<BAlarmRecord> records)
  {
    Set<String> out = new HashSet<>();
    // Putting the uuid strings in a set makes the comparisons ignore order.
    for (BAlarmRecord r : records) out.add(r.getUuid().toString());
    return out;
  }

  @Test
  public void appendStoresRecordSourcesFacetsAndCountersAndRefusesNoSourceOrClosed() throws Exception
  {
    BAlarmRecord r = alarm("classA", "station:|slot:/P2", "station:|slot:/P1", "station:|slot:/P3");
    r.setAlarmData(BFacets.make("msg", BString.make("hot"), "limit", BInteger.make(5)));
    r.setPriority(7);
    s.route(at(noon(10, 0), r));
    // This alert is acked, so it counts as in alarm but not as open or unacked.
    s.route(rec("classA", BSourceState.alert, BAckState.acked, true, "station:|slot:/P4"));
    BAlarmRecord b = rec("classA", BSourceState.offnormal, BAckState.acked, true, "station:|slot:/P5");
    // A direct append skips routing, so the test drains the queue itself before reading.
    s.db().append(b);
    s.drain();

    BAlarmRecord got = s.db().getRecord(r.getUuid());
    assertEquals(r.getSource(), got.getSource());
    assertEquals(r.getAlarmData(), got.getAlarmData());
    assertEquals("classA", got.getAlarmClass());
    assertEquals(7, got.getPriority());
    assertEquals(noon(10, 0), got.getTimestamp());
    assertEquals(BAckState.acked, s.db().getRecord(b.getUuid()).getAckState());
    // Only r is unacked; r and b, both offnormal, are open; all three are in alarm, giving
    // 1,2,3,3.
    assertEquals("1,2,3,3", counts("classA"));
    assertEquals("1,2,3,3", row("classA"));

    try
    {
      // A record without a source is refused.
      s.db().append(alarm("classA"));
      fail();
    }
    catch (AlarmException expected) {}
    // Once the database is closed, append throws too, and neither refused record was stored.
    s.db().close();
    try
    {
      s.db().append(alarm("classA", "station:|slot:/P5"));
      fail();
    }
    catch (AlarmException expected) {}
    assertEquals(3, list(s.db().scan()).size());
  }

  @Test
  public void updateAcksChangesFacetsSourcesAndClassAndAppendsUnknown() throws Exception
  {
    BAlarmRecord r = alarm("classA", "station:|slot:/P1", "station:|slot:/P2");
    r.setAlarmData(BFacets.make("a", BInteger.make(1), "b", BString.make("x")));
    s.route(r);
    // The update moves the record to classB with a single source, acks it and replaces its facets:
    // a changes, b goes and c is new.
    BAlarmRecord u = copy(r, "classB", "station:|slot:/P3");
    u.setAckState(BAckState.acked);
    u.setAlarmData(BFacets.make("a", BInteger.make(2), "c", BString.make("y")));
    s.route(u);

    BAlarmRecord got = s.db().getRecord(r.getUuid());
    assertEquals(BAckState.acked, got.getAckState());
    assertEquals(BOrdList.make(new BOrd[] { BOrd.make("station:|slot:/P3") }), got.getSource());
    assertEquals(u.getAlarmData(), got.getAlarmData());
    assertEquals("classB", got.getAlarmClass());
    // The record left classA, whose row stays with zero counts rather than being removed; in
    // classB it is acked, so it counts as open and in alarm only.
    assertEquals("0,0,0,0", counts("classA"));
    assertEquals("0,0,0,0", row("classA"));
    assertEquals("0,1,1,1", counts("classB"));
    assertEquals("0,1,1,1", row("classB"));

    BAlarmRecord unknown = alarm("classB", "station:|slot:/P9");
    // Updating a uuid that was never stored appends it, so classB then holds two records, one of
    // them unacked.
    s.db().update(unknown);
    s.drain();
    assertEquals(unknown.getSource(), s.db().getRecord(unknown.getUuid()).getSource());
    assertEquals("1,2,2,2", counts("classB"));
  }

  @Test
  public void clearRecordDeletesItAndTakesItsCounts() throws Exception
  {
    // a is normal and acked, so it adds only to total.
    BAlarmRecord a = s.route(rec("classA", BSourceState.normal, BAckState.acked, true, "station:|slot:/P1"));
    BAlarmRecord b = s.route(alarm("classA", "station:|slot:/P2"));
    // Clearing a takes it out of every counter, total included, which leaves b's 1,1,1,1.
    s.db().clearRecord(a.getUuid(), null);
    s.drain();
    assertNull(s.db().getRecord(a.getUuid()));
    List<BAlarmRecord> left = list(s.db().scan());
    assertEquals(1, left.size());
    assertEquals(b.getUuid(), left.get(0).getUuid());
    assertEquals("1,1,1,1", counts("classA"));
    assertEquals("1,1,1,1", row("classA"));
  }

  @Test
  public void clearAllThenOneAlarmCountsOne() throws Exception
  {
    for (int i = 0; i < 3; i++) s.route(alarm("classA", "station:|slot:/P" + i));
    // There is no drain here: the records and counters are already cleared when the call returns,
    // and the next alarm counts from zero.
    s.db().clearAllRecords(null);
    assertEquals(0, list(s.db().scan()).size());
    assertEquals("0,0,0,0", counts("classA"));
    s.route(alarm("classA", "station:|slot:/P9"));
    assertEquals("1,1,1,1", counts("classA"));
    assertEquals("1,1,1,1", row("classA"));
  }

  @Test
  public void clearOldDeletesOnlyRecordsBeforeTheTime() throws Exception
  {
    // Two classA records fall before the cutoff and two after it; the classB record, a day
    // earlier, is also before it.
    int[] hours = { -48, -1, 1, 24 };
    List<BAlarmRecord> kept = new ArrayList<>();
    for (int h : hours)
    {
      BAlarmRecord r = s.route(at(noon(10, h), alarm("classA", "station:|slot:/P" + h)));
      if (h > 0) kept.add(r);
    }
    s.route(at(noon(9, 0), alarm("classB", "station:|slot:/B")));
    // noon(10, 0) is the cutoff, and there is again no drain before reading.
    s.db().clearOldRecords(noon(10, 0), null);
    assertEquals(uuids(kept), uuids(list(s.db().scan())));
    assertEquals("2,2,2,2", counts("classA"));
    // The time of last alarm becomes that of the newest kept record, 24 hours after the cutoff.
    assertEquals(noon(11, 0), s.alarmClass("classA").getTimeOfLastAlarm());
    assertEquals("0,0,0,0", counts("classB"));
    // classB lost every record, so its row is deleted while its in-memory counters read zero.
    assertNull(row("classB"));
  }

  @Test
  public void recalculateCountsPerClassRemovesEmptyRowsAndZeroesTheRest() throws Exception
  {
    // For classA, P1 is unacked offnormal; P2 is acked offnormal, so open and in alarm; P3 is an
    // acked alert, in alarm only; the two normal acked records count only in total, giving
    // 1,2,3,5.
    s.route(at(noon(10, 0), alarm("classA", "station:|slot:/P1")));
    s.route(at(noon(10, 5), rec("classA", BSourceState.offnormal, BAckState.acked, true, "station:|slot:/P2")));
    s.route(at(noon(9, 0), rec("classA", BSourceState.alert, BAckState.acked, true, "station:|slot:/P3")));
    for (int i = 0; i < 2; i++) s.route(at(noon(9, 0), rec("classA", BSourceState.normal, BAckState.acked, true, "station:|slot:/N" + i)));
    // classX is not a child of the service; clearing its only record leaves a row of zeros.
    BAlarmRecord x = s.route(alarm("classX", "station:|slot:/X"));
    s.db().clearRecord(x.getUuid(), null);
    s.drain();
    assertEquals("0,0,0,0", row("classX"));
    // Corrupts every stored row and two in-memory classes, so the recalculation has to rebuild
    // everything from the records.
    try (Connection c = s.rdbms.getConnection();
         PreparedStatement p = c.prepareStatement("update alarmOrion_OrionAlarmClass set unackedAlarmCount = ?, totalAlarmCount = ?"))
    {
      p.setInt(1, 9);
      p.setInt(2, 9);
      p.executeUpdate();
    }
    s.alarmClass("classA").setOpenAlarmCount(99);
    s.alarmClass("classB").setTotalAlarmCount(5);

    // The recalculation runs without a drain. Afterwards classA's counters and latest timestamp
    // match its records in memory and in the table, classX's empty row is gone, and classB is
    // zeroed.
    s.db().recalculateAlarmClassStatistics();
    assertEquals("1,2,3,5", counts("classA"));
    assertEquals("1,2,3,5", row("classA"));
    assertEquals(noon(10, 5), s.alarmClass("classA").getTimeOfLastAlarm());
    assertNull(row("classX"));
    assertEquals("0,0,0,0", counts("classB"));
    // A new classX alarm writes a fresh row that counts from one.
    s.route(alarm("classX", "station:|slot:/X"));
    assertEquals("1,1,1,1", row("classX"));
  }

  @Test
  public void storedOpenFlagFollowsStateAckAndAckRequired() throws Exception
  {
    // Each of these shows one way to stay open: offnormal even when acked with no ack required,
    // normal but unacked with an ack required, an alert that is only ack pending, and a fault even
    // when acked.
    List<BAlarmRecord> open = new ArrayList<>();
    open.add(s.route(rec("classA", BSourceState.offnormal, BAckState.acked, false, "station:|slot:/O1")));
    open.add(s.route(rec("classA", BSourceState.normal, BAckState.unacked, true, "station:|slot:/O2")));
    open.add(s.route(rec("classA", BSourceState.alert, BAckState.ackPending, false, "station:|slot:/O3")));
    open.add(s.route(rec("classA", BSourceState.fault, BAckState.acked, false, "station:|slot:/O4")));
    // These stay closed: normal with no ack required, an alert once acked, and normal and acked.
    s.route(rec("classA", BSourceState.normal, BAckState.unacked, false, "station:|slot:/C1"));
    s.route(rec("classA", BSourceState.alert, BAckState.acked, true, "station:|slot:/C2"));
    s.route(rec("classA", BSourceState.normal, BAckState.acked, true, "station:|slot:/C3"));
    // C4 starts open and is closed by an update that acks it, which leaves four open.
    BAlarmRecord closing = s.route(rec("classA", BSourceState.normal, BAckState.unacked, true, "station:|slot:/C4"));
    BAlarmRecord acked = copy(closing, "classA", "station:|slot:/C4");
    acked.setSourceState(BSourceState.normal);
    acked.setAckState(BAckState.acked);
    s.route(acked);
    assertEquals(uuids(open), uuids(list(s.db().getOpenAlarms())));
    assertEquals(4, s.alarmClass("classA").getOpenAlarmCount());
  }

  @Test
  public void facetOverItsWidthIsSkippedOnAppendAndUpdate() throws Exception
  {
    // room is the value column's width less what marshalling adds to a string, so fits should take
    // the full width and over one character more.
    int room = BOrionAlarmFacetValue.value.getFacets().geti("width", 0) - DataUtil.marshal(BString.make("")).length();
    BString fits = BString.make("f".repeat(room)), over = BString.make("o".repeat(room + 1));
    BAlarmRecord r = alarm("classA", "station:|slot:/P1");
    r.setAlarmData(BFacets.make("fits", fits, "over", over));
    s.route(r);
    // The facet past the width is dropped on append and the rest are kept.
    assertEquals(BFacets.make("fits", fits), s.db().getRecord(r.getUuid()).getAlarmData());

    BAlarmRecord u = copy(r, "classA", "station:|slot:/P1");
    // Adds over again under the name big; the update drops it too and stores the other two.
    u.setAlarmData(BFacets.make(BFacets.make("fits", BString.make("g"), "new", BString.make("n")), "big", over));
    s.route(u);
    assertEquals(BFacets.make("fits", BString.make("g"), "new", BString.make("n")), s.db().getRecord(r.getUuid()).getAlarmData());
  }
}
