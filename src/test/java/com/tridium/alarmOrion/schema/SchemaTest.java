/*
 * Builds alarm databases, rolls their schema back by hand by dropping columns, widening a column
 * and rewriting the stored version, then restarts a station on the same URL so the schema upgrades
 * run, and checks the data they leave. Another test checks which table names an Oracle database
 * type gets. The helpers run raw SQL on a fresh connection each time.
 */
package com.tridium.alarmOrion.schema;

import static org.junit.Assert.*;

import com.tridium.rdbOracle.BOracleDatabase;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BSourceState;
import javax.baja.alarmOrion.TestStation;
import javax.baja.rdb.BRdbms;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;

import org.junit.Test;

public class SchemaTest
{
  static final String CLASS_TABLE = "alarmOrion_OrionAlarmClass";

  @Test
  public void upgrade10To11AddsStatisticsColumnsAndRecalculates() throws Exception
  {
    // The same URL is used for every restart, so each new station opens the tables the last one
    // left.
    String url = TestStation.newUrl();
    TestStation s = new TestStation(new BRdbms(url)).start();
    s.route(TestStation.alarm("classA", "station:|slot:/P1"));
    BAlarmRecord acked = TestStation.alarm("classA", "station:|slot:/P2");
    acked.setAckState(BAckState.acked);
    acked.setSourceState(BSourceState.normal);
    s.route(acked);
    s.stop();
    String[] cols = { "unackedAlarmCount", "openAlarmCount", "inAlarmCount", "totalAlarmCount", "timeOfLastAlarm" };
    // Dropping the five statistics columns and setting the version to 1.0 makes the store look
    // like schema 1.0, so the next start runs the 1.0 to 1.1 upgrade.
    for (String c : cols) sql(s.rdbms, "ALTER TABLE " + CLASS_TABLE + " DROP COLUMN " + c);
    setVersion(s.rdbms, "1.0");

    s = new TestStation(new BRdbms(url)).start();
    try
    {
      BAlarmClass a = s.alarmClass("classA");
      // Of the two classA alarms only the first is expected to count as unacked, open and in
      // alarm, while both count toward the total.
      assertEquals(2, a.getTotalAlarmCount());
      assertEquals(1, a.getUnackedAlarmCount());
      assertEquals(1, a.getOpenAlarmCount());
      assertEquals(1, a.getInAlarmCount());
      try (Connection c = s.rdbms.getConnection(); Statement st = c.createStatement();
           ResultSet rs = st.executeQuery("SELECT " + String.join(", ", cols) + " FROM " + CLASS_TABLE))
      {
        assertTrue(rs.next());
        // The values follow the order of cols, and the time of last alarm is expected to be the
        // acked alarm's timestamp.
        assertArrayEquals(new long[] { 1, 1, 1, 2, acked.getTimestamp().getMillis() },
          new long[] { rs.getLong(1), rs.getLong(2), rs.getLong(3), rs.getLong(4), rs.getLong(5) });
      }
    }
    finally
    {
      s.stop();
    }
  }

  @Test
  public void upgrade12To13RemovesTooLongSourcesAndResizes() throws Exception
  {
    String url = TestStation.newUrl();
    TestStation s = new TestStation(new BRdbms(url)).start();
    s.stop();
    // Widening the source column to 400 lets a source longer than 255 characters be stored, which
    // the 1.2 to 1.3 upgrade must then remove.
    sql(s.rdbms, "ALTER TABLE alarmOrion_OrionAlarmSource ALTER COLUMN source VARCHAR(400)");
    s = new TestStation(new BRdbms(url)).start();
    BAlarmRecord kept = s.route(TestStation.alarm("classA", "station:|slot:/P1"));
    // "station:|slot:/" plus 300 letters is well past 255 characters.
    BAlarmRecord gone = s.route(TestStation.alarm("classA", "station:|slot:/" + "L".repeat(300)));
    s.stop();
    setVersion(s.rdbms, "1.2");

    s = new TestStation(new BRdbms(url)).start();
    try
    {
      assertNull(s.db().getRecord(gone.getUuid()));
      assertEquals(kept.getSource(), s.db().getRecord(kept.getUuid()).getSource());
      // Only the kept record's source and source-order rows remain, and the class statistics count
      // only that record.
      assertEquals(1, count(s.rdbms, "alarmOrion_OrionAlarmSource"));
      assertEquals(1, count(s.rdbms, "alarmOrion_OrionAlarmSourceOrder"));
      BAlarmClass a = s.alarmClass("classA");
      assertArrayEquals(new int[] { 1, 1, 1, 1 },
        new int[] { a.getTotalAlarmCount(), a.getUnackedAlarmCount(), a.getOpenAlarmCount(), a.getInAlarmCount() });
      // The metadata query uses upper-case table and column names.
      try (Connection c = s.rdbms.getConnection();
           ResultSet rs = c.getMetaData().getColumns(null, null, "ALARMORION_ORIONALARMSOURCE", "SOURCE"))
      {
        assertTrue(rs.next());
        // After the upgrade the source column is back to 255.
        assertEquals(255, rs.getInt("COLUMN_SIZE"));
      }
    }
    finally
    {
      s.stop();
    }
  }

  @Test
  public void oracleNamesSourceOrderAndFacetValueTables() throws Exception
  {
    // On this database type the source-order and facet-value rows go into tables named
    // alarmOrion_SourceOrder and alarmOrion_FacetValue, while the other tables keep their full
    // type names.
    TestStation s = new TestStation(new BOracleDatabase(TestStation.newUrl())).start();
    try
    {
      BAlarmRecord r = TestStation.alarm("classA", "station:|slot:/P1", "station:|slot:/P2");
      r.setAlarmData(BFacets.make("sourceName", BString.make("Pump")));
      s.route(r);
      // Two sources give two order rows; one facet gives one value row and one name row.
      assertEquals(2, count(s.rdbms, "alarmOrion_SourceOrder"));
      assertEquals(1, count(s.rdbms, "alarmOrion_FacetValue"));
      assertEquals(1, count(s.rdbms, "alarmOrion_OrionAlarmRecord"));
      assertEquals(1, count(s.rdbms, "alarmOrion_OrionAlarmFacetName"));
      List<BAlarmRecord> all = TestStation.list(s.db().scan());
      assertEquals(1, all.size());
      assertEquals(r.getSource(), all.get(0).getSource());
      assertEquals(r.getAlarmData(), all.get(0).getAlarmData());
    }
    finally
    {
      s.stop();
    }
  }

  static void setVersion(BRdbms db, String v) throws Exception
  {
    try (Connection c = db.getConnection();
         PreparedStatement ps = c.prepareStatement("UPDATE orion_SchemaVersion SET version = ? WHERE app = ?"))
    {
      ps.setString(1, v);
      ps.setString(2, "alarmOrion:OrionAlarmService");
      // Exactly one schema-version row for the alarm service is expected.
      assertEquals(1, ps.executeUpdate());
    }
  }

  static int sql(BRdbms db, String sql) throws Exception
  {
    try (Connection c = db.getConnection(); Statement st = c.createStatement())
    {
      return st.executeUpdate(sql);
    }
  }

  /**
   * Assumes the table exists; a missing table makes the query throw.
   */
  static int count(BRdbms db, String table) throws Exception
  {
    try (Connection c = db.getConnection(); Statement st = c.createStatement();
         ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + table))
    {
      rs.next();
      return rs.getInt(1);
    }
  }
}
