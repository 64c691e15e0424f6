package javax.baja.alarmOrion;

import com.tridium.orion.BOrionObject;
import com.tridium.orion.BRef;
import com.tridium.orion.OrionSession;
import com.tridium.orion.OrionType;

import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * One piece of an alarm's data: its name and its marshalled value. Rows are deleted with their
 * alarm record.
 */
public class BOrionAlarmFacetValue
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
     * @see #getFacetName
     * @see #setFacetName
     */
    public static final Property facetName = newProperty(8, BRef.make("alarmOrion:OrionAlarmFacetName"), null);
    /**
     * The value marshalled to text; longer values are not stored.
     *
     * @see #getValue
     * @see #setValue
     */
    public static final Property value = newProperty(0, "", BFacets.make("width", 255));
    //endregion Properties

    //region Type
    public Type getType()
    {
        return getTypeFromSpace(BOrionAlarmFacetValue.TYPE);
    }

    public static final Type TYPE = Sys.loadType(BOrionAlarmFacetValue.class);
    public static final OrionType ORION_TYPE = (OrionType) TYPE;
    //endregion Type

    //region Property accessors

    public BRef getAlarm()
    { return (BRef) get(alarm); }

    public void setAlarm(BRef v)
    { set(alarm, v, null); }

    public BRef getFacetName()
    { return (BRef) get(facetName); }

    public void setFacetName(BRef v)
    { set(facetName, v, null); }

    /**
     * Reads the name row through the reference, so it needs a session.
     */
    public BOrionAlarmFacetName resolveFacetName(OrionSession session)
    { return (BOrionAlarmFacetName) getFacetName().getTarget(session); }

    public String getValue()
    { return getString(value); }

    public void setValue(String v)
    { setString(value, v, null); }

    //endregion Property accessors

    //region Static methods

    /**
     * Make a facet value of an alarm record; the caller inserts it.
     *
     * @param name    The facet name, stored once in BOrionAlarmFacetName.
     * @param value   The marshalled value.
     * @param record  The inserted alarm record it belongs to.
     * @param session Database conversation.
     */
    public static BOrionAlarmFacetValue make(String name, String value, BOrionAlarmRecord record, OrionSession session)
    {
        // The caller must insert the returned object, and only after the record itself has been
        // inserted.
        BOrionAlarmFacetValue fv = new BOrionAlarmFacetValue();
        // The record has to be inserted first, so this reference names a stored row. The onDelete
        // facet of the alarm property removes this row together with its record.
        fv.setAlarm(BRef.make(record));
        // The name row is found or inserted now, in the same session, so it exists before this
        // value is inserted. Many values share one name row.
        fv.setFacetName(BRef.make(BOrionAlarmFacetName.get(name, session)));
        // Text longer than the 255 width of the value column is not stored.
        fv.setValue(value);
        return fv;
    }
    //endregion Static methods
}
