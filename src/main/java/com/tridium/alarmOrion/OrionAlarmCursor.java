/*
 * Walks a cursor of stored alarm rows and builds a BAlarmRecord for the current row on each get.
 * Source ords and facets come from one of two places: per-record session lookups, or optional
 * source and facet cursors walked in step with the record cursor. The constructor advances each
 * side cursor once, so it already sits on its first row. get then consumes the side rows whose
 * alarm ref matches the current record, which only works if the side rows are ordered like the
 * records. The source and facets fields cache one record's values and are cleared by every advance
 * and by close.
 */
package com.tridium.alarmOrion;

import com.tridium.orion.BRef;
import com.tridium.orion.OrionCursor;
import com.tridium.orion.OrionSession;

import java.io.IOException;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarmOrion.BOrionAlarmFacetValue;
import javax.baja.alarmOrion.BOrionAlarmRecord;
import javax.baja.alarmOrion.BOrionAlarmSourceOrder;
import javax.baja.data.BIDataValue;
import javax.baja.data.DataUtil;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.util.Array;

/**
 * OrionAlarmCursor is used simply to convert OrionAlarmRecords
 * into BAlarmRecords.
 *
 */
public class OrionAlarmCursor
  implements Cursor
{

  /////////////////////////////////////////////////////////////////
  // Constructor
  /////////////////////////////////////////////////////////////////

  public OrionAlarmCursor(OrionCursor recordCursor, OrionSession session)
  {
    this(recordCursor, null, null, session, true);
  }

  public OrionAlarmCursor(OrionCursor recordCursor,
      OrionCursor facetCursor,
      OrionCursor sourceCursor,
      OrionSession session)
  {
    this(recordCursor, facetCursor, sourceCursor, session, true);
  }

  public OrionAlarmCursor(
          OrionCursor recordCursor,
          OrionCursor facetCursor,
          OrionCursor sourceCursor,
          OrionSession session,
          boolean autoClose)
  {
    this.facets       = null;
    this.source       = null;
    this.recordCursor = recordCursor;
    this.session      = session;
    this.autoClose    = autoClose;
    this.facetCursor  = facetCursor;
    // next() is called here to put the side cursor on its first row. An empty cursor is dropped to
    // null, so get falls back to per-record lookups from the start.
    if (this.facetCursor != null && this.facetCursor.next() == false)
      this.facetCursor = null;
    this.sourceCursor = sourceCursor;
    if (this.sourceCursor != null && this.sourceCursor.next() == false)
      this.sourceCursor = null;
  }


  /////////////////////////////////////////////////////////////////
  // Cursor
  /////////////////////////////////////////////////////////////////

  public BObject get()
  {
    // Lookup the OrionAlarmRecord
    //
    BOrionAlarmRecord oar = getOrionAlarmRecord();

    // Now use the OrionAlarmRecord to populate the source,
    // facets and BAlarmRecord properties
    //
    BAlarmRecord altRecord = new BAlarmRecord();
    altRecord.setTimestamp(    oar.getTimestamp()                    );
    altRecord.setUuid(         oar.getUuid()                         );
    altRecord.setSourceState(  oar.getSourceState()                  );
    altRecord.setAckState(     oar.getAckState()                     );
    altRecord.setAckRequired(  oar.getAckRequired()                  );
    altRecord.setAlarmClass(   oar.getAlarmClass(session)      );
    altRecord.setPriority(     oar.getPriority()                     );
    altRecord.setNormalTime(   oar.getNormalTime()                   );
    altRecord.setAckTime(      oar.getAckTime()                      );
    altRecord.setUser(         oar.getUserAccount()                     );
    altRecord.setAlarmTransition( oar.getAlarmTransition()           );
    altRecord.setLastUpdate(   oar.getLastUpdate()                   );

    // populate the source of this record.  For this we need to make
    // sure that if populating from a cursor, that we get all source
    // elements.
    if (source == null)
    {
      // source is cached per record. A second get on the same record reuses it rather than reading
      // the side cursor again, which by then sits on the next record's rows.
      if (this.sourceCursor != null)
      {
        // Consume the source rows that belong to this alarm.
        source = BOrdList.make(new BOrd[0]);
        // The loop stops at the first row belonging to another alarm and leaves the cursor there
        // for the following record. If the current row already belongs to a different alarm, no
        // ords are added and the size check below throws.
        while (((BOrionAlarmSourceOrder) this.sourceCursor.get()).getAlarm().equals(BRef.make(oar)))
        {
          BOrionAlarmSourceOrder sourceOrder = (BOrionAlarmSourceOrder) this.sourceCursor.get();
          source = BOrdList.add(source, sourceOrder.resolveAlarmSource(session).getSource());
          // Once the side rows run out the cursor becomes null, so every later record takes its
          // source from oar.getSource instead.
          if (this.sourceCursor.next() == false)
          {
            this.sourceCursor = null;
            break;
          }
        }
      }
      else
      {
          source = oar.getSource(session);
      }
    }
    // Both the cursor path and the lookup path end here, so a record with no source ords is never
    // returned.
    if (source.size() == 0)
      throw new RuntimeException("Alarm record has no source " + altRecord.getUuid());

    altRecord.setSource( (BOrdList)source.newCopy() );

    if (facets == null)
    {
      // populate the facets of this record.  For this we need to make
      // sure that if populating from a cursor, that we get all facet
      // elements.
      if (this.facetCursor != null)
      {
        // Consume the facet rows that belong to this alarm.
        Array aryNames  = new Array(String.class);
        Array aryFacets = new Array(BIDataValue.class);
        while (((BOrionAlarmFacetValue) facetCursor.get()).getAlarm().equals(BRef.make(oar)))
        {
          // A row whose value fails to unmarshal is left out, with its stack trace printed. The
          // cursor still moves past it, so the later rows of the same alarm are still read.
          try {
            BOrionAlarmFacetValue fv = (BOrionAlarmFacetValue) this.facetCursor.get();
            String name  = fv.resolveFacetName(session).getFacetName();
            BIDataValue value = (BIDataValue) DataUtil.unmarshal(fv.getValue());
            aryNames.add(name);
            aryFacets.add(value);
          }
          catch (IOException ioe) { ioe.printStackTrace(); }

          if (!facetCursor.next()) { this.facetCursor = null; break; }
        }

        // A name is only added together with its value, so the two trimmed arrays line up index by
        // index.
        facets = BFacets.make((String[])aryNames.trim(), (BIDataValue[])aryFacets.trim());
      }
      else
      {
        facets = oar.getAlarmData(session);
      }
    }
    altRecord.setAlarmData( facets );


    return altRecord;
  }

  public BOrionAlarmRecord getOrionAlarmRecord()
  {
    return (BOrionAlarmRecord)recordCursor.get();
  }

  public Context getContext()
  {
    return recordCursor.getContext();
  }

  public boolean next()
  {
    // Clearing the per-record cache makes the next get rebuild source and facets for the new row.
    // It also lets the side-cursor loops run again.
    facets = null;
    source = null;

    try
    {
      if (recordCursor.next()) {
        return true;
      }
      else {
        // Reaching the end closes everything, including the session when autoClose is set. A
        // caller therefore does not need to close after a false result.
        close();
        return false;
      }
    }
    catch (RuntimeException e)
    {
      // The error is printed and rethrown unchanged, and no close happens on this path.
      e.printStackTrace();
      throw e;
    }
  }

  public boolean next(Class c)
  {
    facets = null;
    source = null;

    if (recordCursor.next(c))
      return true;
    else {
      close();
      return false;
    }
  }

  public boolean nextComponent()
  {
    facets = null;
    source = null;

    if (recordCursor.nextComponent())
      return true;
    else {
      close();
      return false;
    }
  }

  public void close()
  {
    facets = null;
    source = null;

    recordCursor.close();
    if (facetCursor != null) facetCursor.close();
    if (sourceCursor != null) sourceCursor.close();
    // The two shorter constructors always pass true, so cursors made through them close their
    // session at the end. A session that is already closed is left alone.
    if (autoClose) {
      if (session.isOpen())
        session.close();
    }
  }

  /////////////////////////////////////////////////////////////////
  // Attributes
  /////////////////////////////////////////////////////////////////

  private BOrdList source = null;
  private BFacets facets = null;
  private OrionCursor recordCursor = null;
  private OrionCursor facetCursor = null;
  private OrionCursor sourceCursor = null;
  /**
   * Used by get to resolve the alarm class, the source ords and the facet names.
   */
  private OrionSession session;
  private boolean autoClose;
}
