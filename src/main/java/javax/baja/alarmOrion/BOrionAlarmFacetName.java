package javax.baja.alarmOrion;

import com.tridium.alarmOrion.OrionObjectCache;
import com.tridium.orion.BOrionObject;
import com.tridium.orion.OrionCursor;
import com.tridium.orion.OrionSession;
import com.tridium.orion.OrionType;
import com.tridium.orion.sql.PropertyValue;

import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The name of a piece of alarm data, stored once and referenced by each of its values.
 */
public class BOrionAlarmFacetName
        extends BOrionObject
{
    //region Properties
    /**
     * The identity key, set on insert.
     */
    public static final Property id = newProperty(9, -1, ID_KEY);
    /**
     * @see #getFacetName
     * @see #setFacetName
     */
    public static final Property facetName = newProperty(8, "", BFacets.make("unique", true));
    //endregion Properties

    //region Type
    public Type getType()
    {
        // The type comes from the Orion type space rather than straight from TYPE.
        return getTypeFromSpace(BOrionAlarmFacetName.TYPE);
    }

    public static final Type TYPE = Sys.loadType(BOrionAlarmFacetName.class);
    public static final OrionType ORION_TYPE = (OrionType) TYPE;
    //endregion Type

    private static OrionObjectCache cache = new OrionObjectCache(100);

    //region Property accessors

    public String getFacetName()
    { return getString(facetName); }

    public void setFacetName(String v)
    { setString(facetName, v, null); }

    //endregion Property accessors

    //region Static methods

    /**
     * Get the row of a facet name, inserting one when it does not exist yet.
     *
     * @param name    The facet name.
     * @param session Database conversation.
     */
    public static BOrionAlarmFacetName get(String name, OrionSession session)
    {
        // Names already looked up or inserted are served from the cache without a select.
        if (cache.contains(name))
        {
            return (BOrionAlarmFacetName) cache.get(name);
        }

        BOrionAlarmFacetName retval;
        // facetName is unique, so at most one row can match.
        OrionCursor cursor = session.select(ORION_TYPE, new PropertyValue(facetName, BString.make(name)));
        if (cursor.next())
        {
            retval = (BOrionAlarmFacetName) cursor.get();
            cursor.close();
        }
        else
        {
            cursor.close();
            retval = new BOrionAlarmFacetName();
            retval.setFacetName(name);
            // A name gets one row, and every value with that name points at it.
            session.insert(retval);
        }
        // The cache holds at most 100 names and drops the least recently used. A dropped name is
        // simply selected again on its next use.
        cache.put(name, retval);
        return retval;
    }
    //endregion Static methods

    //region IORM Callback methods

    public void afterDelete(OrionSession session)
    {
        // Without this, get() could hand out a row that no longer exists.
        cache.remove(getFacetName());
    }

    public void afterInsert(OrionSession session)
    {
        // A row inserted outside get() is cached as well.
        cache.put(getFacetName(), this);
    }

    public void afterUpdate(OrionSession session)
    {
        cache.update(getFacetName(), this);
    }
    //endregion IORM Callback methods
}
