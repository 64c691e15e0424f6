/*
 * Deletes one alarm record, found by UUID, from the Orion alarm database and subtracts it from its
 * alarm class counters. This runs under the database's exclusive access mutex in one session with
 * auto-commit off. A UUID with no record changes nothing and commits an empty transaction. Any
 * exception rolls back and is logged, and queued clears coalesce by UUID.
 */
package com.tridium.alarmOrion.transactions;

import com.tridium.orion.OrionSession;
import com.tridium.orion.sql.PropertyValue;

import javax.baja.alarmOrion.BOrionAlarmClass;
import javax.baja.alarmOrion.BOrionAlarmDatabase;
import javax.baja.alarmOrion.BOrionAlarmRecord;
import javax.baja.alarmOrion.BOrionAlarmService;
import javax.baja.query.util.Predicates;
import javax.baja.sys.BInteger;
import javax.baja.sys.Sys;
import javax.baja.util.BUuid;
import javax.baja.util.ICoalesceable;

public class ClearAlarmRecord extends AlarmRecordTransaction implements ICoalesceable
{
  public ClearAlarmRecord(BUuid uuid)
  {
    this.uuid = uuid;
  }
  
  /**
   * Returning the newer transaction collapses repeated clears for one UUID into one.
   */
  public ICoalesceable coalesce(ICoalesceable next)
  {
    return next;
  }
  
  public Object getCoalesceKey()
  {
    return uuid;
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
        session.setAutoCommit(false);
        // The lookup is by UUID; a null result means the record is already gone.
        BOrionAlarmRecord orionAlarmRecord = (BOrionAlarmRecord)session.read(BOrionAlarmRecord.ORION_TYPE, new PropertyValue(BOrionAlarmRecord.uuid, uuid));
        
        if (orionAlarmRecord != null)
        {
          // update alarm class statistics
          BOrionAlarmClass orionAlarmClass = orionAlarmRecord.resolveAlarmClass(session);
          // Each decrement mirrors an increment AppendAlarmRecord makes, chosen by the stored
          // record's current acknowledged, normal and open state. The time of last alarm is left
          // unchanged.
          orionAlarmClass.setTotalAlarmCount(orionAlarmClass.getTotalAlarmCount() - 1);

          if (!orionAlarmRecord.isAcknowledged())
          {
            orionAlarmClass.setUnackedAlarmCount(orionAlarmClass.getUnackedAlarmCount() - 1);
          }

          if (!orionAlarmRecord.isNormal())
          {
            orionAlarmClass.setInAlarmCount(orionAlarmClass.getInAlarmCount() - 1);
          }

          if (orionAlarmRecord.isOpen())
          {
            orionAlarmClass.setOpenAlarmCount(orionAlarmClass.getOpenAlarmCount() - 1);
          }
          
          // The class update and the delete share one transaction, so a failed delete also undoes
          // the counter changes.
          session.update(orionAlarmClass);
          
          // The row is deleted by its numeric id, taken from the record just read.
          session.delete(BOrionAlarmRecord.ORION_TYPE, Predicates.eq(BOrionAlarmRecord.id, BInteger.make(orionAlarmRecord.getId())));
        }
        
        session.commit();
      }
      catch(Exception e)
      {
        // A session exists only if getOrionSession succeeded; rollback and close are skipped
        // otherwise.
        if(session != null) session.rollback();
        BOrionAlarmDatabase.log.error("Unable to clear alarm " + uuid, e);
      }
      finally
      {
        if(session != null) session.close();
      }
    }
  }
  
  /**
   * The UUID to clear; it is also the coalesce key.
   */
  BUuid uuid;
}
