package javax.baja.alarmOrion;

import com.tridium.orion.BOrionObject;
import com.tridium.orion.BRef;
import com.tridium.orion.OrionSession;
import com.tridium.orion.OrionType;

import javax.baja.naming.BOrd;
import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Links an alarm record to one of its sources at its position in the record's source list. Rows
 * are deleted with their alarm record.
 */
public class BOrionAlarmSourceOrder
        extends BOrionObject
{
    //region Properties
    /**
     * The identity key, set on insert.
     */
    public static final Property id = newProperty(9, -1, ID_KEY);
    /**
     * @see #getAlarm
     * @see #setAlarm
     */
    public static final Property alarm = newProperty(8, BRef.make("alarmOrion:OrionAlarmRecord"),
                                                     BFacets.make("onDelete", 1));
    /**
     * @see #getAlarmSource
     * @see #setAlarmSource
     */
    public static final Property alarmSource = newProperty(8, BRef.make("alarmOrion:OrionAlarmSource"), null);
    /**
     * @see #setSourceOrder
     */
    public static final Property sourceOrder = newProperty(8, 0, null);
    //endregion Properties

    //region Type
    public Type getType()
    {
        return getTypeFromSpace(BOrionAlarmSourceOrder.TYPE);
    }

    public static final Type TYPE = Sys.loadType(BOrionAlarmSourceOrder.class);
    public static final OrionType ORION_TYPE = (OrionType) TYPE;
    //endregion Type

    //region Property accessors

    public BRef getAlarm()
    { return (BRef) get(alarm); }

    public void setAlarm(BRef v)
    { set(alarm, v, null); }

    /**
     * @return The alarm record, or null when it no longer exists.
     */
    public BOrionAlarmRecord resolveAlarm(OrionSession session)
    { return (BOrionAlarmRecord) getAlarm().getTarget(session); }

    public BRef getAlarmSource()
    { return (BRef) get(alarmSource); }

    public void setAlarmSource(BRef v)
    { set(alarmSource, v, null); }

    /**
     * Reads the source row through the reference, so it needs a session.
     */
    public BOrionAlarmSource resolveAlarmSource(OrionSession session)
    { return (BOrionAlarmSource) getAlarmSource().getTarget(session); }

    /**
     * This is the position of the source in the record's source list. The default is 0.
     */
    public void setSourceOrder(int v)
    { setInt(sourceOrder, v, null); }

    //endregion Property accessors

    //region Static methods

    /**
     * Make the link of a record to its source at a position; the caller inserts it.
     *
     * @param source  The source ord, stored once in BOrionAlarmSource.
     * @param index   The position of the ord in the record's source list.
     * @param record  The inserted alarm record.
     * @param session Database conversation.
     */
    public static BOrionAlarmSourceOrder make(BOrd source, int index, BOrionAlarmRecord record, OrionSession session)
    {
        // The caller inserts the returned link, after the record has been inserted.
        BOrionAlarmSourceOrder so = new BOrionAlarmSourceOrder();
        // The record must already be stored for this reference to name a row. The onDelete facet
        // removes this link when the record is deleted.
        so.setAlarm(BRef.make(record));
        // The source row is found or created in this session, so many records can share one source
        // row.
        so.setAlarmSource(BRef.make(BOrionAlarmSource.get(source, session)));
        // A record gets one link per source, so two sources give two rows, each with its own
        // position.
        so.setSourceOrder(index);
        return so;
    }
    //endregion Static methods
}
