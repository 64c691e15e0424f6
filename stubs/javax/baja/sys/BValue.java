// Stand-in for the host framework: a value that can sit in a property.
package javax.baja.sys;

public class BValue extends BObject
{
  public BValue newCopy() { return newCopy(false); }

  /** Simple values are immutable, so they are their own copy; BComplex copies its slots. */
  public BValue newCopy(boolean exact) { return this; }
}
