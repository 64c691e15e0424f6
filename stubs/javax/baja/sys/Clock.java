// Stand-in for the host framework: the clock and timers that invoke actions.
package javax.baja.sys;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class Clock
{
  public static BAbsTime time() { return BAbsTime.now(); }

  public static Ticket schedule(BComponent c, BRelTime delay, Action action, BValue arg)
  {
    return new Ticket(timer.schedule(task(c, action, arg), delay.getMillis(), TimeUnit.MILLISECONDS));
  }

  public static Ticket schedulePeriodically(BComponent c, BRelTime period, Action action, BValue arg)
  {
    long ms = period.getMillis();
    return new Ticket(timer.scheduleAtFixedRate(task(c, action, arg), ms, ms, TimeUnit.MILLISECONDS));
  }

  private static Runnable task(BComponent c, Action action, BValue arg)
  {
    return () ->
    {
      try { c.invoke(action, arg, null); }
      catch (RuntimeException e) { e.printStackTrace(); }
    };
  }

  public static class Ticket
  {
    Ticket(ScheduledFuture<?> future) { this.future = future; }
    public boolean isExpired() { return future.isDone(); }
    public void cancel() { future.cancel(false); }
    private final ScheduledFuture<?> future;
  }

  private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r ->
  {
    Thread t = new Thread(r, "Clock");
    t.setDaemon(true);
    return t;
  });
}
