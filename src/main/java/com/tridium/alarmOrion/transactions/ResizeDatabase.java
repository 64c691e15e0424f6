/*
 * Trims the Orion alarm database back to the service's capacity by deleting the oldest alarm
 * records. doRun sums the per-class total counts and returns at once if they fit. Otherwise it
 * takes the database's exclusive-access mutex and walks record timestamps from oldest upward until
 * enough records have been counted off. It then deletes everything at or before the stopping
 * timestamp and recomputes the alarm class statistics. Errors are logged, not thrown.
 */
package com.tridium.alarmOrion.transactions;

import com.tridium.orion.OrionCursor;
import com.tridium.orion.OrionSession;
import com.tridium.orion.priv.model.BDynamicOrionObject;
import com.tridium.orion.sql.BSqlField;
import com.tridium.orion.sql.BSqlQuery;
import com.tridium.orion.sql.SqlColumns;

import javax.baja.alarm.BAlarmClass;
import javax.baja.alarmOrion.BOrionAlarmDatabase;
import javax.baja.alarmOrion.BOrionAlarmRecord;
import javax.baja.alarmOrion.BOrionAlarmService;
import javax.baja.query.BOrdering;
import javax.baja.query.BProjection;
import javax.baja.query.util.Columns;
import javax.baja.query.util.Exprs;
import javax.baja.query.util.Predicates;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;

public class ResizeDatabase extends AlarmRecordTransaction
{
  public void doRun()
  {
    BOrionAlarmService service = (BOrionAlarmService)Sys.getService(BOrionAlarmService.TYPE);

    int total = 0;
    BAlarmClass[] classes = service.getAlarmClasses();

    for(int i=0; i<classes.length; i++)
      total += classes[i].getTotalAlarmCount();


    // If we are already below the max, nothing to do
    if(total <= service.getCapacity())
    {
      return;
    }

    BOrionAlarmDatabase db = (BOrionAlarmDatabase)service.getAlarmDb();
    synchronized(db.exclusiveAccessMutex)
    {
      OrionSession os = null;

      try
      {
        if(BOrionAlarmDatabase.log.isTraceOn())
          BOrionAlarmDatabase.log.trace("Resizing to capacity "+service.getCapacity()+", currently "+total);
        os = db.getOrionSession(null);

        BSqlQuery sql = BSqlQuery.make(BOrionAlarmRecord.ORION_TYPE);
        BProjection projection = new BProjection();
        projection.add(SqlColumns.make(new BSqlField(BOrionAlarmRecord.ORION_TYPE, BOrionAlarmRecord.timestamp))
        .as("timestamp"));
        sql.select(projection);

        BOrdering ordering = new BOrdering();

        ordering.add(Columns.orderBy(Exprs.field(BOrionAlarmRecord.timestamp)).asc());

        sql.orderBy(ordering);

        OrionCursor alarms = os.select(sql);
        try
        {
          // Position at first alarm.
          if (alarms.next())
          {
            // But we're removing the first one, so skip past it.
            boolean more = true;
            // Each pass counts one more oldest record as removed. With total 105 and capacity 100
            // the cursor stops on the fifth row, when total reaches 100; more turns false only if
            // next() runs out first.
            do
            {
              total--;
            } while (total > service.getCapacity() && (more = alarms.next()));

            if (!more)
              throw new BajaRuntimeException("Unable to resize, ran out of alarms to remove.");

            BAbsTime ts = (BAbsTime)((BDynamicOrionObject)alarms.get()).get("timestamp");
            // Deleting by timestamp removes all counted records in one statement, plus any others
            // sharing the stopping timestamp, so the count can end below capacity.
            os.delete(BOrionAlarmRecord.ORION_TYPE, Predicates.le(BOrionAlarmRecord.timestamp, ts));
            // The per-class counters are not adjusted during the bulk delete, so they are rebuilt
            // here.
            db.recalculateAlarmClassStatistics();
          }
          else // Shouldn't happen.
          {
            throw new BajaRuntimeException("Unable to resize, no alarms to remove.");
          }
        }
        finally
        {
          alarms.close();
        }
      }
      catch (Exception exce)
      {
        // Both the resize exceptions thrown above and session failures land here; the cursor and
        // session are still closed by the finally blocks.
        BOrionAlarmDatabase.log.error("Error resizing database.", exce);
      }
      finally
      {
        if(os != null)
          os.close();
      }
    }
  }
}
