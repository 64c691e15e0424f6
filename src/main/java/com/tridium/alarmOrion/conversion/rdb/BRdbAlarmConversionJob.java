/*
 * Copies the rows of the relational AlarmRecord table into the Orion alarm database as alarm
 * records, applying the owning conversion's settings to each. run first counts the rows with a
 * one-column query to set the progress total, and fails the job if no count can be read. It then
 * chooses between text-timestamp and millisecond parsing from the database dialect and selects
 * every column through a shared temporary type. Each row is rebuilt field by field, has the
 * last-update, alarm class and sourceName rules applied, and is written, with a pause while the
 * service's pending write queue holds more than 250 entries. A row that fails is logged and
 * counted without stopping the scan. doCancel stops the loop before the next row.
 */
package com.tridium.alarmOrion.conversion.rdb;

import com.tridium.alarm.BTextOp;
import com.tridium.alarmOrion.conversion.BAlarmConversion;
import com.tridium.alarmOrion.conversion.BAlarmConversionJob;
import com.tridium.orion.BIOrionObject;
import com.tridium.orion.OrionCursor;
import com.tridium.orion.OrionSession;
import com.tridium.orion.priv.model.BDynamicOrionObject;
import com.tridium.orion.priv.model.DynamicOrionProperty;
import com.tridium.orion.priv.model.DynamicOrionType;
import com.tridium.rdb.BRdbmsDeprecatedDialect;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.ParseException;

import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BSourceState;
import javax.baja.alarmOrion.BOrionAlarmDatabase;
import javax.baja.alarmOrion.BOrionAlarmService;
import javax.baja.job.JobLogItem;
import javax.baja.naming.BOrdList;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.TextUtil;
import javax.baja.rdb.BRdbms;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;
import javax.baja.util.Queue;

public class BRdbAlarmConversionJob
    extends BAlarmConversionJob
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRdbAlarmConversionJob.class);
  
  //////////////////////////////////////////////////////////////////////////
  // Constructors
  //////////////////////////////////////////////////////////////////////////
    
  /**
   * Default constructor
   */
  public BRdbAlarmConversionJob() {}
  
  /**
   * @param conversion the conversion settings to apply
   */
  public BRdbAlarmConversionJob(BAlarmConversion conversion)
  {
      // run reads this object for every row, so it must be non-null before run starts.
      this.conversion = conversion;
  }
  
  //////////////////////////////////////////////////////////////////////////
  // Job overrides
  //////////////////////////////////////////////////////////////////////////
  
  public void run(Context cx)
  {
      BOrionAlarmService service = (BOrionAlarmService)Sys.getService(BOrionAlarmService.TYPE);
      BOrionAlarmDatabase db = (BOrionAlarmDatabase)service.getAlarmDb();
      
      OrionSession session = db.getOrionSession(cx);
      // pending write queue of the alarm database
      Queue q = (Queue)service.fw(601); 
      
      log().start("Conversion started");
      
      // The counters and the flag are reset here, so a job that was run or cancelled before starts
      // a new scan from zero and is not stopped by an old cancel.
      recordsConverted = 0;
      recordsFailed = 0;
      running = true;
      
      try
      {
          // The one-property temporary type maps the count alias recordCount onto a BInteger, so
          // the single result row can be read as an Orion object.
          try
          {
              // Determine the number of records available for conversion
              //
              Cursor c = session.select(
                  DynamicOrionType.makeTemporary(
                      new Property[]
                      {
                          new DynamicOrionProperty("recordCount", BInteger.TYPE, BInteger.DEFAULT, BFacets.DEFAULT, 0)
                      }
                  ),
                  "SELECT count(1) AS recordCount FROM AlarmRecord");
              if (c.next())
              {
                  BIOrionObject row = (BIOrionObject)c.get();
                  // getDouble fills the double total. The value is cast to int only for the log
                  // message.
                  recordsTotal = ((BInteger)row.get("recordCount")).getDouble();
                  log().message("Discovered " + (int)recordsTotal + " records for conversion");
              }
              else
              {
                  // Without a count row the job fails before any scanning. The return still runs
                  // the outer finally, so the session is closed.
                  recordsConverted = 0;
                  recordsFailed = 0;
                  recordsTotal = 0;
                  failed(new BajaRuntimeException("No data found to convert."));
                  return;
              }
          }
          catch(Exception e)
          {
              // Any exception from the count step, such as a failed query, fails the job with that
              // exception as the cause, and no rows are scanned.
              recordsConverted = 0;
              recordsFailed = 0;
              recordsTotal = 0;
              failed(new BajaRuntimeException("Unable to count rdb alarm records.", e));
              return;
          }
          
          // The dialect comes from the service's database ord, resolved against the service.
          // Whether it supports timestamps decides how makeTime parses every time column.
          BRdbmsDeprecatedDialect dialect = BRdbmsDeprecatedDialect.make((BRdbms)service.getDatabase().resolve(service).get());
          boolean useTimestamp = dialect.supportsTimestamp();
          
          // scan existing records
          OrionCursor c;
          // The select and c.next() calls are outside the per-row catch, so an error there ends
          // run through the finally. The flag is tested only after next, so a cancel still
          // advances the cursor once.
          for(c = session.select(dynamicOrionType, "SELECT * FROM AlarmRecord"); c.next() && running; )
          {
              BAlarmRecord rec = new BAlarmRecord();
              // Values are read from this row with the static column properties declared below.
              BDynamicOrionObject row = (BDynamicOrionObject)c.get();
              // Progress is reported before parsing, so rows that later fail also advance it.
              progress();
              
              try
              {
                  // Each text column is parsed by the matching make method, and ackRequired and
                  // priority are cast directly because their properties are declared BBoolean and
                  // BInteger. Any parse failure skips the whole row through the catch below.
                  rec.setTimestamp(makeTime(useTimestamp, row.get(timestamp)));
                  rec.setUuid(BUuid.make(row.get(uuid).toString()));
                  rec.setSourceState(BSourceState.make(row.get(sourceState).toString()));
                  rec.setAckState(BAckState.make(row.get(ackState).toString()));
                  rec.setAckRequired(((BBoolean)row.get(ackRequired)).getBoolean());
                  rec.setSource(BOrdList.make(row.get(source).toString()));
                  rec.setAlarmClass(row.get(alarmClass).toString());
                  rec.setPriority(((BInteger)row.get(priority)).getInt());
                  rec.setNormalTime(makeTime(useTimestamp, row.get(normalTime)));
                  rec.setAckTime(makeTime(useTimestamp, row.get(ackTime)));
                  rec.setUser(row.get(user).toString());
                  // ALARMDATA is parsed into the facets that the sourceName step below reads and
                  // rewrites.
                  rec.setAlarmData(BFacets.make(row.get(alarmData).toString()));
                  rec.setAlarmTransition(BSourceState.make(row.get(alarmTransition).toString()));
                  
                  // The last update is either the current time or the stored LASTUPDATE, which is
                  // parsed like the other time columns.
                  if (conversion.getChangeLastUpdated())
                  {
                      rec.setLastUpdate(Clock.time());
                  }
                  else
                  {
                      rec.setLastUpdate(makeTime(useTimestamp, row.get(lastUpdate)));
                  }
                  
                  // perform alarmClass conversion
                  String alarmClassTemplate = conversion.getAlarmClass();
                  if (alarmClassTemplate != null && !alarmClassTemplate.equals(""))
                  {
                      // The stored class is unescaped before substitution and the result is
                      // escaped again. For example, template "Legacy%alarmClass%" with class
                      // "Fire" gives "LegacyFire".
                      rec.setAlarmClass(SlotPath.escape(TextUtil.replace(alarmClassTemplate, "%alarmClass%", SlotPath.unescape(rec.getAlarmClass()))));
                  }
                  
                  // perform sourcename conversion
                  BString sourcename = (BString)rec.getAlarmData().get("sourceName");
                  // An existing sourceName goes through the text operation. A missing one is added
                  // only for replace, computed from empty text.
                  if (sourcename != null)
                  {
                      String result = conversion.getSourceName().customize(sourcename.toString());
                      rec.setAlarmData(BFacets.make(rec.getAlarmData(), "sourceName", BString.make(result)));
                  }
                  else
                  {
                      if (conversion.getSourceName().getOp() == BTextOp.replace)
                      {
                          String result = conversion.getSourceName().customize("");
                          rec.setAlarmData(BFacets.make(rec.getAlarmData(), "sourceName", BString.make(result)));
                      }
                  }
                  
                  db.update(rec);
                  
                  // wait while the write queue is backed up
                  try
                  {
                      // With more than 250 pending writes the job sleeps in one-second steps until
                      // the queue drains to 250 or fewer.
                      while(q.size() > 250)
                      {
                          Thread.sleep(1000);
                      }
                  }
                  catch(InterruptedException e) {}
                  
                  // Only rows that get through parsing, the write and the queue wait are counted
                  // as converted.
                  recordsConverted++;
              }
              catch(IOException | ParseException | RuntimeException e)
              {
                  // The failure is logged with its exception and the loop moves on to the next
                  // row. Parse errors, write IOExceptions and runtime errors such as a bad cast or
                  // a null column all end up here.
                  log().add(new JobLogItem(0, e.getMessage(), e));
                  recordsFailed++;
              }
          }
      }
      finally
      {
          session.close();
      }
  }
  
  /**
   * Timestamps are stored as formatted text when the dialect supports
   * timestamps, otherwise as milliseconds.
   */
  private BAbsTime makeTime(boolean useTimestamp, BValue v)
      throws ParseException
  {
      // With timestamps the text is a local time such as "2020-01-02 03:04:05.250000000", with
      // zero to nine digits of a fraction of a second. Without timestamps the text is epoch
      // milliseconds, such as "1577934245000".
      if (useTimestamp)
      {
          try
          {
              // Timestamp.valueOf reads the text in the JVM's default time zone, and getTime
              // returns epoch milliseconds. Text not in that form makes it throw
              // IllegalArgumentException.
              return BAbsTime.make(Timestamp.valueOf(v.toString()).getTime());
          }
          catch (IllegalArgumentException e)
          {
              // The error is rethrown as ParseException so that run's catch counts a failed row,
              // with the offending text in the message.
              throw new ParseException("Unparseable date: \"" + v + "\"", 0);
          }
      }
      else
      {
          // For example, "1577934245000" becomes BAbsTime.make(1577934245000L). Non-numeric text
          // throws NumberFormatException, which run's catch also counts as a failed row.
          return BAbsTime.make(Long.parseLong(v.toString()));
      }
  }
  
  public void doCancel(Context cx) 
  {  
      // Only clears the flag. The row in progress still finishes before the loop tests it again.
      running = false; 
  }
  
  //////////////////////////////////////////////////////////////////////////
  // Fields
  //////////////////////////////////////////////////////////////////////////
  
  private volatile boolean running = true;
  /**
   * Each property names one AlarmRecord column. The time columns are declared as strings because
   * makeTime parses their text.
   */
  private static final Property timestamp = new DynamicOrionProperty("TIMESTAMP", BString.TYPE, BString.DEFAULT, BFacets.DEFAULT, 0);
  private static final Property uuid = new DynamicOrionProperty("UUID", BString.TYPE, BString.DEFAULT, BFacets.DEFAULT, 0);
  private static final Property sourceState = new DynamicOrionProperty("SOURCESTATE", BString.TYPE, BString.DEFAULT, BFacets.DEFAULT, 0);
  private static final Property ackState = new DynamicOrionProperty("ACKSTATE", BString.TYPE, BString.DEFAULT, BFacets.DEFAULT, 0);
  /**
   * Declared as BBoolean, and PRIORITY as BInteger, which the direct casts in run depend on.
   */
  private static final Property ackRequired = new DynamicOrionProperty("ACKREQUIRED", BBoolean.TYPE, BBoolean.DEFAULT, BFacets.DEFAULT, 0);
  private static final Property source = new DynamicOrionProperty("SOURCE", BString.TYPE, BString.DEFAULT, BFacets.DEFAULT, 0);
  private static final Property alarmClass = new DynamicOrionProperty("ALARMCLASS", BString.TYPE, BString.DEFAULT, BFacets.DEFAULT, 0);
  private static final Property priority = new DynamicOrionProperty("PRIORITY", BInteger.TYPE, BInteger.DEFAULT, BFacets.DEFAULT, 0);
  private static final Property normalTime = new DynamicOrionProperty("NORMALTIME", BString.TYPE, BString.DEFAULT, BFacets.DEFAULT, 0);
  private static final Property ackTime = new DynamicOrionProperty("ACKTIME", BString.TYPE, BString.DEFAULT, BFacets.DEFAULT, 0);
  private static final Property user = new DynamicOrionProperty("USER", BString.TYPE, BString.DEFAULT, BFacets.DEFAULT, 0);
  private static final Property alarmData = new DynamicOrionProperty("ALARMDATA", BString.TYPE, BString.DEFAULT, BFacets.DEFAULT, 0);
  private static final Property alarmTransition = new DynamicOrionProperty("ALARMTRANSITION", BString.TYPE, BString.DEFAULT, BFacets.DEFAULT, 0);
  private static final Property lastUpdate = new DynamicOrionProperty("LASTUPDATE", BString.TYPE, BString.DEFAULT, BFacets.DEFAULT, 0);
  /**
   * A single static type lists all fourteen columns and is shared by every job instance for its
   * SELECT *.
   */
  private static final DynamicOrionType dynamicOrionType = DynamicOrionType.makeTemporary(
      new Property[]
      {
          timestamp,
          uuid,
          sourceState,
          ackState,
          ackRequired,
          source,
          alarmClass,
          priority,
          normalTime,
          ackTime,
          user,
          alarmData,
          alarmTransition,
          lastUpdate
      });

  /**
   * Source of the per-row rules applied in run.
   */
  private BAlarmConversion conversion;
}
