/*
 * Runs alarm conversions on a test station and checks what lands in the alarm database. A file
 * conversion rewrites each record's class from a template, replaces a data value through a text
 * customizer and stamps a new last update. An rdb conversion first fails with no source table,
 * then reads rows and counts the bad ones. Test jobs with preset counts check progress, failure,
 * cancel and the refusal of a second run. The helpers wait for a job to end, then call the
 * conversion's update so the job's last log item can be checked.
 */
package com.tridium.alarmOrion.conversion;

import static org.junit.Assert.*;

import com.tridium.alarm.BTextCustomizer;
import com.tridium.alarm.BTextOp;
import com.tridium.alarm.db.file.BFileAlarmDatabase;
import com.tridium.alarmOrion.conversion.file.BFileAlarmConversion;
import com.tridium.alarmOrion.conversion.rdb.BRdbAlarmConversion;

import java.io.IOException;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BSourceState;
import javax.baja.alarmOrion.TestStation;
import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.job.JobCancelException;
import javax.baja.job.JobLogItem;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.util.BFormat;
import javax.baja.util.BUuid;

import org.junit.Test;

public class ConversionTest
{
  @Test
  public void fileConversionAppliesTemplateCustomizerAndLastUpdate() throws Exception
  {
    TestStation s = new TestStation().start();
    try
    {
      BAlarmRecord a = TestStation.alarm("classA", "station:|slot:/P1");
      // The second record has two sources, so the conversion must carry a source list, not just
      // one ord.
      BAlarmRecord b = TestStation.alarm("classB", "station:|slot:/P2", "station:|slot:/P3");
      a.setAlarmData(BFacets.make("sourceName", BString.make("old")));
      a.setLastUpdate(BAbsTime.make(1000));
      b.setLastUpdate(BAbsTime.make(1000));
      BFileAlarmDatabase fdb = new BFileAlarmDatabase();
      fdb.open();
      fdb.append(a);
      fdb.append(b);
      fdb.close();
      BFileAlarmConversion conv = new BFileAlarmConversion();
      // "%alarmClass%" takes each record's own class, so "classA" becomes "Site_classA".
      conv.setAlarmClass("Site_%alarmClass%");
      conv.setSourceName(new BTextCustomizer(BTextOp.replace, BFormat.make("New")));
      conv.setChangeLastUpdated(true);
      s.service.add("conv", conv);
      // Taken just before the run: with changeLastUpdated set, the stored last update must be no
      // earlier than this, not the 1000 millis written above.
      long before = System.currentTimeMillis();
      conv.run();
      assertEquals("Conversion Success [2 converted, 0 failed]", last(finish(conv)).getMessage());
      assertFalse(conv.getRunning());
      s.drain();
      for (BAlarmRecord r : new BAlarmRecord[] { a, b })
      {
        BAlarmRecord got = s.db().getRecord(r.getUuid());
        assertEquals("Site_" + r.getAlarmClass(), got.getAlarmClass());
        assertEquals(r.getSource(), got.getSource());
        // Record b had no sourceName at all, yet the check expects "New" on both records.
        assertEquals("New", got.getAlarmData().get("sourceName").toString());
        assertTrue(got.getLastUpdate().getMillis() >= before);
      }
    }
    finally
    {
      s.stop();
    }
  }

  @Test
  public void rdbConversionReadsRowsCountsBadRowsAndFailsWithoutTable() throws Exception
  {
    TestStation s = new TestStation().start();
    try
    {
      BRdbAlarmConversion conv = new BRdbAlarmConversion();
      s.service.add("conv", conv);
      // No AlarmRecord table exists yet, so the run is expected to end failed with both counts at
      // zero.
      conv.run();
      BJob job = finish(conv);
      assertEquals(BJobState.failed, job.getJobState());
      assertEquals("Conversion Failed [0 converted, 0 failed]", last(job).getMessage());

      BUuid uuid = BUuid.make();
      BFacets data = BFacets.make("sourceName", BString.make("Pump"));
      try (Connection c = s.rdbms.getConnection(); Statement st = c.createStatement())
      {
        // The column order here is the order the positional values in insert must follow.
        st.execute("CREATE TABLE AlarmRecord (TIMESTAMP VARCHAR(40), UUID VARCHAR(64), SOURCESTATE VARCHAR(20),"
          + " ACKSTATE VARCHAR(20), ACKREQUIRED BOOLEAN, SOURCE VARCHAR(255), ALARMCLASS VARCHAR(64), PRIORITY INTEGER,"
          + " NORMALTIME VARCHAR(40), ACKTIME VARCHAR(40), \"USER\" VARCHAR(40), ALARMDATA VARCHAR(255),"
          + " ALARMTRANSITION VARCHAR(20), LASTUPDATE VARCHAR(40))");
        String src = TestStation.alarm("classA", "station:|slot:/P1").getSource().encodeToString();
        // The nine fraction digits are nanoseconds, so 250000000 reads as 250 ms; millis()
        // rebuilds the same clock time in the system zone.
        String t1 = "2020-01-02 03:04:05.250000000", t2 = "2020-01-03 03:04:05.500000000";
        // This row has an unusable UUID and the third has an unparsable timestamp; with the one
        // good row they give 1 converted, 2 failed.
        insert(c, t1, "no uuid", "normal", "acked", false, src, "classA", 7, t1, t1, "bob", "", "alert", t2);
        insert(c, t1, uuid.toString(), "normal", "acked", false, src, "classA", 7, t1, t1, "bob", data.encodeToString(), "alert", t2);
        insert(c, "bad", BUuid.make().toString(), "normal", "acked", false, src, "classA", 7, t1, t1, "bob", "", "alert", t2);
      }
      conv.run();
      job = finish(conv);
      assertEquals("Conversion Success [1 converted, 2 failed]", last(job).getMessage());
      s.drain();
      BAlarmRecord got = s.db().getRecord(uuid);
      // Timestamp, normal time and ack time all come from t1; only the last update comes from t2.
      assertEquals(millis(2020, 1, 2, 250), got.getTimestamp().getMillis());
      assertEquals(millis(2020, 1, 2, 250), got.getNormalTime().getMillis());
      assertEquals(millis(2020, 1, 2, 250), got.getAckTime().getMillis());
      assertEquals(millis(2020, 1, 3, 500), got.getLastUpdate().getMillis());
      assertEquals(BSourceState.normal, got.getSourceState());
      assertEquals(BAckState.acked, got.getAckState());
      assertEquals(BSourceState.alert, got.getAlarmTransition());
      assertFalse(got.getAckRequired());
      assertEquals("station:|slot:/P1", got.getSource().get(0).toString());
      assertEquals(7, got.getPriority());
      assertEquals("bob", got.getUser());
      assertEquals(data, got.getAlarmData());
      // Only the good row is stored; the two bad rows leave nothing behind.
      assertEquals(1, s.db().getRecordCount());
    }
    finally
    {
      s.stop();
    }
  }

  @Test
  public void jobProgressFailureAndCancelRules() throws Exception
  {
    // With 30 converted and 10 failed of 200, progress is expected at (30 + 10) / 200 = 20 percent
    // and 200 - 40 = 160 records remaining.
    Job j = new Job(30, 10, 200);
    j.progress();
    assertEquals(20, j.getProgress());
    assertEquals(160, j.getRemaining(), 0);

    IOException e = new IOException("disk");
    // A plain exception fails the job, and the last log item carries the counts and that same
    // exception.
    j.failed(e);
    assertEquals(BJobState.failed, j.getJobState());
    assertEquals("Conversion Failed [30 converted, 10 failed]", last(j).getMessage());
    assertSame(e, last(j).getException());

    // Both JobCancelException and InterruptedException count as a cancel rather than a failure,
    // and in both cases the last log item's id is expected to be 2.
    for (Exception cancel : new Exception[] { new JobCancelException(), new InterruptedException() })
    {
      j = new Job(1, 2, 3);
      j.failed(cancel);
      assertEquals(BJobState.canceled, j.getJobState());
      assertEquals(2, last(j).getId());
      assertEquals("Conversion Canceled [1 converted, 2 failed]", last(j).getMessage());
    }

    // the work ends with a plain exception once interrupted, so only the canceling state makes it a cancel
    j = new Job(0, 0, 0);
    j.submit(null);
    // The job's run sleeps 5 seconds, so the cancel lands while it is still working.
    j.cancel();
    waitDone(j);
    assertEquals(BJobState.canceled, j.getJobState());
    assertEquals(2, last(j).getId());

    // a second run while the job goes on is refused, and the first job is kept
    TestStation s = new TestStation().start();
    try
    {
      BAlarmConversion conv = new BAlarmConversion()
      {
        // The returned job sleeps, so the first run is still going when the second run is tried.
        protected BAlarmConversionJob getAlarmConversionJob() { return new Job(0, 0, 0); }
      };
      s.service.add("conv", conv);
      conv.run();
      BJob first = job(conv);
      assertThrows(BajaRuntimeException.class, conv::run);
      assertSame(first, job(conv));
      // Ends the first job and waits for it, so the station stops with no job running.
      first.cancel();
      finish(conv);
    }
    finally
    {
      s.stop();
    }
  }

  /**
   * Counts are set directly, so the log message and progress can be checked without converting
   * anything.
   */
  static class Job extends BAlarmConversionJob
  {
    Job(double ok, double bad, double total)
    {
      recordsConverted = ok;
      recordsFailed = bad;
      recordsTotal = total;
    }

    public void run(Context cx)
    {
      try
      {
        Thread.sleep(5000);
      }
      catch (InterruptedException e)
      {
        // An interrupt becomes a plain exception here, which is the case the comment above the
        // cancel check relies on.
        throw new IllegalStateException("stopped");
      }
    }
  }

  static void insert(Connection c, Object... values) throws Exception
  {
    try (PreparedStatement ps = c.prepareStatement("INSERT INTO AlarmRecord VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"))
    {
      // JDBC parameters start at 1, so value i goes to parameter i + 1.
      for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
      ps.execute();
    }
  }

  static long millis(int y, int m, int d, int ms)
  {
    // Gives the epoch millis of 03:04:05 plus ms on the given day in the system default zone; for
    // example ms 250 becomes 250000000 nanoseconds.
    return LocalDateTime.of(y, m, d, 3, 4, 5, ms * 1000000).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
  }

  static JobLogItem last(BJob job)
  {
    // Assumes the log holds at least one item; an empty log would throw
    // ArrayIndexOutOfBoundsException.
    JobLogItem[] items = job.log().getItems();
    return items[items.length - 1];
  }

  static void waitDone(BJob job) throws InterruptedException
  {
    // Polls every 10 ms for at most 5 seconds, then fails if the job is still alive.
    long end = System.currentTimeMillis() + 5000;
    while (job.isAlive() && System.currentTimeMillis() < end) Thread.sleep(10);
    assertFalse(job.isAlive());
  }

  /** Waits for the conversion's job to end, then updates the conversion as its timer would. */
  static BJob finish(BAlarmConversion conv) throws Exception
  {
    BJob job = job(conv);
    waitDone(job);
    conv.update();
    return job;
  }

  static BJob job(BAlarmConversion conv) throws Exception
  {
    // The conversion keeps its current job in a private field named "job", read here by
    // reflection; renaming that field breaks these tests.
    Field f = BAlarmConversion.class.getDeclaredField("job");
    f.setAccessible(true);
    return (BJob)f.get(conv);
  }
}
