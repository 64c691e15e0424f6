/*
 * Copies records of the file alarm database into the Orion alarm database, rewriting each copy
 * according to the owning conversion's settings. run opens the file database and scans it record
 * by record. For each record it may stamp the last update with the current time, applies the alarm
 * class template and the sourceName text operation, then passes the record to the Orion database's
 * update. After each write it waits while the service's pending write queue holds more than 250
 * entries, so the scan cannot outrun the writer. doCancel clears a volatile flag that the scan
 * loop tests before each record.
 */
package com.tridium.alarmOrion.conversion.file;

import com.tridium.alarm.BTextOp;
import com.tridium.alarm.db.file.BFileAlarmDatabase;
import com.tridium.alarmOrion.conversion.BAlarmConversion;
import com.tridium.alarmOrion.conversion.BAlarmConversionJob;
import com.tridium.orion.OrionSession;

import java.io.IOException;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarmOrion.BOrionAlarmDatabase;
import javax.baja.alarmOrion.BOrionAlarmService;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Queue;
import javax.baja.util.TextUtil;

public class BFileAlarmConversionJob
    extends BAlarmConversionJob
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFileAlarmConversionJob.class);
  
  //////////////////////////////////////////////////////////////////////////
  // Constructors
  //////////////////////////////////////////////////////////////////////////
    
  /**
   * Default constructor
   */
  public BFileAlarmConversionJob() {}
  
  /**
   * @param conversion the conversion settings to apply
   */
  public BFileAlarmConversionJob(BAlarmConversion conversion)
  {
      // run reads this object for every record, so it must be non-null before run starts.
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
          BFileAlarmDatabase fdb = new BFileAlarmDatabase();
	
          try
          {
              // Scan the file alarm database and store each record
              // into the orion alarm database.
              //
              fdb.open();
              // The total is taken once, before the scan, and is not lowered when a cancel ends
              // the loop early.
              recordsTotal = fdb.getRecordCount();
      
              Cursor c = fdb.scan();
              // c.next() is evaluated first, so after a cancel the cursor still advances once, but
              // that record is neither converted nor counted.
              while(c.next() && running)
              {
                  // The edits below are applied to this new record, filled from the scanned one.
                  BAlarmRecord rec = new BAlarmRecord();
                  rec.copyFrom((BAlarmRecord)c.get());
                  
                  // determine if last updated should be set to "now"
                  if (conversion.getChangeLastUpdated())
                  {
                      rec.setLastUpdate(Clock.time());
                  }
                  
                  // perform alarmClass conversion
                  String alarmClass = conversion.getAlarmClass();
                  // A null or empty template leaves the alarm class as stored.
                  if (alarmClass != null && !alarmClass.equals(""))
                  {
                      // The stored class is unescaped before substitution and the result is
                      // escaped again. For example, template "Legacy%alarmClass%" with class
                      // "Fire" gives "LegacyFire". A template without the token gives every record
                      // the same class.
                      rec.setAlarmClass(SlotPath.escape(TextUtil.replace(alarmClass, "%alarmClass%", SlotPath.unescape(rec.getAlarmClass()))));
                  }
                  
                  // perform sourcename conversion
                  BString sourcename = (BString)rec.getAlarmData().get("sourceName");
                  // An existing sourceName is passed through the configured text operation and
                  // written back under the same key.
                  if (sourcename != null)
                  {
                      String result = conversion.getSourceName().customize(sourcename.toString());
                      rec.setAlarmData(BFacets.make(rec.getAlarmData(), "sourceName", BString.make(result)));
                  }
                  else
                  {
                      // With no sourceName, only the replace operation adds one, computed from
                      // empty text. Other operations leave such records without the key.
                      if (conversion.getSourceName().getOp() == BTextOp.replace)
                      {
                          String result = conversion.getSourceName().customize("");
                          rec.setAlarmData(BFacets.make(rec.getAlarmData(), "sourceName", BString.make(result)));
                      }
                  }
                  
                  // Progress is reported before the write for each record that reaches this point.
                  progress();
                  
                  db.update(rec);
                  
                  // wait while the write queue is backed up
                  try
                  {
                      // With more than 250 pending writes the job sleeps in one-second steps until
                      // the queue holds 250 or fewer. An interrupt ends the wait and the scan goes
                      // on.
                      while(q.size() > 250)
                      {
                          Thread.sleep(1000);
                      }
                  }
                  catch(InterruptedException e) {}
                  
                  // A record is counted only after its update call returns and the queue wait
                  // ends.
                  recordsConverted++;
              }
          }
          finally
          {
              // Runs however the scan loop ends, including a cancel or an exception.
              fdb.close();
          }
      }
      catch(IOException e)
      {
          // Only IOException is caught, and only at this outer level. One raised by open, scan or
          // a write ends the whole scan rather than skipping a record.
          failed(e);
      }
      finally
      {
          // The session obtained at the start of run is closed on every exit path once it has been
          // opened.
          session.close();
      }
  }
    
  public void doCancel(Context cx) 
  {  
      // Only clears the flag. The record in progress still finishes its write and queue wait
      // before the loop tests it again.
      running = false; 
  }
  
  //////////////////////////////////////////////////////////////////////////
  // Fields
  //////////////////////////////////////////////////////////////////////////
  
  private volatile boolean running = true;  
  /**
   * Source of the per-record rules applied in run.
   */
  private BAlarmConversion conversion;    
}
