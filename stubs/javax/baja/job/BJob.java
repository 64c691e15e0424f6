// Stand-in for the host framework: a job run on a thread of its own, with a state, progress and log.
package javax.baja.job;

import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BJob extends BComponent
{
  /** Runs the job on its own thread; when the work returns the job succeeds (or is canceled) unless it is complete already, and a throw fails it. */
  public void submit(Context cx)
  {
    synchronized (this)
    {
      if (state != BJobState.unknown) throw new IllegalStateException("Job already submitted");
      state = BJobState.running;
    }
    this.cx = cx;
    thread = new Thread(() ->
    {
      try
      {
        work(cx);
        if (!done)
        {
          if (state == BJobState.canceling) canceled(); else success();
        }
      }
      catch (Throwable e)
      {
        if (!done) failed(e);
      }
    }, "Job:" + getType().getTypeName());
    thread.setDaemon(true);
    thread.start();
  }

  /** The job's work; BSimpleJob runs run(cx) here. */
  void work(Context cx) throws Exception {}

  public void cancel()
  {
    synchronized (this)
    {
      if (!isAlive()) return;
      state = BJobState.canceling;
    }
    doCancel(cx);
  }

  /** Called by cancel(); interrupts the job's thread unless overridden. */
  public void doCancel(Context cx)
  {
    Thread t = thread;
    if (t != null) t.interrupt();
  }

  public void success() { log.success("Success"); complete(BJobState.success); }
  public void canceled() { log.message("Canceled"); complete(BJobState.canceled); }
  public void failed(Throwable e) { log.failed("Failed", e); complete(BJobState.failed); }

  /** Ends the job with the given state; only the first call counts. */
  public synchronized void complete(BJobState s)
  {
    if (done) return;
    done = true;
    state = s;
  }

  public boolean isAlive() { return !done && state != BJobState.unknown; }
  public BJobState getJobState() { return state; }
  public void progress(int percent) { progress = percent; }
  public int getProgress() { return progress; }
  public JobLog log() { return log; }

  private final JobLog log = new JobLog();
  private volatile BJobState state = BJobState.unknown;
  private volatile boolean done;
  private volatile int progress;
  private volatile Context cx;
  private volatile Thread thread;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BJob.class);
}
