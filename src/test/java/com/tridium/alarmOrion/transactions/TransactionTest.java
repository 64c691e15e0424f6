/*
 * Drives the alarm database's transactions on a fresh station for each test: sending a source to
 * normal, trimming to a lowered capacity, and counting transactions in the statistics. Each step
 * that changes data drains the station before reading back.
 */
package com.tridium.alarmOrion.transactions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.List;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BSourceState;
import javax.baja.alarm.ext.BAlarmSourceExt;
import javax.baja.alarmOrion.TestStation;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BDouble;
import javax.baja.sys.BRelTime;

import org.junit.After;
import org.junit.Test;

public class TransactionTest
{
  /**
   * JUnit makes a new instance for each test method, so each test gets its own started station,
   * stopped afterwards by stop().
   */
  TestStation s = new TestStation().start();

  @After public void stop() { s.stop(); }

  BSourceState state(BAlarmRecord r) { return s.db().getRecord(r.getUuid()).getSourceState(); }

  void toNormal(String source)
  {
    s.db().toNormal(TestStation.alarm("classA", source));
    s.drain();
  }

  @Test
  public void toNormalReturnsOpenRecordsOfTheSourceAndNotifiesIt() throws Exception
  {
    BAlarmSourceExt ext = new BAlarmSourceExt();
    s.station.add("P1", ext);
    String p1 = "station:|slot:/P1";
    BAlarmRecord open = s.route(TestStation.alarm("classA", p1));
    BAlarmRecord alert = TestStation.alarm("classA", p1);
    alert.setSourceState(BSourceState.alert);
    s.route(alert);
    BAlarmRecord other = s.route(TestStation.alarm("classA", "station:|slot:/P2"));

    // Only the offnormal record of P1 goes to normal and reaches the extension; the alert record
    // of P1 and the record of P2 are left as they were.
    toNormal(p1);
    BAlarmRecord back = s.db().getRecord(open.getUuid());
    assertEquals(BSourceState.normal, back.getSourceState());
    assertFalse(back.getNormalTime().isNull());
    assertEquals(open.getUuid(), ext.getLastToNormal().getUuid());
    assertEquals(BSourceState.alert, state(alert));
    assertEquals(BSourceState.offnormal, state(other));
    assertEquals(3, TestStation.list(s.db().scan()).size());

    // With no open record of P1 left, a second toNormal adds a new normal record: the count rises
    // to 4, and that record comes first in the scan and is the one the extension saw last.
    toNormal(p1);
    List<BAlarmRecord> all = TestStation.list(s.db().scan());
    assertEquals(4, all.size());
    assertEquals(ext.getLastToNormal().getUuid(), all.get(0).getUuid());
    assertEquals(BSourceState.normal, all.get(0).getSourceState());
    assertEquals(p1, all.get(0).getSource().encodeToString());
  }

  @Test
  public void loweringCapacityKeepsTheNewestRecords() throws Exception
  {
    // Timestamps start 200 seconds back and step 1 second, so record i is at t + i * 1000.
    long t = System.currentTimeMillis() - 200000;
    for (int i = 0; i < 105; i++)
    {
      BAlarmRecord r = TestStation.alarm("classA", "station:|slot:/P" + i);
      r.setTimestamp(BAbsTime.make(t + i * 1000));
      s.service.routeAlarm(r);
    }
    s.drain();
    s.service.setCapacity(100);
    s.drain();
    List<BAlarmRecord> left = TestStation.list(s.db().scan());
    assertEquals(100, left.size());
    // 105 records span t to t + 104000; capacity 100 drops the 5 oldest, so the earliest left is t
    // + 5000.
    assertEquals(t + 5000, left.stream().mapToLong(r -> r.getTimestamp().getMillis()).min().getAsLong());
    assertEquals(100, s.db().getRecordCount());
  }

  @Test
  public void statisticsCountTransactionsRatesAndReset()
  {
    BOrionAlarmTransactionStatistics st = s.statistics();
    st.reset();
    s.route(TestStation.alarm("classA", "station:|slot:/P1"));
    s.route(TestStation.alarm("classA", "station:|slot:/P2"));
    assertEquals(2, ((BDouble)st.get("AppendAlarmRecordCount")).getInt());
    // The average is the total time divided by the count of 2, in whole millis.
    assertEquals(((BRelTime)st.get("AppendAlarmRecordTotal")).getMillis() / 2, ((BRelTime)st.get("AppendAlarmRecordAvg")).getMillis());

    st.update();
    // The first update after two appends expects 12 for both rates; the next update, with nothing
    // new, drops the process rate to 0 while the peaks keep 12.
    assertEquals(12, st.getProcessRate(), 0);
    assertEquals(12, st.getEnqueueRate(), 0);
    assertEquals(2, st.getAlarmCount());
    st.update();
    assertEquals(0, st.getProcessRate(), 0);
    assertEquals(12, st.getPeekProcessRate(), 0);
    assertEquals(12, st.getPeekEnqueueRate(), 0);

    st.reset();
    assertEquals(0, st.getPeekProcessRate(), 0);
    assertEquals(0, st.getPeekEnqueueRate(), 0);
    // Reset also removes the per-transaction slots, not just zeroing them.
    assertNull(st.get("AppendAlarmRecordCount"));
  }
}
