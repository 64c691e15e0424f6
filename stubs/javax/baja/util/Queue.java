// Stand-in for the host framework: a bounded first-in first-out queue that coalesces items with equal keys.
package javax.baja.util;

import java.util.LinkedList;

public class Queue
{
  public Queue(int max) { this.max = max; }

  /**
   * Adds an item at the end, or, when it is coalesceable and a pending item has an equal key,
   * replaces that item in place by pending.coalesce(item).
   */
  public synchronized void enqueue(Object o)
  {
    if (o instanceof ICoalesceable)
    {
      Object key = ((ICoalesceable)o).getCoalesceKey();
      for (int i = 0; i < items.size(); i++)
      {
        Object pending = items.get(i);
        if (pending instanceof ICoalesceable && key.equals(((ICoalesceable)pending).getCoalesceKey()))
        {
          items.set(i, ((ICoalesceable)pending).coalesce((ICoalesceable)o));
          return;
        }
      }
    }
    if (items.size() >= max) throw new IllegalStateException("Queue is full");
    items.add(o);
    notifyAll();
  }

  /** The first item, waiting up to the timeout for one; null when none came. */
  public synchronized Object dequeue(long timeoutMillis) throws InterruptedException
  {
    long end = System.currentTimeMillis() + timeoutMillis;
    while (items.isEmpty())
    {
      long left = end - System.currentTimeMillis();
      if (left <= 0) return null;
      wait(left);
    }
    return items.removeFirst();
  }

  public synchronized int size() { return items.size(); }
  public synchronized boolean isEmpty() { return items.isEmpty(); }
  public synchronized boolean isFull() { return items.size() >= max; }

  private final int max;
  private final LinkedList<Object> items = new LinkedList<>();
}
