package javax.baja.alarmOrion;

import com.tridium.alarmOrion.OrionObjectCache;
import com.tridium.alarmOrion.transactions.BOrionAlarmTransactionStatistics;
import com.tridium.orion.BOrionService;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.rdb.BRdbms;
import javax.baja.sys.BStation;
import javax.baja.sys.Cursor;
import javax.baja.util.Queue;

/**
 * Boots a station the way the example does, on an in-memory database of its own: an rdbms, the
 * ORM service, and the alarm service with the alarm classes classA and classB and a statistics
 * child.
 */
public class TestStation
{
  public TestStation() { this(new BRdbms(newUrl())); }

  public TestStation(BRdbms rdbms)
  {
    // The module's lookup caches are static and belong to one database; a new database starts
    // with them empty, as a new station would.
    for (Class<?> c : new Class<?>[] { BOrionAlarmSource.class, BOrionAlarmClass.class, BOrionAlarmFacetName.class })
    {
      try
      {
        // Each of these classes must declare a static field named cache. Otherwise construction
        // fails the test rather than leave entries from an earlier database.
        java.lang.reflect.Field f = c.getDeclaredField("cache");
        f.setAccessible(true);
        ((OrionObjectCache)f.get(null)).removeAll();
      }
      catch (ReflectiveOperationException e)
      {
        throw new AssertionError(e);
      }
    }
    try
    {
      // Each station gets a folder of its own.
      station = new BStation(Files.createTempDirectory("station").toFile());
    }
    catch (java.io.IOException e)
    {
      throw new AssertionError(e);
    }
    this.rdbms = rdbms;
    station.add("rdbms", rdbms);
    station.add("OrionService", new BOrionService());
    service = new BOrionAlarmService();
    // This ord points at the rdbms added under that name above.
    service.setDatabase(BOrd.make("station:|slot:/rdbms"));
    service.add("classA", new BAlarmClass());
    service.add("classB", new BAlarmClass());
    service.add("statistics", new BOrionAlarmTransactionStatistics());
    station.add("AlarmService", service);
  }

  /**
   * Each call gives a fresh name, so stations share a database only when handed the same url, as
   * in StartTest.
   */
  public static String newUrl() { return "jdbc:hsqldb:mem:alarms" + databases.incrementAndGet(); }

  public TestStation start()
  {
    station.startStation();
    // Waits out the work queued at start, so tables and stored counters are loaded before a test
    // reads them.
    drain();
    return this;
  }

  public void stop() { station.stopStation(); }

  public BOrionAlarmDatabase db() { return (BOrionAlarmDatabase)service.getAlarmDb(); }

  public BAlarmClass alarmClass(String name) { return (BAlarmClass)service.get(name); }

  public BOrionAlarmTransactionStatistics statistics() { return (BOrionAlarmTransactionStatistics)service.get("statistics"); }

  /** Waits until every queued transaction, and every one those queue in turn, has run. */
  public void drain()
  {
    Queue queue = (Queue)service.fw(601);
    // An array, so the lambda can set it.
    boolean[] drained = new boolean[1];
    do
    {
      // Runs on the worker after everything queued before it; what those queued in turn follows it.
      CountDownLatch ran = new CountDownLatch(1);
      // Emptiness is read on the worker. If earlier transactions queued more, the loop enqueues
      // another marker behind them.
      queue.enqueue((Runnable)() -> { drained[0] = queue.isEmpty(); ran.countDown(); });
      try
      {
        // Fails after 30 seconds rather than hang the run.
        if (!ran.await(30, TimeUnit.SECONDS)) throw new AssertionError("queue did not drain");
      }
      catch (InterruptedException e)
      {
        throw new AssertionError(e);
      }
    } while (!drained[0]);
  }

  /** Routes the record as the host does and waits for it to be stored. */
  public BAlarmRecord route(BAlarmRecord r)
  {
    // Storing runs on the service's queue, so the record can only be read back after the drain.
    service.routeAlarm(r);
    drain();
    return r;
  }

  /** A new offnormal, unacked alarm of the class from the given source ords. */
  public static BAlarmRecord alarm(String alarmClass, String... sources)
  {
    BAlarmRecord r = new BAlarmRecord();
    r.setAlarmClass(alarmClass);
    BOrd[] ords = new BOrd[sources.length];
    for (int i = 0; i < sources.length; i++) ords[i] = BOrd.make(sources[i]);
    // No sources give an empty list, which append refuses.
    r.setSource(BOrdList.make(ords));
    return r;
  }

  public static List<BAlarmRecord> list(Cursor c)
  {
    List<BAlarmRecord> out = new ArrayList<>();
    while (c.next()) out.add((BAlarmRecord)c.get());
    return out;
  }

  private static final AtomicInteger databases = new AtomicInteger();
  public final BStation station;
  public final BRdbms rdbms;
  public final BOrionAlarmService service;
}
