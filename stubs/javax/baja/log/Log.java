// Stand-in for the host framework: a named log writing to standard error; trace lines only while trace is on.
package javax.baja.log;

public class Log
{
  public Log(String name) { this.name = name; }

  public boolean isTraceOn() { return traceOn; }
  public void setTraceOn(boolean on) { traceOn = on; }

  public void trace(String msg) { if (traceOn) write("TRACE", msg, null); }
  public void trace(String msg, Throwable t) { if (traceOn) write("TRACE", msg, t); }
  public void message(String msg) { write("MESSAGE", msg, null); }
  public void warning(String msg) { write("WARNING", msg, null); }
  public void warning(String msg, Throwable t) { write("WARNING", msg, t); }
  public void error(String msg, Throwable t) { write("ERROR", msg, t); }

  private void write(String level, String msg, Throwable t)
  {
    System.err.println("[" + name + "] " + level + " " + msg);
    if (t != null) t.printStackTrace();
  }

  private final String name;
  private volatile boolean traceOn;
}
