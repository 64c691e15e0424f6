// Stand-in for the host framework: the log a job keeps of its run.
package javax.baja.job;

import java.util.ArrayList;
import java.util.List;

public class JobLog
{
  public void start(String msg) { add(new JobLogItem(JobLogItem.START, msg)); }
  public void message(String msg) { add(new JobLogItem(JobLogItem.MESSAGE, msg)); }
  public void success(String msg) { add(new JobLogItem(JobLogItem.SUCCESS, msg)); }
  public void failed(String msg, Throwable e) { add(new JobLogItem(JobLogItem.FAILED, msg, e)); }
  public synchronized void add(JobLogItem item) { items.add(item); }

  public synchronized JobLogItem[] getItems() { return items.toArray(new JobLogItem[0]); }

  private final List<JobLogItem> items = new ArrayList<>();
}
