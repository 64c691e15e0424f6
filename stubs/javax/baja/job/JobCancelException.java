// Stand-in for the host framework: thrown to end a job that was canceled.
package javax.baja.job;

public class JobCancelException extends RuntimeException
{
  public JobCancelException() { super("canceled"); }
  public JobCancelException(String msg) { super(msg); }
}
