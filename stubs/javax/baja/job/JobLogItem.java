// Stand-in for the host framework: one entry of a job's log; the id says its kind.
package javax.baja.job;

public class JobLogItem
{
  public static final int FAILED = 0;
  public static final int SUCCESS = 1;
  public static final int MESSAGE = 2;
  public static final int START = 3;

  public JobLogItem(int id, String message) { this(id, message, null); }

  public JobLogItem(int id, String message, Throwable exception)
  {
    this.id = id;
    this.message = message;
    this.exception = exception;
  }

  public int getId() { return id; }
  public String getMessage() { return message; }
  public Throwable getException() { return exception; }
  public String toString() { return id + ": " + message + (exception == null ? "" : " (" + exception + ")"); }

  private final int id;
  private final String message;
  private final Throwable exception;
}
