/*
 * Maps an alarm record onto a persistent ORM object and back. `make` copies a `BAlarmRecord`'s
 * scalar fields and links the alarm class through a `BRef`. `getAlarmRecord` rebuilds a
 * `BAlarmRecord` by running separate session queries for the class name, the ordered source ords
 * and the facet data. `changed` keeps the indexed `datestamp` and `uuidHash` columns in step with
 * `timestamp` and `uuid`. `beforeInsert` and `beforeUpdate` recompute the stored `isOpen` flag and
 * `uuidHash` before each write, so callers only need to set the primary fields.
 */
package javax.baja.alarmOrion;

import com.tridium.orion.BOrionObject;
import com.tridium.orion.BRef;
import com.tridium.orion.OrionCursor;
import com.tridium.orion.OrionSession;
import com.tridium.orion.OrionType;
import com.tridium.orion.sql.BSqlExtent;
import com.tridium.orion.sql.BSqlField;
import com.tridium.orion.sql.BSqlJoin;
import com.tridium.orion.sql.BSqlQuery;
import com.tridium.orion.sql.PropertyValue;

import java.io.IOException;

import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BSourceState;
import javax.baja.data.BIDataValue;
import javax.baja.data.DataUtil;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.query.BOrdering;
import javax.baja.query.util.Columns;
import javax.baja.query.util.Exprs;
import javax.baja.query.util.Predicates;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BDate;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BString;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Array;
import javax.baja.util.BUuid;

/**
 * BOrionAlarmRecord is the ORM version of a BAlarmRecord.
 *
 * @see javax.baja.alarm.BAlarmRecord
 */
public class BOrionAlarmRecord
        extends BOrionObject
{
    //region Properties
    /**
     * @see #getId
     * @see #setId
     */
    public static final Property id = newProperty(9, -1, BFacets.make(ID_KEY,
                                                                      BFacets.make("descending", true)));
    /**
     * @see #getTimestamp
     * @see #setTimestamp
     */
    public static final Property timestamp = newProperty(8, BAbsTime.NULL, null);
    /**
     * @see #getDatestamp
     * @see #setDatestamp
     */
    public static final Property datestamp = newProperty(8, BDate.NULL, BFacets.make("indexed",
                                                                                     true));
    /**
     * @see #getUuidHash
     * @see #setUuidHash
     */
    public static final Property uuidHash = newProperty(0, 0, BFacets.make("indexed", true));
    /**
     * @see #getUuid
     * @see #setUuid
     */
    public static final Property uuid = newProperty(0, BUuid.make(), BFacets.NULL);
    /**
     * @see #getIsOpen
     * @see #setIsOpen
     */
    public static final Property isOpen = newProperty(0, false, null);
    /**
     * @see #getSourceState
     * @see #setSourceState
     */
    public static final Property sourceState = newProperty(0, BSourceState.offnormal,
                                                           BFacets.make("indexed", true));
    /**
     * @see #getAckState
     * @see #setAckState
     */
    public static final Property ackState = newProperty(0, BAckState.unacked,
                                                        BFacets.make("indexed", true));
    /**
     * @see #getAckRequired
     * @see #setAckRequired
     */
    public static final Property ackRequired = newProperty(0, true, null);
    /**
     * @see #getAlarmClass
     * @see #setAlarmClass
     */
    public static final Property alarmClass = newProperty(8,
                                                          BRef.make("alarmOrion:OrionAlarmClass"),
                                                          BFacets.make(
                                                                  BFacets.make("onDelete", 1),
                                                                  BFacets.make("autoResolve", true)
                                                          ));
    /**
     * @see #getPriority
     * @see #setPriority
     */
    public static final Property priority = newProperty(8, 0, null);
    /**
     * @see #getNormalTime
     * @see #setNormalTime
     */
    public static final Property normalTime = newProperty(0, BAbsTime.NULL, null);
    /**
     * @see #getAckTime
     * @see #setAckTime
     */
    public static final Property ackTime = newProperty(0, BAbsTime.NULL, null);
    /**
     * @see #getUserAccount
     * @see #setUserAccount
     */
    public static final Property userAccount = newProperty(0, "Unknown User",
                                                           BFacets.make("width", 32));
    /**
     * @see #getAlarmTransition
     * @see #setAlarmTransition
     */
    public static final Property alarmTransition = newProperty(0, BSourceState.offnormal, null);
    /**
     * @see #getLastUpdate
     * @see #setLastUpdate
     */
    public static final Property lastUpdate = newProperty(0, BAbsTime.NULL, null);
    //endregion Properties

    //region Type
    public Type getType()
    {
        return getTypeFromSpace(BOrionAlarmRecord.TYPE);
    }

    public static final Type TYPE = Sys.loadType(BOrionAlarmRecord.class);
    /**
     * `session.read` and the `BSqlQuery` calls below take this `OrionType` view of `TYPE`; the
     * cast assumes the loaded type is an `OrionType`.
     */
    public static final OrionType ORION_TYPE = (OrionType) TYPE;


    //endregion Type

    //region Property accessors

////////////////////////////////////////////////////////////////
// Property: id
////////////////////////////////////////////////////////////////

    public int getId()
    {
        return getInt(id);
    }

    public void setId(int v)
    {
        setInt(id, v, null);
    }

////////////////////////////////////////////////////////////////
// Property: timestamp
////////////////////////////////////////////////////////////////

    public BAbsTime getTimestamp()
    {
        return (BAbsTime) get(timestamp);
    }

    /**
     * Setting the timestamp fires `changed`, which rewrites `datestamp` to the date part of the
     * new value.
     */
    public void setTimestamp(BAbsTime v)
    {
        set(timestamp, v, null);
    }

////////////////////////////////////////////////////////////////
// Property: datestamp
////////////////////////////////////////////////////////////////

    public BDate getDatestamp()
    {
        return (BDate) get(datestamp);
    }

    /**
     * `changed` derives this value from `timestamp`, so a date set directly here is replaced the
     * next time the timestamp changes.
     */
    public void setDatestamp(BDate v)
    {
        set(datestamp, v, null);
    }

////////////////////////////////////////////////////////////////
// Property: uuidHash
////////////////////////////////////////////////////////////////

    public int getUuidHash()
    {
        return getInt(uuidHash);
    }

    /**
     * `changed` (on a `uuid` change), `beforeInsert` and `beforeUpdate` each overwrite this with
     * `getUuid().hashCode()`, so a hand-set value does not survive a write.
     */
    public void setUuidHash(int v)
    {
        setInt(uuidHash, v, null);
    }

////////////////////////////////////////////////////////////////
// Property: uuid
////////////////////////////////////////////////////////////////

    public BUuid getUuid()
    {
        return (BUuid) get(uuid);
    }

    /**
     * Through `changed`, this also refreshes `uuidHash`.
     */
    public void setUuid(BUuid v)
    {
        set(uuid, v, null);
    }

////////////////////////////////////////////////////////////////
// Property: isOpen
////////////////////////////////////////////////////////////////

    public boolean getIsOpen()
    {
        return getBoolean(isOpen);
    }

    /**
     * This is the stored column; `beforeInsert` and `beforeUpdate` replace it with the result of
     * the computed `isOpen()` method.
     */
    public void setIsOpen(boolean v)
    {
        setBoolean(isOpen, v, null);
    }

////////////////////////////////////////////////////////////////
// Property: sourceState
////////////////////////////////////////////////////////////////

    public BSourceState getSourceState()
    {
        return (BSourceState) get(sourceState);
    }

    public void setSourceState(BSourceState v)
    {
        set(sourceState, v, null);
    }

////////////////////////////////////////////////////////////////
// Property: ackState
////////////////////////////////////////////////////////////////

    public BAckState getAckState()
    {
        return (BAckState) get(ackState);
    }

    public void setAckState(BAckState v)
    {
        set(ackState, v, null);
    }

////////////////////////////////////////////////////////////////
// Property: ackRequired
////////////////////////////////////////////////////////////////

    public boolean getAckRequired()
    {
        return getBoolean(ackRequired);
    }

    public void setAckRequired(boolean v)
    {
        setBoolean(ackRequired, v, null);
    }

////////////////////////////////////////////////////////////////
// Property: alarmClass
////////////////////////////////////////////////////////////////

    public BRef getAlarmClass()
    {
        return (BRef) get(alarmClass);
    }

    public void setAlarmClass(BRef v)
    {
        set(alarmClass, v, null);
    }

    /**
     * Follows the stored class reference through the session to its target row and casts it;
     * `getAlarmClass(OrionSession)` and `getAlarmRecord` depend on this.
     */
    public BOrionAlarmClass resolveAlarmClass(OrionSession session)
    {
        return (BOrionAlarmClass) getAlarmClass().getTarget(session);
    }
////////////////////////////////////////////////////////////////
// Property: priority
////////////////////////////////////////////////////////////////

    public int getPriority()
    {
        return getInt(priority);
    }

    public void setPriority(int v)
    {
        setInt(priority, v, null);
    }

////////////////////////////////////////////////////////////////
// Property: normalTime
////////////////////////////////////////////////////////////////

    public BAbsTime getNormalTime()
    {
        return (BAbsTime) get(normalTime);
    }

    public void setNormalTime(BAbsTime v)
    {
        set(normalTime, v, null);
    }

////////////////////////////////////////////////////////////////
// Property: ackTime
////////////////////////////////////////////////////////////////

    public BAbsTime getAckTime()
    {
        return (BAbsTime) get(ackTime);
    }

    public void setAckTime(BAbsTime v)
    {
        set(ackTime, v, null);
    }

////////////////////////////////////////////////////////////////
// Property: userAccount
////////////////////////////////////////////////////////////////

    public String getUserAccount()
    {
        return getString(userAccount);
    }

    public void setUserAccount(String v)
    {
        setString(userAccount, v, null);
    }

////////////////////////////////////////////////////////////////
// Property: alarmTransition
////////////////////////////////////////////////////////////////

    public BSourceState getAlarmTransition()
    {
        return (BSourceState) get(alarmTransition);
    }

    public void setAlarmTransition(BSourceState v)
    {
        set(alarmTransition, v, null);
    }

////////////////////////////////////////////////////////////////
// Property: lastUpdate
////////////////////////////////////////////////////////////////

    public BAbsTime getLastUpdate()
    {
        return (BAbsTime) get(lastUpdate);
    }

    public void setLastUpdate(BAbsTime v)
    {
        set(lastUpdate, v, null);
    }

    //endregion Property accessors

    //region Static methods

    /**
     * Convert a BAlarmRecord into a BOrionAlarmRecord.
     *
     * @param record  The record to convert.
     * @param session The conversation to use.
     * @return A persistent alarm record.
     */
    public static BOrionAlarmRecord make(
            BAlarmRecord record,
            OrionSession session)
    {
        // Looks up the persistent alarm class for the record's class name through the session, so
        // the new row can reference it.
        BOrionAlarmClass alarmClass = BOrionAlarmClass.get(record.getAlarmClass(), session);
        // The object is only built here, not inserted; `id` keeps its default of -1 until the
        // caller persists it.
        BOrionAlarmRecord oar = new BOrionAlarmRecord();
        // These setters also trigger `changed`: the timestamp sets `datestamp`, and the uuid on
        // the next line sets `uuidHash`.
        oar.setTimestamp(record.getTimestamp());
        oar.setUuid(record.getUuid());
        oar.setSourceState(record.getSourceState());
        oar.setAckState(record.getAckState());
        oar.setAckRequired(record.getAckRequired());
        oar.setPriority(record.getPriority());
        oar.setNormalTime(record.getNormalTime());
        oar.setAckTime(record.getAckTime());
        // The record's user name is stored in the `userAccount` column, whose width facet is 32.
        oar.setUserAccount(record.getUser());
        oar.setAlarmTransition(record.getAlarmTransition());
        oar.setLastUpdate(record.getLastUpdate());
        // Only scalar fields and the class reference are copied; source ords and alarm data are
        // not written by this method.
        oar.setAlarmClass(BRef.make(alarmClass));
        return oar;
    }

    /**
     * Retrieve an alarm record by UUID.
     *
     * @param uuid    The alarm record's UUID.
     * @param session RDBMS conversation.
     */
    public static BOrionAlarmRecord get(
            BUuid uuid,
            OrionSession session)
    {
        // Matches on the `uuid` column itself rather than on the indexed `uuidHash`.
        return (BOrionAlarmRecord) session.read(
                ORION_TYPE,
                new PropertyValue(BOrionAlarmRecord.uuid, uuid)
        );
    }
    //endregion Static methods

    //region Methods

    /**
     * Convert this persisted alarm record to a native Niagara alarm
     * record.
     *
     * @param session Database conversation
     * @return A new BAlarmRecord from this persisted record.
     */
    public BAlarmRecord getAlarmRecord(OrionSession session)
    {
        // Building the record issues at least three session lookups: the alarm class, the source
        // list and the facet data.
        BAlarmRecord ar = new BAlarmRecord();
        ar.setTimestamp(getTimestamp());
        ar.setUuid(getUuid());
        ar.setSourceState(getSourceState());
        ar.setAckState(getAckState());
        ar.setAckRequired(getAckRequired());
        // This is the string overload, which resolves the class reference and returns the class's
        // name rather than the `BRef`.
        ar.setAlarmClass(getAlarmClass(session));
        ar.setPriority(getPriority());
        ar.setNormalTime(getNormalTime());
        ar.setAckTime(getAckTime());
        ar.setUser(getUserAccount());
        ar.setAlarmTransition(getAlarmTransition());
        ar.setLastUpdate(getLastUpdate());
        // Sources come from the ordered join in `getSource`; a failure there raises a
        // `BajaRuntimeException`.
        ar.setSource(getSource(session));
        // Facet data comes from `getAlarmData`, which logs failures and falls back to
        // `BFacets.NULL` instead of throwing.
        ar.setAlarmData(getAlarmData(session));
        return ar;
    }

    /**
     * Get the alarm class of this alarm.
     *
     * @param session Conversation to use to resolve the alarm class reference.
     * @return The alarm class of the associated alarm class record for this.
     */
    public String getAlarmClass(OrionSession session)
    {
        return resolveAlarmClass(session).getAlarmClass();
    }

    /**
     * Get the alarm sources for this alarm.
     *
     * @param session Database conversation.
     * @return A BOrdList of the sources for this alarm.
     */
    public BOrdList getSource(OrionSession session)
    {
        BOrdList ords = null;
        // Two extents are needed because the query joins source-order rows to source rows on the
        // order row's `alarmSource` field matching the source's `id`.
        BSqlExtent alarmSourceExtent = new BSqlExtent(BOrionAlarmSource.ORION_TYPE);
        BSqlExtent alarmSourceOrderExtent = new BSqlExtent(BOrionAlarmSourceOrder.ORION_TYPE);
        BSqlQuery query = BSqlQuery.make(BOrionAlarmSourceOrder.ORION_TYPE);
        query.join(new BSqlJoin(
                new BSqlField(alarmSourceOrderExtent, BOrionAlarmSourceOrder.alarmSource),
                new BSqlField(alarmSourceExtent, BOrionAlarmSource.id)
        ));
        // Restricts the query to order rows whose `alarm` reference points at this record.
        query.where(
                Exprs.builder(
                        Predicates.eq(BOrionAlarmSourceOrder.alarm, BRef.make(this))
                )
        );
        // Ascending `sourceOrder` rebuilds the ords in their saved sequence; rows with orders 0, 1
        // and 2 give a list in that order.
        query.orderBy(
                BOrdering.make(
                        Columns.orderBy(
                                Exprs.field(BOrionAlarmSourceOrder.sourceOrder)
                        ).asc()
                )
        );


        OrionCursor cursor = session.select(query);
        try
        {
            // Starting from an empty list means an alarm with no source rows returns an empty
            // `BOrdList`, not null.
            ords = BOrdList.make(new BOrd[0]);
            while (cursor.next() == true)
            {
                BOrionAlarmSourceOrder sourceOrder = (BOrionAlarmSourceOrder) cursor.get();
                // Each order row resolves its source through the session with a separate lookup,
                // so N sources cost N further reads.
                BOrionAlarmSource source = sourceOrder.resolveAlarmSource(session);
                // `BOrdList.add` yields a new list with the ord appended, so the result must be
                // reassigned on each pass.
                ords = BOrdList.add(ords, source.getSource());
            }
        }
        catch (Exception e)
        {
            // Any failure, including one from resolving a source, is wrapped with this record's
            // UUID and rethrown, and the partial list is discarded.
            throw new BajaRuntimeException("Unable to load alarm source (" + getUuid() + ").", e);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return ords;
    }

    /**
     * Return the alarm data associated with this record in its
     * native BFacets form.
     *
     * @param session Database conversation.
     * @return An array of the alarm data, in BFacets form.
     */
    public BFacets getAlarmData(OrionSession session)
    {
        // Stays `BFacets.NULL` if the query or the final build fails, since the catch below only
        // logs.
        BFacets retval = BFacets.NULL;
        BIDataValue value;
        String fname;

        // Selects every facet-value row that references this alarm; there is no ordering, so the
        // facet order follows what the database returns.
        BSqlQuery query = BSqlQuery.make(BOrionAlarmFacetValue.ORION_TYPE);
        query.where(
                Exprs.builder(
                        Predicates.eq(BOrionAlarmFacetValue.alarm, BRef.make(this))
                )
        );

        OrionCursor cursor = session.select(query);

        try
        {
            Array names = new Array(String.class);
            Array values = new Array(BIDataValue.class);
            while (cursor.next() == true)
            {
                // An `IOException` while unmarshalling one row is printed and only that row is
                // skipped. Names and values are added together only after both succeed, so the two
                // arrays stay the same length for `BFacets.make`.
                try
                {
                    BOrionAlarmFacetValue afv = (BOrionAlarmFacetValue) cursor.get();
                    fname = afv.resolveFacetName(session).getFacetName();
                    value = (BIDataValue) DataUtil.unmarshal(afv.getValue());
                    names.add(fname);
                    values.add(value);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

            // `trim` gives arrays sized to the rows actually read; an alarm with no rows yields
            // facets built from two empty arrays.
            retval = BFacets.make((String[]) names.trim(), (BIDataValue[]) values.trim());
        }
        catch (Exception sqle)
        {
            // Errors other than `IOException`, such as a failed facet-name lookup, end the loop
            // here. The method then returns `BFacets.NULL`.
            BOrionAlarmDatabase.log.error("Unable to retrieve alarm facets from database.", sqle);
        }
        finally
        {
            // Closing in `finally` releases the cursor whether the loop completes or fails.
            cursor.close();
        }
        return retval;
    }

    /**
     * Lookup and return a specific piece of alarm data by its
     * facet name key.
     *
     * @param name The name of the piece of data.
     * @return The value of the piece of data.
     */
    public BIDataValue getAlarmData(
            String name,
            OrionSession session)
    {
        BSqlQuery query = BSqlQuery.make(BOrionAlarmFacetValue.ORION_TYPE);
        // Aliased extents name the two sides of the join, linking each value's `facetName`
        // reference to the name row's `id` so the name can be filtered as text.
        BSqlExtent facetNameExtent = new BSqlExtent(BOrionAlarmFacetName.ORION_TYPE).alias("facetName");
        BSqlExtent facetValueExtent = new BSqlExtent(BOrionAlarmFacetValue.ORION_TYPE).alias("facetValue");

        query.join(new BSqlJoin(
                new BSqlField(facetNameExtent, BOrionAlarmFacetName.id),
                new BSqlField(facetValueExtent, BOrionAlarmFacetValue.facetName)
        ));
        // Matches the requested facet name, and compares the value's `alarm` column with this
        // record's numeric id instead of a `BRef`.
        query.where(
                Exprs.builder(
                        Predicates.eq(BOrionAlarmFacetName.facetName, BString.make(name))
                ).and(
                        Predicates.eq(BOrionAlarmFacetValue.alarm, BInteger.make(this.getId()))
                )
        );

        OrionCursor cursor = session.select(query);
        // Only the first matching row is used; any further matches for the same name are ignored.
        if (cursor.next())
        {
            try
            {
                BOrionAlarmFacetValue afv = (BOrionAlarmFacetValue) cursor.get();
                return (BIDataValue) DataUtil.unmarshal(afv.getValue());
            }
            catch (IOException e)
            {
                // An unmarshal failure becomes an unchecked exception, and the `finally` block
                // still closes the cursor.
                throw new BajaRuntimeException("Unable to unmarshal data value");
            }
            finally
            {
                cursor.close();
            }
        }
        // When no row matches, the cursor is closed here and the method returns null, so callers
        // must handle a missing name.
        cursor.close();
        return null;
    }

    // -- Alarm Type Methods

    public boolean isAlarm()
    {
        // True only when the source is not normal and the alarm is not acked; offnormal with
        // ackPending gives true, while normal with unacked gives false.
        return ((getSourceState() != BSourceState.normal) && (getAckState() != BAckState.acked));
    }

    public boolean isAcknowledged()
    {
        return (getAckState() == BAckState.acked);
    }

    public boolean isAckPending()
    {
        return (getAckState() == BAckState.ackPending);
    }

    public boolean isNormal()
    {
        return (getSourceState() == BSourceState.normal);
    }

    public boolean isOpen()
    {
        // Open in three cases: alert and not acked; not acked while an ack is required; or any
        // source state other than normal or alert, whatever the ack state. For example, normal
        // with unacked and ackRequired true is open, while normal with acked is closed.
        if (((getSourceState() == BSourceState.alert) &&
                (getAckState() != BAckState.acked)) ||
                ((getAckState() != BAckState.acked) &&
                        (getAckRequired() == true)) ||
                (getSourceState() != BSourceState.normal && getSourceState() != BSourceState.alert))
        {
            return true;
        }

        return false;
    }
    //endregion Methods

    //region IORM methods

    public void changed(
            Property prop,
            Context context)
    {
        // Keeps the indexed `datestamp` equal to the day of `timestamp`; a timestamp moved to the
        // next day moves the date column with it.
        if (prop.equals(timestamp))
        {
            setDatestamp(BDate.make(getTimestamp()));
        }

        // Re-hashes on every uuid change, so the indexed `uuidHash` column tracks the current
        // uuid.
        if (prop.equals(uuid))
        {
            setUuidHash(getUuid().hashCode());
        }
        // The superclass is notified after the derived columns are updated, so it sees their new
        // values.
        super.changed(prop, context);
    }

    public boolean beforeInsert(OrionSession cx)
    {
        // Stores the computed open state, so the persisted `isOpen` column reflects the source,
        // ack and ackRequired values being written.
        setIsOpen(isOpen());
        // Recomputed here as well as in `changed`, so the hash is current even if the uuid was set
        // without a change callback.
        setUuidHash(getUuid().hashCode());
        return super.beforeInsert(cx);
    }

    public boolean beforeUpdate(OrionSession cx)
    {
        // The same derivations as at insert are repeated, so an update that changes the ack or
        // source state also refreshes the stored open flag.
        setIsOpen(isOpen());
        setUuidHash(getUuid().hashCode());
        return super.beforeUpdate(cx);
    }
    //endregion IORM methods
}
