// Stand-in for the host framework: an iterator over the properties of a complex.
package javax.baja.sys;

public interface SlotCursor
{
  boolean next();
  Property property();
}
