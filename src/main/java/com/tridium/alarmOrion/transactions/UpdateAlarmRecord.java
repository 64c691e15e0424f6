/*
 * Applies a changed alarm record to the Orion alarm database as one transaction. Under the
 * database's exclusive-access mutex it loads the stored row by UUID, falling back to an append if
 * none exists. Otherwise it removes the old record's contribution from its alarm class counters
 * and copies the new scalar fields. It then diffs facets into insert, update and delete batches
 * and rewrites source-order rows if the source changed. Finally it adds the new record's
 * contribution to the possibly different class and commits. Any runtime failure rolls everything
 * back.
 */
package com.tridium.alarmOrion.transactions;

import com.tridium.orion.BRef;
import com.tridium.orion.OrionCursor;
import com.tridium.orion.OrionSession;
import com.tridium.orion.sql.BatchStatement;
import com.tridium.orion.sql.PropertyValue;

import java.io.IOException;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarmOrion.BOrionAlarmClass;
import javax.baja.alarmOrion.BOrionAlarmDatabase;
import javax.baja.alarmOrion.BOrionAlarmFacetName;
import javax.baja.alarmOrion.BOrionAlarmFacetValue;
import javax.baja.alarmOrion.BOrionAlarmRecord;
import javax.baja.alarmOrion.BOrionAlarmService;
import javax.baja.alarmOrion.BOrionAlarmSourceOrder;
import javax.baja.data.DataUtil;
import javax.baja.naming.BOrdList;
import javax.baja.query.util.Predicates;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.util.ICoalesceable;

public class UpdateAlarmRecord extends AlarmRecordTransaction  implements ICoalesceable
{
  public UpdateAlarmRecord(BAlarmRecord updatedAlarmRecord)
  {
    alarmRecord = updatedAlarmRecord;
  }

  /**
   * Keeps the transaction passed in, so a pending update for the same UUID is replaced by the
   * argument.
   */
  public ICoalesceable coalesce(ICoalesceable coalesceable)
  {
    return coalesceable;
  }

  public Object getCoalesceKey()
  {
    return alarmRecord.getUuid();
  }

  public void doRun()
  {
    BOrionAlarmService service = (BOrionAlarmService)Sys.getService(BOrionAlarmService.TYPE);

    BOrionAlarmDatabase db = (BOrionAlarmDatabase)service.getAlarmDb();

    synchronized(db.exclusiveAccessMutex)
    {
      OrionSession os = null;

      try
      {
        os = db.getOrionSession(null);
        // With auto-commit off, the class counters, record fields and facet and source rows commit
        // or roll back together.
        os.setAutoCommit(false);

        BOrionAlarmRecord or = db.getOrionRecord(alarmRecord.getUuid(), os);

        if(or == null)
        {
          // update without a previous append
          AppendAlarmRecord aar = new AppendAlarmRecord(alarmRecord);
          // The append runs as its own transaction object; this session has made no changes yet,
          // so the commit below only ends it. Java monitors are reentrant, so the nested run can
          // take the same mutex again on this thread.
          aar.run();
          os.commit();
          return;
        }

        BAlarmRecord oldRecord = or.getAlarmRecord(os);

        // first, remove current statistics
        BOrionAlarmClass recordClass = or.resolveAlarmClass(os);
        // Counters are decremented from the old state here and incremented from the new state at
        // the end, so unchanged flags net to zero. Example: an unacked, in-alarm, open record
        // updated to acked, normal and closed leaves total unchanged and lowers unacked, in-alarm
        // and open by one each.
        recordClass.setTotalAlarmCount(recordClass.getTotalAlarmCount()-1);
        if(!oldRecord.isAcknowledged())
          recordClass.setUnackedAlarmCount(recordClass.getUnackedAlarmCount()-1);
        if(!oldRecord.isNormal())
          recordClass.setInAlarmCount(recordClass.getInAlarmCount()-1);
        if(oldRecord.isOpen())
          recordClass.setOpenAlarmCount(recordClass.getOpenAlarmCount()-1);

        // now update alarm parameters.
        or.setTimestamp(alarmRecord.getTimestamp());
        or.setSourceState(alarmRecord.getSourceState());
        or.setAckState(alarmRecord.getAckState());
        or.setAckRequired(alarmRecord.getAckRequired());
        or.setPriority(alarmRecord.getPriority());
        or.setNormalTime(alarmRecord.getNormalTime());
        or.setAckTime(alarmRecord.getAckTime());
        or.setUserAccount(alarmRecord.getUser());
        or.setAlarmTransition(alarmRecord.getAlarmTransition());
        or.setLastUpdate(alarmRecord.getLastUpdate());

        if(!alarmRecord.getAlarmClass().equals(oldRecord.getAlarmClass()))
        {
          // The old class is saved with its decremented counts before recordClass is switched to
          // the new class, which then takes the increments below.
          os.update(recordClass); // updated old one above
          recordClass = BOrionAlarmClass.get(alarmRecord.getAlarmClass(), os);
          or.setAlarmClass(BRef.make(recordClass));
        }

        if(!alarmRecord.getAlarmData().equivalent(oldRecord.getAlarmData()))
        {

          // seems that the ToNormal process can update the alarm data
          //  without regard to what is already in the table. So, a
          //  new value cannot be assumed to be an insert

          String[] alarmFacets = alarmRecord.getAlarmData().list();
          String value = null;


          BatchStatement insertBatch = os.batchInsert(BOrionAlarmFacetValue.ORION_TYPE);
          BatchStatement updateBatch = os.batchUpdate(BOrionAlarmFacetValue.ORION_TYPE);

          BFacets oldFacets = oldRecord.getAlarmData();
          for(int i=0; i<alarmFacets.length; i++)
          {
            BObject oldFacet = oldFacets.get(alarmFacets[i]);
            if(oldFacet == null)
            {
              BObject facet = alarmRecord.getAlarmData().get(alarmFacets[i]);

              try
              {
                try
                {
                  value = DataUtil.marshal(facet);
                }
                catch(IOException ioe)
                {
                  throw new BajaRuntimeException("Facet "+alarmFacets[i]+" can not be marshalled.", ioe);
                }
                // The marshalled text must fit the width facet of the value column, and a missing
                // width reads as 0. An unmarshallable or oversized facet throws into the catch
                // below, which skips only that facet.
                if(value.length() > BOrionAlarmFacetValue.value.getFacets().geti("width", 0))
                  throw new BajaRuntimeException("Facet "+alarmFacets[i]+" too big, "+value.length()+">"+BOrionAlarmFacetValue.value.getFacets().geti("width", 0));

                // Failures for this facet are logged as a warning only while trace is on;
                // otherwise the facet is dropped silently and the update continues.
                insertBatch.add(BOrionAlarmFacetValue.make(alarmFacets[i], value, or, os));
              }
              catch(Exception e)
              {
                // a facet that can't be saved is skipped, not fatal
                if(BOrionAlarmService.logger.isTraceOn())
                  BOrionAlarmService.logger.warning("Unable to save alarm facet", e);
              }
            }
            else
            {
              // Only facets present in both records with differing values touch the stored row;
              // equal ones need no write.
              if((alarmRecord.getAlarmData().get(alarmFacets[i]) != null) && !oldFacet.equivalent(alarmRecord.getAlarmData().get(alarmFacets[i])))
              {
                OrionCursor c = null;
                try
                {
                  // The stored row is found by the pair of alarm reference and facet-name
                  // reference.
                  c = os.select(BOrionAlarmFacetValue.ORION_TYPE, new PropertyValue[]{new PropertyValue(BOrionAlarmFacetValue.alarm,
                                                                                              BRef.make(or)),
                                                                              new PropertyValue(BOrionAlarmFacetValue.facetName, BRef.make(BOrionAlarmFacetName.get(alarmFacets[i], os)))});

                    // should only be one.
                  if(c.next())
                  {
                    BObject facet = alarmRecord.getAlarmData().get(alarmFacets[i]);

                    try
                    {
                      try
                      {
                        value = DataUtil.marshal(facet);
                      }
                      catch(IOException ioe)
                      {
                        throw new BajaRuntimeException("Facet "+alarmFacets[i]+" can not be marshalled.", ioe);
                      }
                      if(value.length() > BOrionAlarmFacetValue.value.getFacets().geti("width", 0))
                        throw new BajaRuntimeException("Facet "+alarmFacets[i]+" too big, "+value.length()+">"+BOrionAlarmFacetValue.value.getFacets().geti("width", 0));

                      BOrionAlarmFacetValue targetFacet = (BOrionAlarmFacetValue)c.get();
                      targetFacet.setValue(value);
                      updateBatch.add(targetFacet);


                      // A second row for the same facet is raised as an error and handled like any
                      // other facet failure.
                      if(c.next())
                        throw new BajaRuntimeException("Multiple values defined found for facet "+alarmFacets[i]+", should only be one.");

                    }
                    catch(Exception e)
                    {
                      // a facet that can't be saved is skipped, not fatal
                      if(BOrionAlarmService.logger.isTraceOn())
                        BOrionAlarmService.logger.warning("Unable to save alarm facet", e);
                    }

                  }
                  else
                  {
                    // If the old record lists this facet but no row is stored for it, the value is
                    // inserted instead.
                    BObject facet = alarmRecord.getAlarmData().get(alarmFacets[i]);

                    try
                    {
                      try
                      {
                        value = DataUtil.marshal(facet);
                      }
                      catch(IOException ioe)
                      {
                        throw new BajaRuntimeException("Facet "+alarmFacets[i]+" can not be marshalled.", ioe);
                      }
                      if(value.length() > BOrionAlarmFacetValue.value.getFacets().geti("width", 0))
                        throw new BajaRuntimeException("Facet "+alarmFacets[i]+" too big, "+value.length()+">"+BOrionAlarmFacetValue.value.getFacets().geti("width", 0));

                      insertBatch.add(BOrionAlarmFacetValue.make(alarmFacets[i], value, or, os));
                    }
                    catch(Exception e)
                    {
                      // a facet that can't be saved is skipped, not fatal
                      if(BOrionAlarmService.logger.isTraceOn())
                        BOrionAlarmService.logger.warning("Unable to save alarm facet", e);
                    }
                  }
                }
                finally
                {
                  c.close();
                }
              }
            }
            // Removing each visited name leaves oldFacets holding only names missing from the new
            // data, and those become the deletions.
            oldFacets = BFacets.makeRemove(oldFacets, alarmFacets[i]);
          }
          // The delete set cannot overlap these batches, because every name visited in the loop
          // was removed from it.
          insertBatch.execute();
          updateBatch.execute();

          BatchStatement removeBatch = os.batchDelete(BOrionAlarmFacetValue.ORION_TYPE);
          String[] removeFacets = oldFacets.list();

          for(int i=0; i<removeFacets.length; i++)
          {
            OrionCursor c = null;

            try
            {
              c = os.select(BOrionAlarmFacetValue.ORION_TYPE, new PropertyValue[]{new PropertyValue(BOrionAlarmFacetValue.alarm,
                                                                                                             BRef.make(or)),
                                                                                             new PropertyValue(BOrionAlarmFacetValue.facetName, BRef.make(BOrionAlarmFacetName.get(removeFacets[i], os)))});

              // Every row matching a dropped facet name is deleted, duplicates included.
              if(c.next())
              {
                do
                {
                  BOrionAlarmFacetValue facetValue = (BOrionAlarmFacetValue)c.get();
                  removeBatch.add(facetValue);
                } while (c.next());
              }
            }
            finally
            {
              if(c != null)
                c.close();
            }
          }
          removeBatch.execute();
        }


        if(!oldRecord.getSource().equivalent(alarmRecord.getSource()))
        {
          // Source-order rows are replaced wholesale: all rows for this alarm are deleted, then
          // one row is inserted per ORD with its list index, so a two-ORD source yields indexes 0
          // and 1.
          os.delete(BOrionAlarmSourceOrder.ORION_TYPE, Predicates.eq(BOrionAlarmSourceOrder.alarm, BRef.make(or)));

          BatchStatement sourceOrderBatch = os.batchInsert(BOrionAlarmSourceOrder.ORION_TYPE);
          BOrdList sourceList = alarmRecord.getSource();
          for(int i=0; i<sourceList.size(); i++)
            sourceOrderBatch.add(BOrionAlarmSourceOrder.make(sourceList.get(i), i, or, os));
          sourceOrderBatch.execute();
        }

        // The record row is written after its facet and source rows and before the class counters
        // are restored.
        os.update(or);


        // add current statistics back to or take from newly changed alarm class
        recordClass.setTotalAlarmCount(recordClass.getTotalAlarmCount()+1);
        if(!alarmRecord.isAcknowledged())
          recordClass.setUnackedAlarmCount(recordClass.getUnackedAlarmCount()+1);
        if(!alarmRecord.isNormal())
          recordClass.setInAlarmCount(recordClass.getInAlarmCount()+1);
        if(alarmRecord.isOpen())
          recordClass.setOpenAlarmCount(recordClass.getOpenAlarmCount()+1);

        // finally, update class
        os.update(recordClass);

        os.commit();
      }
      catch(RuntimeException e)
      {
        // Only runtime exceptions are caught. The rollback discards all counter, record, facet and
        // source changes this session has made.
        if(os != null)
          os.rollback();

        BOrionAlarmDatabase.log.error("Unable to update record "+alarmRecord.getUuid(), e);
      }
      finally
      {
        if(os != null)
          os.close();
      }
    }
  }

  /**
   * Holds the desired state. Its UUID picks the stored row and serves as the coalescing key.
   */
  protected BAlarmRecord alarmRecord;
}
