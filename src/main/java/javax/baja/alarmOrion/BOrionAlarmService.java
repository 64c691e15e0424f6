package javax.baja.alarmOrion;

import com.tridium.alarmOrion.BOrionAlarmNameFactory;
import com.tridium.alarmOrion.schema.Upgrade_1_0_to_1_1;
import com.tridium.alarmOrion.schema.Upgrade_1_2_to_1_3;
import com.tridium.alarmOrion.transactions.ResizeDatabase;
import com.tridium.orion.BIOrionApp;
import com.tridium.orion.BNameFactory;
import com.tridium.orion.BSchemaVersion;
import com.tridium.orion.ISchemaUpgrader;
import com.tridium.orion.OrionType;

import java.io.IOException;

import javax.baja.alarm.BAlarmDatabase;
import javax.baja.alarm.BAlarmService;
import javax.baja.naming.BOrd;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Queue;

/**
 * The alarm service that keeps its alarms in an Orion database. Writes to the database are
 * queued as transactions and run in order by one worker thread.
 */
public class BOrionAlarmService
  extends BAlarmService
  implements BIOrionApp
{
////////////////////////////////////////////////////////////////
// Property "database"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code database} property: the ord of the rdbms that holds the alarms.
   * @see #getDatabase
   * @see #setDatabase
   */
  public static final Property database = newProperty(0, BOrd.NULL, null);

  /**
   * Get the {@code database} property.
   * @see #database
   */
  public BOrd getDatabase() { return (BOrd)get(database); }

  /**
   * Set the {@code database} property.
   * @see #database
   */
  public void setDatabase(BOrd v) { set(database, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOrionAlarmService.class);

////////////////////////////////////////////////////////////////
// Alarm service
////////////////////////////////////////////////////////////////

  public BAlarmDatabase getAlarmDb() { return alarmDb; }

  public Object fw(int id, Object a, Object b, Object c, Object d)
  {
    // 601 asks for the transaction queue
    if (id == 601) return queue;
    // Every id other than 601 goes to the base service.
    return super.fw(id, a, b, c, d);
  }

  /**
   * Starts the worker, opens the alarm database and trims it to the capacity.
   */
  public void started()
  {
    // This is set before the worker starts. Otherwise the loop sees working false and an empty
    // queue and ends at once.
    working = true;
    worker = new Thread(this::work, "OrionAlarmService");
    worker.start();
    try
    {
      // A failed open is only logged. The worker keeps running and the resize is still queued.
      alarmDb.open();
    }
    catch(IOException e)
    {
      logger.error("Unable to open alarm database", e);
    }
    // This is queued after the open so the trim runs against the opened database.
    queue.enqueue(new ResizeDatabase());
  }

  /**
   * Closes the alarm database, which waits for the queue to drain, then ends the worker once the
   * transaction in hand is done.
   */
  public void stopped()
  {
    // Close comes first so queued writes finish while the worker still runs. Even with working
    // false, the loop keeps going until the queue is empty.
    alarmDb.close();
    working = false;
    try
    {
      // Waits for the last transaction and for at most one more dequeue wait.
      worker.join();
    }
    catch(InterruptedException e)
    {
      // Restores the interrupt flag. The worker may still be running.
      Thread.currentThread().interrupt();
    }
  }

  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    // Only a running service queues a resize. A stopped one gets its resize from started().
    if (p == capacity && isRunning()) queue.enqueue(new ResizeDatabase());
  }

  private void work()
  {
    // After working turns false, the loop still empties the queue so no queued write is lost.
    while (working || !queue.isEmpty())
    {
      try
      {
        // A null means the wait ran out. The short wait lets the loop notice that working has
        // turned false.
        Runnable transaction = (Runnable)queue.dequeue(100);
        if (transaction != null) transaction.run();
      }
      catch(InterruptedException e)
      {
        // An interrupt ends the worker even with transactions still queued.
        return;
      }
      catch(RuntimeException e)
      {
        // A failing transaction is logged, and the next one still runs.
        BOrionAlarmDatabase.log.error("Alarm transaction failed", e);
      }
    }
  }

////////////////////////////////////////////////////////////////
// Orion app
////////////////////////////////////////////////////////////////

  public OrionType[] getOrionTypes()
  {
    return new OrionType[] {
      BOrionAlarmClass.ORION_TYPE,
      BOrionAlarmRecord.ORION_TYPE,
      BOrionAlarmSource.ORION_TYPE,
      BOrionAlarmFacetName.ORION_TYPE,
      BOrionAlarmFacetValue.ORION_TYPE,
      BOrionAlarmSourceOrder.ORION_TYPE
    };
  }

  public BSchemaVersion getSchemaVersion() { return SCHEMA_VERSION; }

  public ISchemaUpgrader[] getSchemaUpgraders()
  {
    return new ISchemaUpgrader[] { new Upgrade_1_0_to_1_1(), new Upgrade_1_2_to_1_3() };
  }

  public BNameFactory getNameFactory() { return new BOrionAlarmNameFactory(); }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static final BSchemaVersion SCHEMA_VERSION = BSchemaVersion.make("1.3");
  private final BOrionAlarmDatabase alarmDb = new BOrionAlarmDatabase();
  private final Queue queue = new Queue(1000);
  /**
   * Written by the thread that stops the service and read by the worker.
   */
  private volatile boolean working;
  private Thread worker;
}
