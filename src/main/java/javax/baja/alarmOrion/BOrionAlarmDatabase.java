/*
 * Keeps alarm records in an Orion relational database, which it reaches through the database
 * configured on the Orion alarm service. Writes (append, update, clear one record, return to
 * normal) are not run here. Each is wrapped in a transaction object and put on the service's
 * queue, and only while isOpen holds. Reads build record, facet-value and source-order queries
 * that are each sorted by record id descending, run them in one session under
 * exclusiveAccessMutex, and hand the session to an OrionAlarmCursor. Bulk deletes take the same
 * mutex and then rebuild per-class counts with one grouped query, writing the counts to both the
 * stored class rows and the service's alarm classes.
 */
package javax.baja.alarmOrion;

import com.tridium.alarmOrion.OrionAlarmCursor;
import com.tridium.alarmOrion.transactions.AlarmRecordTransaction;
import com.tridium.alarmOrion.transactions.AppendAlarmRecord;
import com.tridium.alarmOrion.transactions.BOrionAlarmTransactionStatistics;
import com.tridium.alarmOrion.transactions.ClearAlarmRecord;
import com.tridium.alarmOrion.transactions.ToNormal;
import com.tridium.alarmOrion.transactions.UpdateAlarmRecord;
import com.tridium.bql.Range;
import com.tridium.bql.RangeSet;
import com.tridium.bql.SelectQuery;
import com.tridium.orion.BOrionDatabase;
import com.tridium.orion.BOrionService;
import com.tridium.orion.BOrionSpace;
import com.tridium.orion.BRef;
import com.tridium.orion.OrionCursor;
import com.tridium.orion.OrionException;
import com.tridium.orion.OrionSession;
import com.tridium.orion.priv.model.BDynamicOrionObject;
import com.tridium.orion.sql.BExtentProjection;
import com.tridium.orion.sql.BSqlCase;
import com.tridium.orion.sql.BSqlExtent;
import com.tridium.orion.sql.BSqlField;
import com.tridium.orion.sql.BSqlJoin;
import com.tridium.orion.sql.BSqlQuery;
import com.tridium.orion.sql.BatchStatement;
import com.tridium.orion.sql.PropertyValue;
import com.tridium.orion.sql.SqlColumns;

import java.io.IOException;
import java.util.HashMap;

import javax.baja.alarm.AlarmException;
import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmDatabase;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.bql.BqlQuery;
import javax.baja.data.BIDataValue;
import javax.baja.data.DataUtil;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.query.BExpression;
import javax.baja.query.BGroupByColumn;
import javax.baja.query.BGrouping;
import javax.baja.query.BOrdering;
import javax.baja.query.BProjection;
import javax.baja.query.util.Columns;
import javax.baja.query.util.Exprs;
import javax.baja.query.util.Funcs;
import javax.baja.query.util.Predicates;
import javax.baja.rdb.BRdbms;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BDate;
import javax.baja.sys.BInteger;
import javax.baja.sys.BString;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;
import javax.baja.util.Queue;

public class BOrionAlarmDatabase extends BAlarmDatabase {

  /**
   * True only when four things hold: doOpen has set the flag, the superclass reports open, the
   * Orion service is ready, and the configured RDBMS status is valid. The checks short-circuit in
   * that order. getStatus is reached only when the first three pass, and it throws OrionException
   * rather than returning false when no database is configured.
   */
  public boolean isOpen() 
  {
    BOrionService svc = (BOrionService) Sys.getService(BOrionService.TYPE);
    return open && super.isOpen() && svc.isOrionReady() && getStatus().isValid();
  }

  /**
   * Loading runs only when Orion is ready. Each stored alarm class row is refreshed, and its total
   * count is added to the figure that gets logged. The session is closed and the count is logged
   * in the finally block. If the scan fails partway, the message shows the partial sum and the
   * exception still propagates.
   */
  protected void doOpen() throws IOException
  {
    if (((BOrionService)Sys.getService(BOrionService.TYPE)).isOrionReady())
    {
      BAbsTime startTime = BAbsTime.now();
      OrionSession session = getOrionSession(null);
      int count = 0;
      try
      {
        Cursor c = session.scan(BOrionAlarmClass.ORION_TYPE);
        while(c.next())
        {
          BOrionAlarmClass oAlarmClass = (BOrionAlarmClass)c.get();
          oAlarmClass.updateAlarmClass();
          count += oAlarmClass.getTotalAlarmCount();
        }
      }
      finally
      {
        session.close();
        log.message("Loaded " + count + " alarms (" + startTime.delta(BAbsTime.now()) + ")");
      }
    }
    // Set whether or not loading happened. Because isOpen re-checks readiness, this flag alone
    // does not make the database usable.
    open = true;
  }

  /**
   * The flag is cleared first so that append, update, clearRecord and toNormal fail their isOpen
   * check while the queue drains. The method then polls the service queue every 50 ms and returns
   * only once the queue reports empty. An interrupt is swallowed and polling continues.
   */
  protected void doClose()
  {
    open = false;
    Queue  queue = getQueue();
    if(log.isTraceOn()) log.message("Flushing queued transactions.");
    while(!queue.isEmpty())
    {
      try
      {
        Thread.sleep( 50 );
      }
      catch(InterruptedException ie) {}
    }
  }

  public void clearAllRecords( Context context ) throws IOException
  {
    // Holding the mutex keeps the delete from running between the separate selects of a read that
    // builds a combined cursor.
    synchronized(exclusiveAccessMutex)
    {
      OrionSession session = null;
      try
      {
        session = getOrionSession(context);
        // Deletes record rows with no filter expression given. Facet and source rows are not
        // touched here.
        session.delete(BOrionAlarmRecord.ORION_TYPE,null);
      }
      finally
      {
        if(session!=null) session.close();
      }
    }

    // Clear alarm class counters
    BOrionAlarmService svc = (BOrionAlarmService)Sys.getService(BOrionAlarmService.TYPE);
    // The service's alarm class counters are zeroed outside the mutex, before the recalculation
    // below rewrites them from what is left in the table.
    BAlarmClass[] alarmClasses = svc.getAlarmClasses();
    for( int i=0; i<alarmClasses.length; i++ )
    {
      BAlarmClass alarmClass = alarmClasses[i];
      alarmClass.setUnackedAlarmCount( 0 );
      alarmClass.setOpenAlarmCount( 0 );
      alarmClass.setInAlarmCount( 0 );
      alarmClass.setTotalAlarmCount( 0 );
    }
    // The stored class rows and their cache are rebuilt from what remains, as clearOldRecords does.
    recalculateAlarmClassStatistics();
  }

  public void clearOldRecords( BAbsTime olderThan, Context context ) throws IOException
  {
    synchronized(exclusiveAccessMutex)
    {
      OrionSession session = null;
      try
      {
        session = getOrionSession(context);

        // Select records dated before the day after olderThan, then test the exact time.
        BDate tomorrow = BDate.make(olderThan).nextDay();

        BExpression expr = Exprs.builder( Predicates.lt(BOrionAlarmRecord.datestamp,tomorrow) )
          .and( Predicates.lt(BOrionAlarmRecord.timestamp,olderThan) )
          .getExpression();
        session.delete(BOrionAlarmRecord.ORION_TYPE,expr);
      }
      finally
      {
        if(session!=null) session.close();
      }
    }
    // Runs after the mutex is released. The count rebuild opens its own session and does not take
    // the mutex.
    recalculateAlarmClassStatistics();
  }

  /**
   * Recalculate the correct statistics for each alarm class.
   **/
  public void recalculateAlarmClassStatistics()
  {
    OrionSession session = getOrionSession(null);
    try
    {
      BOrionAlarmService svc = (BOrionAlarmService)Sys.getService(BOrionAlarmService.TYPE);
      // Builds one query over the record table, joined to the stored class rows and grouped by
      // class id and class name. It yields one result row per class that has at least one record.
      // A class with no records produces no group, because every row starts from a record.
      BSqlQuery recordQuery = BSqlQuery.make(BOrionAlarmRecord.ORION_TYPE);
      BSqlExtent alarmClassExtent = new BSqlExtent( BOrionAlarmClass.ORION_TYPE ).alias("alarmClass");

      BProjection projection = new BProjection();    

      // COUNT skips NULLs, so each CASE maps the records to count onto 1 and the rest onto NULL.
      // Here any ack state other than acked is counted, so ackPending records count as unacked.
      BSqlCase cCase = new BSqlCase( new BSqlField( BOrionAlarmRecord.ORION_TYPE, BOrionAlarmRecord.ackState ) );
      cCase.whenThen( Exprs.simple(BAckState.acked), Exprs.Null() );
      cCase.setElse( Exprs.simple(BInteger.make(1)) );
      projection.add( SqlColumns.make( Funcs.count(cCase) ).as("unackedAlarms") );

      cCase = new BSqlCase( new BSqlField( BOrionAlarmRecord.ORION_TYPE, BOrionAlarmRecord.isOpen ) );
      cCase.whenThen( Exprs.simple(BBoolean.TRUE), Exprs.simple(BInteger.make(1)) );
      cCase.setElse( Exprs.Null() );
      projection.add( SqlColumns.make( Funcs.count(cCase) ).as("openAlarms") );

      cCase = new BSqlCase( new BSqlField( BOrionAlarmRecord.ORION_TYPE, BOrionAlarmRecord.sourceState ) );
      // In-alarm means sourceState is anything but 0. Example: three records in one class, being
      // (acked, open, state 0), (unacked, open, state 1) and (ackPending, closed, state 1). They
      // give unacked 2, open 2, inAlarm 2 and total 3.
      cCase.whenThen( Exprs.simple(BInteger.make(0)), Exprs.Null() );
      cCase.setElse( Exprs.simple(BInteger.make(1)) );
      projection.add( SqlColumns.make( Funcs.count(cCase) ).as("inAlarm") );

      projection.add( SqlColumns.make(Funcs.count(Exprs.simple(BInteger.make(1)))).as("totalAlarms") );
      // The latest timestamp in the group becomes the class's time of last alarm. The column is
      // named by its property name only, not qualified by an extent.
      projection.add( SqlColumns.make( Funcs.make("MAX", BAbsTime.TYPE, BOrionAlarmRecord.timestamp.getName() ) ).as("lastAlarm") );

      projection.add( SqlColumns.make( new BSqlField(alarmClassExtent, BOrionAlarmClass.alarmClass) ) );
      recordQuery.select( projection );

      BSqlJoin join = new BSqlJoin( new BSqlField( BOrionAlarmRecord.ORION_TYPE,BOrionAlarmRecord.alarmClass),
                           new BSqlField( alarmClassExtent, BOrionAlarmClass.id ) );
      recordQuery.join(join);

      BGrouping grouping = new BGrouping();
      grouping.add( new BGroupByColumn( new BSqlField(alarmClassExtent, BOrionAlarmClass.id) ) );
      grouping.add( new BGroupByColumn( new BSqlField(alarmClassExtent, BOrionAlarmClass.alarmClass) ) );

      recordQuery.groupBy(grouping);

      // Collect data
      OrionCursor c = session.select( recordQuery );
      // Results are keyed by the string form of the alarmClass value. That key is later matched
      // against both the stored rows' getAlarmClass and the service classes' getName, so the names
      // must agree for counts to reach either side.
      HashMap<String,BDynamicOrionObject> map = new HashMap<String,BDynamicOrionObject>();
      while(c.next())
      {
        BDynamicOrionObject orionQueryResult = (BDynamicOrionObject)c.get();
        map.put(orionQueryResult.get(BOrionAlarmRecord.alarmClass).toString(), orionQueryResult);
      }

      // Both batches are filled while the class table is scanned, and neither runs until the scan
      // loop ends. Updates are executed before deletes.
      BatchStatement update = session.batchUpdate(BOrionAlarmClass.ORION_TYPE);
      BatchStatement delete = session.batchDelete(BOrionAlarmClass.ORION_TYPE);
      c = session.scan(BOrionAlarmClass.ORION_TYPE);
      while(c.next())
      {
        BOrionAlarmClass oAlarmClass = (BOrionAlarmClass)c.get();
        BDynamicOrionObject orionQueryResult = map.get(oAlarmClass.getAlarmClass());
        // A stored class row with no remaining records is deleted rather than zeroed.
        if (orionQueryResult==null)
        {
          delete.add(oAlarmClass);
          continue;
        }
        BInteger unacked = (BInteger)orionQueryResult.get("unackedAlarms");
        BInteger open = (BInteger)orionQueryResult.get("openAlarms");
        BInteger inAlarm = (BInteger)orionQueryResult.get("inAlarm");
        BInteger total = (BInteger)orionQueryResult.get("totalAlarms");
        BAbsTime date = (BAbsTime)orionQueryResult.get("lastAlarm");
        oAlarmClass.setUnackedAlarmCount(unacked.getInt());
        oAlarmClass.setOpenAlarmCount(open.getInt());
        oAlarmClass.setInAlarmCount(inAlarm.getInt());
        oAlarmClass.setTotalAlarmCount(total.getInt());
        oAlarmClass.setTimeOfLastAlarm(date);
        update.add(oAlarmClass);
      }
      update.execute();
      delete.execute();

      // The service's alarm classes get the same figures. A class that has no group is zeroed, but
      // its time of last alarm is left as it was.
      BAlarmClass[] alarmClasses = svc.getAlarmClasses();
      for( int i=0; i<alarmClasses.length; i++ )
      {
        BAlarmClass alarmClass = alarmClasses[i];
        BDynamicOrionObject orionQueryResult = map.get(alarmClass.getName());
        if (orionQueryResult==null)
        {
          alarmClass.setUnackedAlarmCount( 0 );
          alarmClass.setOpenAlarmCount( 0 );
          alarmClass.setInAlarmCount( 0 );
          alarmClass.setTotalAlarmCount( 0 );
        }
        else
        {
          BInteger unacked = (BInteger)orionQueryResult.get("unackedAlarms");
          BInteger open = (BInteger)orionQueryResult.get("openAlarms");
          BInteger inAlarm = (BInteger)orionQueryResult.get("inAlarm");
          BInteger total = (BInteger)orionQueryResult.get("totalAlarms");
          BAbsTime date = (BAbsTime)orionQueryResult.get("lastAlarm");
          alarmClass.setUnackedAlarmCount(unacked.getInt());
          alarmClass.setOpenAlarmCount(open.getInt());
          alarmClass.setInAlarmCount(inAlarm.getInt());
          alarmClass.setTotalAlarmCount(total.getInt());
          alarmClass.setTimeOfLastAlarm(date);
        }
      }
    }
    finally
    {
      if(session!=null) session.close();
    }
  }

  /**
   * Retrieve all alarm records that are in AckPending state.
   **/
  public Cursor getAckPendingAlarms() throws IOException
  {
    // Three queries share one filter and one sort, record id descending. Rows for the same record
    // therefore come in the same order in each result.
    BSqlQuery recordQuery = BSqlQuery.make(BOrionAlarmRecord.ORION_TYPE);
    recordQuery.where(Predicates.eq(BOrionAlarmRecord.ackState,BAckState.ackPending));
    BOrdering ordering = new BOrdering();
    ordering.add(Columns.orderBy(Exprs.field(BOrionAlarmRecord.id)).desc());
    recordQuery.orderBy(ordering);

    BSqlQuery facetQuery = BSqlQuery.make(BOrionAlarmFacetValue.ORION_TYPE);
    BSqlExtent facetExtent = new BSqlExtent( BOrionAlarmFacetValue.ORION_TYPE );
    BSqlExtent recordExtent = new BSqlExtent( BOrionAlarmRecord.ORION_TYPE );
    // The ack-state condition is given without an extent, while the join names the record extent
    // explicitly.
    facetQuery.where(Predicates.eq(BOrionAlarmRecord.ackState,BAckState.ackPending));

    BSqlJoin sqlJoin = new BSqlJoin( new BSqlField( facetExtent, BOrionAlarmFacetValue.alarm ),
                                     new BSqlField( recordExtent, BOrionAlarmRecord.id ) );
    facetQuery.join(sqlJoin);

    ordering = new BOrdering();
    ordering.add(Columns.orderBy( new BSqlField( recordExtent, BOrionAlarmRecord.id) ).desc());
    facetQuery.orderBy(ordering);

    BSqlQuery sourceQuery = BSqlQuery.make(BOrionAlarmSourceOrder.ORION_TYPE);
    BSqlExtent sourceOrderExtent = new BSqlExtent( BOrionAlarmSourceOrder.ORION_TYPE );
    BSqlExtent sourceRecordExtent = new BSqlExtent( BOrionAlarmRecord.ORION_TYPE );
    sourceQuery.where(Predicates.eq(BOrionAlarmRecord.ackState,BAckState.ackPending));

    BSqlJoin sourceJoin = new BSqlJoin( new BSqlField( sourceOrderExtent, BOrionAlarmSourceOrder.alarm ),
                                     new BSqlField( sourceRecordExtent, BOrionAlarmRecord.id ) );
    sourceQuery.join(sourceJoin);

    ordering = new BOrdering();
    ordering.add(Columns.orderBy( new BSqlField( sourceRecordExtent, BOrionAlarmRecord.id) ).desc());
    // Within one record, sources are sorted by ascending sourceOrder so their stored positions
    // come out in order.
    ordering.add(Columns.orderBy( new BSqlField( sourceOrderExtent, BOrionAlarmSourceOrder.sourceOrder) ));
    sourceQuery.orderBy(ordering);


    OrionCursor recordCursor, facetCursor, sourceCursor;
    OrionSession session;
    OrionAlarmCursor cursor;
    // The three selects run under the mutex so that a clear cannot delete rows between them. The
    // session is handed to the cursor with the result cursors, or closed by a failed select.
    synchronized(exclusiveAccessMutex)
    {
      session = getOrionSession(null);
      recordCursor =  select(session, recordQuery);
      facetCursor =   select(session, facetQuery);
      sourceCursor =  select(session, sourceQuery);
      cursor = new OrionAlarmCursor(recordCursor,facetCursor,sourceCursor,session);
    }

    return cursor;
  }

  /**
   * Retrieve all records whose source matches the specified ord list.
   *
   * @param sourceList the source to search for.
   */
  public Cursor getAlarmsForSource( BOrdList sourceList ) throws IOException
  {
    // The session is created before the query is built and is handed to the returned cursor, which
    // then owns it.
    OrionSession session = getOrionSession(null);
    BSqlQuery recordQuery = BSqlQuery.make(BOrionAlarmRecord.ORION_TYPE);

    BExpression expr = null;
    BSqlExtent recordExtent = new BSqlExtent( BOrionAlarmRecord.ORION_TYPE );
    // Each ord in the list gets its own pair of aliased extents, so the positions are matched
    // independently. The conditions are ANDed. Example: for [a, b], a record matches only if
    // position 0 holds a and position 1 holds b. A record with a third source after those two also
    // matches.
    for( int i=0; i<sourceList.size(); i++ )
    {
      // build join statements
      BSqlExtent sourceOrderExtent  = new BSqlExtent(BOrionAlarmSourceOrder.ORION_TYPE).alias("sourceOrder"+i);
      BSqlExtent alarmSourceExtent = new BSqlExtent(BOrionAlarmSource.ORION_TYPE).alias("alarmSource"+i);
      recordQuery.join(new BSqlJoin(new BSqlField(recordExtent, BOrionAlarmRecord.id),
                                    new BSqlField(sourceOrderExtent, BOrionAlarmSourceOrder.alarm)));
      recordQuery.join(new BSqlJoin(new BSqlField( sourceOrderExtent, BOrionAlarmSourceOrder.alarmSource),
                                    new BSqlField(alarmSourceExtent, BOrionAlarmSource.id)));
      BExpression targetExpr = Exprs.builder( Predicates.eq(new BSqlField(sourceOrderExtent, BOrionAlarmSourceOrder.sourceOrder),BInteger.make(i)) )
                                    .and(Predicates.eq(new BSqlField(alarmSourceExtent,BOrionAlarmSource.source),sourceList.get(i)))
                                    .getExpression();

      if(expr==null) expr = targetExpr;
      else expr = Exprs.builder(expr).and(targetExpr).getExpression();
    }
    // Only record rows are selected here. The cursor is built with the two-argument constructor,
    // without facet or source cursors. This select runs without the mutex.
    recordQuery.where(expr);
    BOrdering ordering = BOrdering.make(Columns.orderBy(new BSqlField(recordExtent,BOrionAlarmRecord.id)).desc());
    recordQuery.orderBy(ordering);

    OrionCursor recordCursor = select(session, recordQuery);
    return new OrionAlarmCursor(recordCursor,session);
  }

  /**
   * Retrieve all records that are in open state.
   **/
  public Cursor getOpenAlarms() throws IOException
  {
    BSqlQuery recordQuery = BSqlQuery.make(BOrionAlarmRecord.ORION_TYPE);
    // Only records whose isOpen column is TRUE are returned. The facet and source queries repeat
    // that filter through their join to the record table.
    recordQuery.where(Exprs.builder(Predicates.eq(BOrionAlarmRecord.isOpen,BBoolean.TRUE)));
    BOrdering ordering = new BOrdering();
    ordering.add(Columns.orderBy(Exprs.field(BOrionAlarmRecord.id)).desc());
    recordQuery.orderBy(ordering);

    BSqlQuery facetQuery = BSqlQuery.make(BOrionAlarmFacetValue.ORION_TYPE);
    BSqlExtent facetExtent = new BSqlExtent( BOrionAlarmFacetValue.ORION_TYPE );
    BSqlExtent recordExtent = new BSqlExtent( BOrionAlarmRecord.ORION_TYPE );

    BSqlJoin sqlJoin = new BSqlJoin( new BSqlField( facetExtent, BOrionAlarmFacetValue.alarm ),
                                     new BSqlField( recordExtent, BOrionAlarmRecord.id ) );
    facetQuery.join(sqlJoin);
    facetQuery.where(Exprs.builder(Predicates.eq(new BSqlField(recordExtent,BOrionAlarmRecord.isOpen),BBoolean.TRUE)));

    ordering = new BOrdering();
    // Sorting facets by their alarm column matches the record cursor's order, because the join
    // makes alarm equal to the record id.
    ordering.add(Columns.orderBy( new BSqlField( facetExtent, BOrionAlarmFacetValue.alarm) ).desc());
    facetQuery.orderBy(ordering);

    BSqlQuery sourceQuery = BSqlQuery.make(BOrionAlarmSourceOrder.ORION_TYPE);
    BSqlExtent sourceOrderExtent = new BSqlExtent( BOrionAlarmSourceOrder.ORION_TYPE );
    BSqlExtent sourceRecordExtent = new BSqlExtent( BOrionAlarmRecord.ORION_TYPE );

    BSqlJoin sourceJoin = new BSqlJoin( new BSqlField( sourceOrderExtent, BOrionAlarmSourceOrder.alarm ),
                                     new BSqlField( sourceRecordExtent, BOrionAlarmRecord.id ) );
    sourceQuery.join(sourceJoin);
    sourceQuery.where(Exprs.builder(Predicates.eq(new BSqlField(sourceRecordExtent,BOrionAlarmRecord.isOpen), BBoolean.TRUE)));

    ordering = new BOrdering();
    ordering.add(Columns.orderBy( new BSqlField( sourceOrderExtent, BOrionAlarmSourceOrder.alarm) ).desc());
    ordering.add(Columns.orderBy( new BSqlField( sourceOrderExtent, BOrionAlarmSourceOrder.sourceOrder) ));
    sourceQuery.orderBy(ordering);

    OrionCursor recordCursor, facetCursor, sourceCursor;
    OrionSession session;
    OrionAlarmCursor cursor;
    // Same locking and session hand-off as getAckPendingAlarms.
    synchronized(exclusiveAccessMutex)
    {
      session = getOrionSession(null);
      recordCursor = select(session, recordQuery);
      facetCursor = select(session, facetQuery);
      sourceCursor = select(session, sourceQuery);
      cursor = new OrionAlarmCursor(recordCursor,facetCursor,sourceCursor,session);
    }
    return cursor;
  }

  /**
   * Retrieve an alarm record by it's UUID.
   *
   * @param uuid a unique id corresponding to an alarm in the db.
   **/
  public BAlarmRecord getRecord( BUuid uuid )
  {
    // Opens a session only for this lookup and closes it in every case. The record returned is
    // built while the session is still open.
    OrionSession session = getOrionSession( null );
    try
    {
      return getRecord( uuid, session );
    }
    finally
    {
      session.close();
    }
  }

  /**
   * Uses the caller's session and leaves it open. Returns null when no stored row has this uuid.
   */
  public BAlarmRecord getRecord( BUuid uuid, OrionSession session )
  {
    BOrionAlarmRecord orionRecord = getOrionRecord(uuid,session);
    if(orionRecord!=null) return orionRecord.getAlarmRecord(session);
    return null;
  }

  public BOrionAlarmRecord getOrionRecord(BUuid uuid)
  {
    OrionSession session = getOrionSession( null );
    try
    {
      return getOrionRecord( uuid, session );
    }
    finally
    {
      session.close();
    }
  }

  public BOrionAlarmRecord getOrionRecord(BUuid uuid, OrionSession session)
  {
    // Matching on both columns means the int hash narrows the search, and the full uuid settles
    // hash collisions, since distinct uuids can share a hashCode. Only the first matching row is
    // returned, and the cursor is closed in every case.
    OrionCursor c = session.select(BOrionAlarmRecord.ORION_TYPE,
                                   new PropertyValue[] {
                                     new PropertyValue(BOrionAlarmRecord.uuidHash,BInteger.make(uuid.hashCode())),
                                     new PropertyValue(BOrionAlarmRecord.uuid,uuid) });
    try
    {
      if (c.next())
        return (BOrionAlarmRecord)c.get();
    }
    finally
    {
      c.close();
    }
    return null;
  }

  /**
   * Sums the cached total counts on the service's alarm classes instead of querying the table. The
   * result is only as current as the last load, recalculation or update of those counters.
   */
  public int getRecordCount()
  {
    int count = 0;
    BAlarmService as = (BAlarmService)Sys.getService(BAlarmService.TYPE);
    BAlarmClass[] alarmClasses = as.getAlarmClasses();
    for( int i=0; i<alarmClasses.length; i++ )
    {
      count += alarmClasses[i].getTotalAlarmCount();
    }
    return count;
  }

  public Cursor scan() throws IOException, AlarmException
  {
    // With no filter, all three queries cover every record. The ordering and the mutex hand-off
    // are the same as for the filtered reads.
    BSqlQuery recordQuery = BSqlQuery.make(BOrionAlarmRecord.ORION_TYPE);
    BOrdering ordering = new BOrdering();
    ordering.add(Columns.orderBy(Exprs.field(BOrionAlarmRecord.id)).desc());
    recordQuery.orderBy(ordering);

    BSqlQuery facetQuery = BSqlQuery.make(BOrionAlarmFacetValue.ORION_TYPE);
    BSqlExtent facetExtent = new BSqlExtent( BOrionAlarmFacetValue.ORION_TYPE );
    BSqlExtent recordExtent = new BSqlExtent( BOrionAlarmRecord.ORION_TYPE );

    BSqlJoin sqlJoin = new BSqlJoin( new BSqlField( recordExtent, BOrionAlarmRecord.id ),
                                     new BSqlField( facetExtent, BOrionAlarmFacetValue.alarm ) );
    facetQuery.join(sqlJoin);

    ordering = new BOrdering();
    ordering.add(Columns.orderBy( new BSqlField( recordExtent, BOrionAlarmRecord.id) ).desc());
    facetQuery.orderBy(ordering);

    BSqlQuery sourceQuery = BSqlQuery.make(BOrionAlarmSourceOrder.ORION_TYPE);
    BSqlExtent sourceOrderExtent = new BSqlExtent( BOrionAlarmSourceOrder.ORION_TYPE );
    BSqlExtent sourceRecordExtent = new BSqlExtent( BOrionAlarmRecord.ORION_TYPE );

    BSqlJoin sourceJoin = new BSqlJoin( new BSqlField( sourceRecordExtent, BOrionAlarmRecord.id ),
                                     new BSqlField( sourceOrderExtent, BOrionAlarmSourceOrder.alarm ) );
    sourceQuery.join(sourceJoin);

    ordering = new BOrdering();
    ordering.add(Columns.orderBy( new BSqlField( sourceRecordExtent, BOrionAlarmRecord.id) ).desc());
    ordering.add(Columns.orderBy( new BSqlField( sourceOrderExtent, BOrionAlarmSourceOrder.sourceOrder) ));
    sourceQuery.orderBy(ordering);

    OrionCursor recordCursor, facetCursor, sourceCursor;
    OrionSession session;
    OrionAlarmCursor cursor;
    synchronized(exclusiveAccessMutex)
    {
      session = getOrionSession(null);
      recordCursor = select(session, recordQuery);
      facetCursor = select(session, facetQuery);
      sourceCursor = select(session, sourceQuery);
      cursor = new OrionAlarmCursor(recordCursor,facetCursor,sourceCursor,session);
    }
    return cursor;
  }

  public Cursor timeQuery( BAbsTime from, BAbsTime to ) throws IOException, AlarmException
  {
    // Both bounds are strict. Example: for from at 08:00 and to at 09:00, records stamped exactly
    // 08:00 or exactly 09:00 are left out. The facet and source queries repeat the same bounds.
    BSqlQuery recordQuery = BSqlQuery.make(BOrionAlarmRecord.ORION_TYPE);
    recordQuery.where(Exprs.builder(Predicates.gt(BOrionAlarmRecord.timestamp,from))
                           .and(Predicates.lt(BOrionAlarmRecord.timestamp,to)));

    BOrdering ordering = new BOrdering();
    ordering.add(Columns.orderBy(Exprs.field(BOrionAlarmRecord.id)).desc());
    recordQuery.orderBy(ordering);

    BSqlQuery facetQuery = BSqlQuery.make(BOrionAlarmFacetValue.ORION_TYPE);
    BSqlExtent facetExtent = new BSqlExtent( BOrionAlarmFacetValue.ORION_TYPE );
    BSqlExtent recordExtent = new BSqlExtent( BOrionAlarmRecord.ORION_TYPE );

    facetQuery.join(new BSqlJoin( new BSqlField( recordExtent, BOrionAlarmRecord.id ),
                                   new BSqlField( facetExtent, BOrionAlarmFacetValue.alarm ) ));
    facetQuery.where(Exprs.builder(Predicates.gt(BOrionAlarmRecord.timestamp,from))
                          .and(Predicates.lt(BOrionAlarmRecord.timestamp,to)));

    ordering = new BOrdering();
    ordering.add(Columns.orderBy( new BSqlField( recordExtent, BOrionAlarmRecord.id) ).desc());
    facetQuery.orderBy(ordering);

    BSqlQuery sourceQuery = BSqlQuery.make(BOrionAlarmSourceOrder.ORION_TYPE);
    BSqlExtent sourceOrderExtent = new BSqlExtent( BOrionAlarmSourceOrder.ORION_TYPE );
    BSqlExtent sourceRecordExtent = new BSqlExtent( BOrionAlarmRecord.ORION_TYPE );

    sourceQuery.join(new BSqlJoin( new BSqlField( sourceRecordExtent, BOrionAlarmRecord.id ),
                                   new BSqlField( sourceOrderExtent, BOrionAlarmSourceOrder.alarm ) ));
    sourceQuery.where(Exprs.builder(Predicates.gt(BOrionAlarmRecord.timestamp,from))
                          .and(Predicates.lt(BOrionAlarmRecord.timestamp,to)));

    ordering = new BOrdering();
    ordering.add(Columns.orderBy( new BSqlField( sourceRecordExtent, BOrionAlarmRecord.id) ).desc());
    ordering.add(Columns.orderBy( new BSqlField( sourceOrderExtent, BOrionAlarmSourceOrder.sourceOrder) ));
    sourceQuery.orderBy(ordering);

    OrionCursor recordCursor, facetCursor, sourceCursor;
    OrionSession session;
    OrionAlarmCursor cursor;
    synchronized(exclusiveAccessMutex)
    {
      session = getOrionSession(null);
      recordCursor = select(session, recordQuery);
      facetCursor = select(session, facetQuery);
      sourceCursor = select(session, sourceQuery);
      cursor = new OrionAlarmCursor(recordCursor,facetCursor,sourceCursor,session);
    }
    return cursor;
  }


  /**
   * Execute a BQL query on the alarm database.
   *
   * @param bqlQuery query to execute against the db.
   **/
  public Cursor doBqlQuery( BqlQuery bqlQuery ) throws AlarmException
  {
    if(log.isTraceOn()) log.trace("Executing bql " + bqlQuery.toString());
    try
    {
      // A query that is not a SelectQuery fails this cast. The ClassCastException is a
      // RuntimeException, so it leaves through the catch below wrapped in BajaRuntimeException.
      SelectQuery query = (SelectQuery) bqlQuery;
      BSqlQuery sqlQuery = (BSqlQuery)(new BSqlQuery()).select(new BExtentProjection());
      // DISTINCT stops a record from repeating when the source, class or facet joins added below
      // give it more than one joined row.
      sqlQuery.getProjection().setDistinct(true);

      BExpression expr = null;

      BSqlExtent recordExtent = new BSqlExtent(BOrionAlarmRecord.ORION_TYPE).alias("alarms");
      // A new record instance serves only as a list of properties. Each non-BRef property that the
      // query restricts adds its ranges, ORed by createExpression and ANDed onto the running
      // expression.
      SlotCursor c = (new BOrionAlarmRecord()).getProperties();
      while(c.next())
      {
        Property p = c.property();
        if(p.getType().is(BRef.TYPE)) continue;

        RangeSet rangeSet = query.getRange(p.getName(),p.getType(),false);
        if (!rangeSet.isAll())
        {
          if (expr == null) expr = createExpression(rangeSet,p);
          else expr = Exprs.builder(expr).and(createExpression(rangeSet,p)).getExpression();

          // Timestamp ranges also add datestamp bounds. The earliest min and latest max are taken
          // over all ranges. Once any range has a null bound on a side, that side stays null and
          // no date bound is added for it.
          if (p.equals(BOrionAlarmRecord.timestamp))
          {
            BAbsTime max = (BAbsTime)rangeSet.getRange(0).max;
            BAbsTime min = (BAbsTime)rangeSet.getRange(0).min;
            for (int i=1; i<rangeSet.getCount(); i++)
            {
              Range range = rangeSet.getRange(i);
              if ((max!=null) && ((range.max==null) || ((BAbsTime)range.max).isAfter(max))) max = (BAbsTime)range.max;
              if ((min!=null) && ((range.min==null) || ((BAbsTime)range.min).isBefore(min))) min = (BAbsTime)range.min;
            }

            // One day of widening on each side keeps the strict date comparisons from dropping the
            // boundary dates. Example: with min on day D and max on day E, the bounds become
            // datestamp > D-1 and datestamp < E+1.
            if (min!=null) expr = Exprs.builder(expr).and(Predicates.gt(BOrionAlarmRecord.datestamp,BDate.make(min).prevDay())).getExpression();
            if (max!=null) expr = Exprs.builder(expr).and(Predicates.lt(BOrionAlarmRecord.datestamp,BDate.make(max).nextDay())).getExpression();
          }
        }
      }

      RangeSet rangeSet = query.getRange("source",BOrdList.TYPE,true);
      // Source filtering applies only when the query gives exactly one range. Its min is used as
      // the whole ord list, matched position by position as in getAlarmsForSource.
      if (!rangeSet.isAll() && rangeSet.getCount()==1)
      {
        BOrdList otargets = (BOrdList)rangeSet.getRange(0).getMin();
        for (int i=0; i<otargets.size(); i++)
        {
          // build join statements
          BSqlExtent sourceOrderExtent  = new BSqlExtent(BOrionAlarmSourceOrder.ORION_TYPE).alias("sourceOrder"+i);
          BSqlExtent alarmSourceExtent = new BSqlExtent(BOrionAlarmSource.ORION_TYPE).alias("alarmSource"+i);
          sqlQuery.join(new BSqlJoin(new BSqlField(recordExtent, BOrionAlarmRecord.id),
                                        new BSqlField(sourceOrderExtent, BOrionAlarmSourceOrder.alarm)));
          sqlQuery.join(new BSqlJoin(new BSqlField( sourceOrderExtent, BOrionAlarmSourceOrder.alarmSource),
                                        new BSqlField(alarmSourceExtent, BOrionAlarmSource.id)));

          BExpression targetExpr = Exprs.builder(Predicates.eq(new BSqlField(sourceOrderExtent, BOrionAlarmSourceOrder.sourceOrder),BInteger.make(i)))
                                        .and(Predicates.eq(new BSqlField(alarmSourceExtent,BOrionAlarmSource.source),otargets.get(i)))
                                        .getExpression();

          if(expr==null) expr = targetExpr;
          else expr = Exprs.builder(expr).and(targetExpr).getExpression();
        }
      }

      rangeSet = query.getRange("alarmClass",BString.TYPE,true);
      // A single alarmClass range joins the class table once and compares the class name with that
      // range's min.
      if (!rangeSet.isAll() && rangeSet.getCount()==1)
      {
        BString oalarmClass = (BString)rangeSet.getRange(0).getMin();

        BSqlExtent alarmClassExtent = new BSqlExtent(BOrionAlarmClass.ORION_TYPE);
        sqlQuery.join(new BSqlJoin(new BSqlField(recordExtent,BOrionAlarmRecord.alarmClass),new BSqlField(alarmClassExtent,BOrionAlarmClass.id)));

        BExpression alarmClassExpr = Exprs.builder(Predicates.eq(new BSqlField(alarmClassExtent,
                                                                               BOrionAlarmClass.alarmClass),oalarmClass)).getExpression();

        if(expr==null) expr = alarmClassExpr;
        else expr = Exprs.builder(expr).and(alarmClassExpr).getExpression();
      }

      OrionSession session = null;
      try
      {
        session = getOrionSession(null);
        // Facet names are read from the facet name table, so only names stored there can be
        // filtered on. Names the query does not restrict, or gives more than one range for, are
        // skipped.
        OrionCursor facetNames = session.scan(BOrionAlarmFacetName.ORION_TYPE);
        BExpression facetExpr = null;
        while(facetNames.next())
        {
          BOrionAlarmFacetName oafn = (BOrionAlarmFacetName)facetNames.get();
          rangeSet = query.getRange(oafn.getFacetName(),BIDataValue.TYPE,true);
          if (rangeSet.isAll() || rangeSet.getCount()!=1) continue;

          // Each facet gets its own value extent, aliased by facet name, so conditions on
          // different facets use separate joined rows.
          BSqlExtent facetValueExtent = new BSqlExtent(BOrionAlarmFacetValue.ORION_TYPE).alias("value_" + oafn.getFacetName());
          sqlQuery.join(new BSqlJoin(new BSqlField(recordExtent,BOrionAlarmRecord.id),
                                                new BSqlField(facetValueExtent,BOrionAlarmFacetValue.alarm)));

          BExpression valueExpr;
          try
          {
            // Only equality is supported: the range's min is marshaled to a string and compared
            // with the stored value text, and its max is not read. The facet-name condition ties
            // this joined row to this name's row.
            valueExpr = Exprs.builder(Predicates.eq(new BSqlField(facetValueExtent,BOrionAlarmFacetValue.value),
                                             BString.make(DataUtil.marshal(rangeSet.getRange(0).getMin()))))
                                             .and(Predicates.eq(new BSqlField(facetValueExtent,BOrionAlarmFacetValue.facetName),
                                                                                         BRef.make(oafn))).getExpression();
          }
          catch(IOException ie)
          {
            // This exception is a RuntimeException, so the outer catch wraps it a second time.
            throw new BajaRuntimeException("Unable to marshal facet expression: " + rangeSet.getRange(0).getMin(),ie);
          }

          // Facet conditions are ANDed with one another and then onto the rest of the expression,
          // since each facet has its own join.
          if (facetExpr==null) facetExpr = valueExpr;
          else facetExpr = Exprs.builder(facetExpr).and(valueExpr).getExpression();
        }

        if (expr==null) expr = facetExpr;
        else expr = Exprs.builder(expr).and(facetExpr).getExpression();
      }
      finally
      {
        if (session!=null) session.close();
      }

      sqlQuery.where(expr);
      // The aliased record extent is set as the FROM source, and the joins built above refer to
      // that alias.
      sqlQuery = (BSqlQuery)sqlQuery.from(recordExtent);
      BOrdering ordering = BOrdering.make(Columns.orderBy(new BSqlField(recordExtent,BOrionAlarmRecord.id)).desc());
      sqlQuery.orderBy(ordering);

      OrionCursor recordCursor;
      OrionSession orionSession;
      OrionAlarmCursor cursor;
      // Only the record select runs here, under the mutex. If the select fails, the session is
      // closed before the error is wrapped below.
      synchronized(exclusiveAccessMutex)
      {
        orionSession = getOrionSession(null);
        recordCursor = select(orionSession, sqlQuery);
        cursor = new OrionAlarmCursor(recordCursor,orionSession);
      }
      return cursor;
    }
    catch(RuntimeException e)
    {
      throw new BajaRuntimeException("Unable to execute BQL against alarm database.",e);
    }
  }

  /**
   * Turns each range into one SQL term and ORs the terms together. A range whose two bounds are
   * inclusive and equal becomes a single equality. Example: ranges [5,5] and (10, unbounded) give
   * p = 5 OR p > 10.
   */
  private BExpression createExpression(RangeSet set, Property p)
  {
    BExpression e = null;
    for (int i=0; i<set.getCount(); i++)
    {
      Range range = set.getRange(i);
      BExpression term = null;
      if (range.getMin()!=null)
      {
        if (range.getMax()!=null)
        {
          if (range.getMinInclusive())
          {
            if (range.getMaxInclusive())
            {
              if (range.getMin().equals(range.getMax())) term = Predicates.eq(p,range.getMin());
              else term = Exprs.builder(Predicates.ge(p,range.getMin())).and(Predicates.le(p,range.getMax())).getExpression();
            }
            else
            {
              term = Exprs.builder(Predicates.ge(p,range.getMin())).and(Predicates.lt(p,range.getMax())).getExpression();
            }
          }
          else
          {
            if (range.getMaxInclusive()) term = Exprs.builder(Predicates.gt(p,range.getMin())).and(Predicates.le(p,range.getMax())).getExpression();
            else term = Exprs.builder(Predicates.gt(p,range.getMin())).and(Predicates.lt(p,range.getMax())).getExpression();
          }
        }
        else
        {
          // With only a lower bound, the inclusive flag picks between >= and >.
          if (range.getMinInclusive()) term = Predicates.ge(p,range.getMin());
          else term = Predicates.gt(p,range.getMin());
        }
      }
      else if (range.getMax()!=null)
      {
        if (range.getMaxInclusive()) term = Predicates.le(p,range.getMax());
        else term = Predicates.lt(p,range.getMax());
      }

      if (e==null) e = term;
      else e = Exprs.builder(e).or(term).getExpression();
    }
    return e;
  }

  /**
   * The queue belongs to the service. This class only checks whether it is full or empty and adds
   * transactions to it.
   */
  private Queue getQueue()
  {
    // 601 asks the alarm service for its transaction queue
    return (Queue)((BOrionAlarmService)Sys.getService(BOrionAlarmService.TYPE)).fw( 601 );
  }

  public void toNormal(BAlarmRecord ar)
  {
    // Only the first source is logged. Unlike append and update, no check is made that a source
    // exists.
    if (log.isTraceOn() && ar.getSource().size()>0) log.trace("Returning to normal " + ar.getSource().get(0));

    if(!isOpen()) throw new AlarmException("Unable to append, database unavailable.");
    enqueue(new ToNormal(ar));
  }

  public void clearRecord(BUuid uuid, Context context) throws IOException
  {
    if(log.isTraceOn()) log.trace("Clearing record " + uuid);

    // The record is cleared by uuid alone, through a queued ClearAlarmRecord transaction.
    if(!isOpen()) throw new AlarmException("Unable to update, database unavailable.");
    enqueue(new ClearAlarmRecord(uuid));
  }

  public void update(BAlarmRecord ar) throws IOException, AlarmException
  {
    if(log.isTraceOn()) log.trace("Updating record " + ar.getUuid());

    if(!isOpen()) throw new AlarmException("Unable to update, database unavailable.");
    // A record without a source is rejected before it is queued.
    if(ar.getSource().size()==0) throw new AlarmException("Alarm must have a source " + ar.getUuid());
    enqueue(new UpdateAlarmRecord(ar));
  }

  public void append(BAlarmRecord ar) throws IOException, AlarmException
  {
    if(log.isTraceOn()) log.trace("Appending record " + ar.getUuid());

    if(!isOpen()) throw new AlarmException("Unable to append, database unavailable.");
    // Checks run before queuing in this order: the database must be open, then the record must
    // have at least one source.
    if(ar.getSource().size()==0) throw new AlarmException("Alarm must have a source " + ar.getUuid());
    enqueue(new AppendAlarmRecord(ar));
  }

  private void enqueue(AlarmRecordTransaction art)
  {
    Queue queue = getQueue();
    // Fullness is checked before the statistics are touched, so a rejected transaction is not
    // counted as enqueued.
    if(queue.isFull()) throw new AlarmException("Alarm queue is full, unable to enqueue " + art);

    // Update the transaction statistics child, if present
    BOrionAlarmService svc = (BOrionAlarmService)Sys.getService(BOrionAlarmService.TYPE);
    // Only the first statistics child found on the service is notified.
    Object[] stats = svc.getChildren(BOrionAlarmTransactionStatistics.class);
    if (stats.length>0) ((BOrionAlarmTransactionStatistics)stats[0]).transactionEnqueued();

    queue.enqueue(art);
  }

  /**
   * Declared final, so subclasses cannot change it. It passes every argument unchanged to the
   * superclass.
   */
  public final Object fw( int id, Object a, Object b, Object c, Object d )
  {
    return super.fw(id,a,b,c,d);
  }

  public BStatus getStatus()
  {
    // The service's database ord is resolved against the service itself. A null ord throws
    // OrionException instead of giving a status.
    BOrionAlarmService service = (BOrionAlarmService)Sys.getService(BOrionAlarmService.TYPE);
    if(service.getDatabase().isNull()) throw new OrionException("Database not configured.");
    BRdbms rdbms = (BRdbms)service.getDatabase().resolve(service).get();
    return rdbms.getStatus();
  }

  /**
   * Each call resolves the database ord and the orion: space again and asks the space for the
   * Orion database bound to that RDBMS.
   */
  public BOrionDatabase getOrionDatabase()
  {
    BOrionAlarmService service = (BOrionAlarmService)Sys.getService(BOrionAlarmService.TYPE);
    if(service.getDatabase().isNull()) throw new OrionException("Database not configured.");
    BRdbms rdbms = (BRdbms)service.getDatabase().resolve(service).get();
    BOrionSpace os = (BOrionSpace)BOrd.make("orion:").resolve(service).get();
    return os.getOrionDatabase(rdbms);
  }

  /**
   * Every call opens a new session. The caller must close it or hand it to a cursor that takes
   * ownership.
   */
  public OrionSession getOrionSession(Context cx)
  {
    return getOrionDatabase().createSession(cx);
  }

  /**
   * Selects for a cursor that is to own the session. A select that fails leaves no cursor to close
   * the session, so it is closed here before the error goes on.
   */
  private static OrionCursor select(OrionSession session, BSqlQuery query)
  {
    try
    {
      return session.select(query);
    }
    catch (RuntimeException e)
    {
      session.close();
      throw e;
    }
  }

  public Type    getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOrionAlarmDatabase.class);

  /**
   * Set by doOpen and cleared by doClose. isOpen combines it with the service and database checks.
   */
  public boolean open = false;
  /**
   * Serves only as a lock object. Each database instance gets its own Integer instance from the
   * constructor call. It guards the bulk deletes and the multi-select reads, but not the count
   * recalculation.
   */
  public final Object exclusiveAccessMutex         = new Integer(0);
}
