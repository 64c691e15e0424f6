/*
 * Writes one alarm record into the Orion alarm database as a single transaction. It inserts the
 * record, batch-inserts one source-order row per ord in its source list and one facet-value row
 * per alarm data facet, then updates its alarm class counters and last-alarm time. Everything runs
 * under the database's exclusive access mutex, in one session with auto-commit off, so a
 * RuntimeException rolls all of it back. Queued appends coalesce by alarm UUID.
 */
package com.tridium.alarmOrion.transactions;

import com.tridium.orion.OrionSession;
import com.tridium.orion.sql.BatchStatement;

import java.io.IOException;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarmOrion.BOrionAlarmClass;
import javax.baja.alarmOrion.BOrionAlarmDatabase;
import javax.baja.alarmOrion.BOrionAlarmFacetValue;
import javax.baja.alarmOrion.BOrionAlarmRecord;
import javax.baja.alarmOrion.BOrionAlarmService;
import javax.baja.alarmOrion.BOrionAlarmSourceOrder;
import javax.baja.data.DataUtil;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.util.ICoalesceable;

public class AppendAlarmRecord 
  extends AlarmRecordTransaction
  implements ICoalesceable
{
  public AppendAlarmRecord(BAlarmRecord alarmRecord)
  {
    this.alarmRecord = alarmRecord;
  }
  
  /**
   * Coalescing returns the newer transaction, so two appends for one UUID collapse into the later
   * one.
   */
  public ICoalesceable coalesce(ICoalesceable next)
  {
    return next;
  }
  
  public Object getCoalesceKey()
  {
    return alarmRecord.getUuid();
  }
  
  public void doRun()
  {
    BOrionAlarmService alarmService = (BOrionAlarmService)Sys.getService(BOrionAlarmService.TYPE);
    BOrionAlarmDatabase alarmDb = (BOrionAlarmDatabase)alarmService.getAlarmDb();
    synchronized(alarmDb.exclusiveAccessMutex)
    {
      OrionSession session = null;
      
      try
      {
        session = alarmDb.getOrionSession(null);
        // With auto-commit off, the record, its rows and the class update become visible together
        // at commit or not at all.
        session.setAutoCommit(false);
        // The alarm record is inserted first because the source-order and facet rows are made with
        // a reference to it.
        BOrionAlarmRecord orionAlarmRecord = BOrionAlarmRecord.make(alarmRecord, session);
        session.insert(orionAlarmRecord);
        
        BOrdList source = alarmRecord.getSource();
        
        BatchStatement batchStatement = session.batchInsert(BOrionAlarmSourceOrder.ORION_TYPE);
        
        // The loop index is stored as each ord's order, keeping its position in the source list.
        // An empty list executes an empty batch.
        for(int i = 0; i < source.size(); i++)
        {
          BOrionAlarmSourceOrder aso = BOrionAlarmSourceOrder.make(source.get(i), i, orionAlarmRecord, session);
          batchStatement.add(aso);
        }
        
        batchStatement.execute();
        
        BFacets facets = alarmRecord.getAlarmData();
        String[] list = facets.list();
        batchStatement = session.batchInsert(BOrionAlarmFacetValue.ORION_TYPE);
        
        for(int i = 0; i < list.length; i++)
        {
          BObject value = facets.get(list[i]);
          // Errors are caught per facet, including the marshal failure rethrown below, so one bad
          // facet does not abort the append. The warning is logged only when trace is on.
          try
          {
            String valueAsString;
            
            try
            {
              valueAsString = DataUtil.marshal(value);
            }
            catch(IOException e)
            {
              throw new BajaRuntimeException("Facet " + list[i] + " can not be marshalled.", e);
            }
            
            // Facets whose marshalled text is longer than the value column's width facet are
            // skipped with a warning. With a width of 1000, 1200 characters are skipped. If that
            // facet is absent, the limit is 0 and any non-empty string is skipped.
            if (valueAsString.length() > BOrionAlarmFacetValue.value.getFacets().geti("width", 0))
            {
              BOrionAlarmService.logger.warning("Facet " + list[i] + " too big, " + valueAsString.length() + ">" + BOrionAlarmFacetValue.value.getFacets().geti("width", 0));
            }
            else
            {              
              BOrionAlarmFacetValue alarmFacetValue = BOrionAlarmFacetValue.make(list[i], valueAsString, orionAlarmRecord, session);
              batchStatement.add(alarmFacetValue);
            }
          }
          catch(Exception e)
          {
            if(BOrionAlarmService.logger.isTraceOn()) BOrionAlarmService.logger.warning("Unable to save alarm facet", e);
          }
        }
        
        batchStatement.execute();
        
        // update alarm class statistics
        BOrionAlarmClass orionAlarmClass = orionAlarmRecord.resolveAlarmClass(session);
        // The total always rises by one. The unacked, in-alarm and open counters rise only when
        // the record is unacknowledged, not normal, or open, respectively.
        orionAlarmClass.setTotalAlarmCount(orionAlarmClass.getTotalAlarmCount() + 1);

        if (!alarmRecord.isAcknowledged())
        {
          orionAlarmClass.setUnackedAlarmCount(orionAlarmClass.getUnackedAlarmCount() + 1);
        }

        if (!alarmRecord.isNormal())
        {
          orionAlarmClass.setInAlarmCount(orionAlarmClass.getInAlarmCount() + 1);
        }

        if (alarmRecord.isOpen())
        {
          orionAlarmClass.setOpenAlarmCount(orionAlarmClass.getOpenAlarmCount() + 1);
        }

        // Setting now and then taking the record's timestamp if later yields the later of the two.
        // A record stamped ahead of the clock keeps its own timestamp.
        orionAlarmClass.setTimeOfLastAlarm(BAbsTime.now());
        
        if (orionAlarmClass.getTimeOfLastAlarm().isBefore(alarmRecord.getTimestamp()))
        {
          orionAlarmClass.setTimeOfLastAlarm(alarmRecord.getTimestamp());
        }
        
        session.update(orionAlarmClass);

        session.commit();
      }
      catch (RuntimeException re)
      {
        // Rollback discards the inserted record, its rows and the counter changes. The finally
        // block closes the session in every case.
        if (session != null) session.rollback();
        BOrionAlarmDatabase.log.error("Unable to append alarm " + alarmRecord.getUuid(), re);
      }
      finally
      {
        if (session != null) session.close();
      }
    }
  }
  
  /**
   * Set by the constructor; its UUID is also the coalesce key.
   */
  protected BAlarmRecord alarmRecord;
}
