/*
 * Returns the alarms of one source to normal. It queries every record for that source whose state
 * is not normal and rewrites the non-alert ones as normal, routing each through the alarm service.
 * If none was rewritten, it routes a fresh normal record instead. It then notifies the source's
 * alarm extension. Transactions are keyed by the record's UUID for coalescing.
 */
package com.tridium.alarmOrion.transactions;

import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.alarm.BSourceState;
import javax.baja.alarm.ext.BAlarmSourceExt;
import javax.baja.collection.BICollection;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.SlotPath;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.util.ICoalesceable;

public class ToNormal extends AlarmRecordTransaction implements ICoalesceable
{
  public ToNormal(BAlarmRecord updatedNormalRecord)
  {
    normalRecord = updatedNormalRecord;
  }

  /**
   * Returns the transaction passed in, so when two share a key the argument replaces this one.
   */
  public ICoalesceable coalesce(ICoalesceable coalesceable)
  {
    return coalesceable;
  }

  public Object getCoalesceKey()
  {
    return normalRecord.getUuid();
  }

  public void doRun()
  {
    BAlarmService service = (BAlarmService)Sys.getService(BAlarmService.TYPE);

    BAlarmRecord rec = null;


    // The source ORD list is encoded and slot-path escaped so it can sit inside the quoted BQL
    // literal.
    StringBuffer ordBuf = new StringBuffer();
    ordBuf.append("alarm:|bql:select * where ");
    ordBuf.append("source = OrdList '");
    ordBuf.append(SlotPath.escape(normalRecord.getSource().encodeToString()));
    ordBuf.append("' and sourceState != alarm:SourceState.normal");

    BOrd query = BOrd.make(ordBuf.toString());

    BICollection collection = (BICollection)query.resolve(service).get();

    Cursor c = collection.cursor();
    if(c.next())
    {
      do
      {
        // alerts are left as they are
        BAlarmRecord copy = (BAlarmRecord)((BValue)c.get()).newCopy(true);
        if(copy.getSourceState() != BSourceState.alert)
        {
          copy.setSource(normalRecord.getSource());
          copy.setAlarmClass(normalRecord.getAlarmClass());
          copy.setNormalTime(Clock.time());
          copy.setSourceState(BSourceState.normal);
          // Acknowledgement stays required if either record needed it, and the facets of both are
          // merged.
          copy.setAckRequired(copy.getAckRequired() || normalRecord.getAckRequired());
          copy.setAlarmData(BFacets.make(copy.getAlarmData(), normalRecord.getAlarmData()));

            // let the user change it back to an alert if they so desire
          if(normalRecord.getAckRequired())
            copy.setAckState(BAckState.unacked);

          service.routeAlarm(copy);
          // rec ends as the last record routed, and that is the record fireToNormal receives.
          rec = copy;
        }
      } while(c.next());
    }

    // No non-alert record was rewritten, so a new normal record is built from the incoming one and
    // routed.
    if(rec == null)
    {
      rec = new BAlarmRecord();
      if(normalRecord.getAckRequired())
        rec.setAckState(BAckState.unacked);
      rec.setSource(normalRecord.getSource());
      rec.setAlarmClass(normalRecord.getAlarmClass());
      rec.setNormalTime(Clock.time());

      // let the user change it back to an alert if they so desire
      rec.setSourceState(BSourceState.normal);
      rec.setAckRequired(normalRecord.getAckRequired());
      rec.setAlarmData(normalRecord.getAlarmData());

      service.routeAlarm(rec);
    }
    try
    {
      BOrdList source = normalRecord.getSource();
      // Only the first ORD of the source list is resolved; a source that cannot be resolved is
      // skipped silently.
      BOrd sourceOrd = source.get(0);
      BObject sourceObj = sourceOrd.resolve().get();
      if(sourceObj instanceof BAlarmSourceExt)
      {
        ((BAlarmSourceExt)sourceObj).fireToNormal(rec);
      }
    }
    catch(UnresolvedException ignore)
    {
    }
  }
  protected BAlarmRecord normalRecord;

}
