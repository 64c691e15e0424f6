// Stand-in for the host framework: a job whose work is its run(Context) method.
package javax.baja.job;

import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BSimpleJob extends BJob
{
  public BSimpleJob() {}

  public abstract void run(Context cx) throws Exception;

  final void work(Context cx) throws Exception { run(cx); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSimpleJob.class);
}
