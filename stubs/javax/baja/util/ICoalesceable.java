// Stand-in for the host framework: an item that a Queue merges with a pending item of the same key.
package javax.baja.util;

public interface ICoalesceable
{
  ICoalesceable coalesce(ICoalesceable next);
  Object getCoalesceKey();
}
