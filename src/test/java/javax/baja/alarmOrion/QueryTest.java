/*
 * Checks that BQL queries resolved through the alarm service's alarm: ord select the expected
 * stored records. Each test routes three records that differ in class, priority, timestamp, source
 * and alarm data. It then compares the uuid lists the queries return, newest first, with lists
 * picked from those records by index. route must run before of, since of reads the uuids of the
 * records route stored in rs.
 */
package javax.baja.alarmOrion;

import static org.junit.Assert.assertEquals;

import java.util.List;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.collection.BICollection;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.util.BUuid;

import org.junit.After;
import org.junit.Test;

public class QueryTest
{
  /**
   * JUnit makes a new instance for each test, so each test starts its own station on a fresh
   * in-memory database.
   */
  TestStation s = new TestStation().start();
  BAlarmRecord[] rs = new BAlarmRecord[3];

  @After public void stop() { s.stop(); }

  List<BUuid> bql(String where)
  {
    // Runs the where clause as a full BQL select through the service and returns the uuids in the
    // cursor's order.
    return ReadTest.uuids(((BICollection)BOrd.make("alarm:|bql:select * where " + where).resolve(s.service).get()).cursor());
  }

  void route(BFacets... facets)
  {
    // Timestamps start a minute back and step one second, so rs[0] is oldest and rs[2] newest;
    // priorities are 10, 20 and 30; only rs[2] is classB; each source is its own p ord followed by
    // the shared q.
    long t = System.currentTimeMillis() - 60000;
    for (int i = 0; i < 3; i++)
    {
      rs[i] = TestStation.alarm(i == 2 ? "classB" : "classA", "station:|slot:/p" + i, "station:|slot:/q");
      rs[i].setPriority(10 * (i + 1));
      rs[i].setTimestamp(BAbsTime.make(t + i * 1000));
      rs[i].setAlarmData(facets[i]);
      s.route(rs[i]);
    }
  }

  List<BUuid> of(int... is)
  {
    BUuid[] u = new BUuid[is.length];
    for (int i = 0; i < is.length; i++) u[i] = rs[is[i]].getUuid();
    return List.of(u);
  }

  @Test
  public void bqlSelectsByPropertyTimeSourceClassAndFacets()
  {
    BInteger one = BInteger.make(1);
    route(BFacets.make("a", one, "b", BInteger.make(2)), BFacets.make("a", one), BFacets.make("a", one, "b", BInteger.make(3)));
    // Only 20 and 30 lie in (15, 30], and the results come newest first.
    assertEquals(of(2, 1), bql("priority > 15 and priority <= 30"));
    assertEquals(of(1), bql("timestamp > AbsTime '" + rs[0].getTimestamp() + "' and timestamp < AbsTime '" + rs[2].getTimestamp() + "'"));
    // The ord list is slot-escaped inside the quoted literal and must match the record's whole
    // list.
    assertEquals(of(1), bql("source = OrdList '" + SlotPath.escape(rs[1].getSource().encodeToString()) + "'"));
    assertEquals(of(2), bql("alarmClass = 'classB'"));
    // a and b are alarm-data facet names; only rs[0] has b = 2.
    assertEquals(of(0), bql("a = 1 and b = 2"));
    assertEquals(of(2), bql("b = 3 and priority >= 30"));
  }

  @Test
  public void bqlRangeBoundsAreInclusiveOrExclusive()
  {
    route(BFacets.NULL, BFacets.NULL, BFacets.NULL);
    assertEquals(of(2, 1), bql("priority >= 20"));
    assertEquals(of(2), bql("priority > 20"));
    assertEquals(of(1, 0), bql("priority <= 20"));
    assertEquals(of(0), bql("priority < 20"));
    // != is read as two open ranges, one below 20 and one above it.
    assertEquals(of(2, 0), bql("priority != 20"));
    assertEquals(of(1), bql("priority >= 20 and priority < 30"));
    assertEquals(of(1), bql("priority > 10 and priority <= 20"));
  }
}
