package javax.baja.alarmOrion;

import com.tridium.alarmOrion.OrionObjectCache;
import com.tridium.orion.BOrionObject;
import com.tridium.orion.OrionCursor;
import com.tridium.orion.OrionSession;
import com.tridium.orion.OrionType;
import com.tridium.orion.sql.PropertyValue;

import javax.baja.naming.BOrd;
import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

//region BOrionAlarmSource

public class BOrionAlarmSource
        extends BOrionObject
{

    private static OrionObjectCache cache;


    //region Static fields
    public static final int OLD_SOURCE_LENGTH = 256;
    /**
     * The width comes from a system property and defaults to one less than OLD_SOURCE_LENGTH, i.e.
     * 255; it sets the width of the unique source column, so changing it affects the schema.
     */
    public static final int SOURCE_LENGTH = Integer.getInteger("niagara.alarmOrion.maxSourceLength", OLD_SOURCE_LENGTH -1);
    //endregion Static fields

    //region Properties
    /**
     * @see #getId
     * @see #setId
     */
    public static final Property id = newProperty(9, -1, ID_KEY);
    /**
     * @see #getSource
     * @see #setSource
     */
    public static final Property source = newProperty(
            8,
            BOrd.NULL,
            BFacets.make(
                    BFacets.make("unique", true),
                    BFacets.make("width", BOrionAlarmSource.SOURCE_LENGTH)
            )
    );
    //endregion Properties

    //region Static initializer
    static
    {
        // Holds up to 100 sources keyed by ord, sparing a query for sources seen recently.
        cache = new OrionObjectCache(100);
    }
    //endregion Static initializer

    //region Type
    public Type getType()
    {
        return getTypeFromSpace(BOrionAlarmSource.TYPE);
    }

    public static final Type TYPE = Sys.loadType(BOrionAlarmSource.class);
    public static final OrionType ORION_TYPE = (OrionType) TYPE;
    //endregion Type

    //region Property methods

////////////////////////////////////////////////////////////////
// Property: id
////////////////////////////////////////////////////////////////

    public int getId()
    { return getInt(id); }

    public void setId(int v)
    { setInt(id, v, null); }

////////////////////////////////////////////////////////////////
// Property: source
////////////////////////////////////////////////////////////////

    public BOrd getSource()
    { return (BOrd) get(source); }

    public void setSource(BOrd v)
    { set(source, v, null); }

    //endregion Property methods

    //region Static methods


    /**
     * Get an alarm source reference. Create one if the one
     * for <code>sourceOrd</code> does not exist already.
     *
     * @param sourceOrd The Ord of the alarm source
     * @param session   Database connection
     * @return An BOrionAlarmSource
     */
    public static BOrionAlarmSource get(BOrd sourceOrd, OrionSession session)
    {
        BOrionAlarmSource retval;

        // Check the cache first
        if(cache.contains(sourceOrd) == true)
        {
            retval = (BOrionAlarmSource)cache.get(sourceOrd);
        }
        else
        {
            // Try to find it in the RDBMS
            OrionCursor cursor = session.select(
                    ORION_TYPE,
                    new PropertyValue(source, sourceOrd)
            );

            if(cursor.next())
            {
                retval = (BOrionAlarmSource)cursor.get();
                cursor.close();
            }
            else
            {
                cursor.close();
                // Finally, create a new one.
                retval = new BOrionAlarmSource();
                retval.setSource(sourceOrd);
                // Inserting fires afterInsert, which already caches the object; the put below
                // repeats it harmlessly.
                session.insert(retval);

            }
            cache.put(sourceOrd, retval);
        }
        return retval;
    }

    //endregion Static methods

    //region IORM Callback methods

    public void afterDelete(OrionSession session)
    {
        // The cache entry is dropped on delete so a later get does not return a row that no longer
        // exists.
        cache.remove(this.getSource());
    }

    public void afterInsert(OrionSession session)
    {
        cache.put(this.getSource(), this);
    }

    public void afterUpdate(OrionSession session)
    {
        cache.update(this.getSource(), this);
    }
    //endregion IORM method
}

//endregion BOrionAlarmSource
