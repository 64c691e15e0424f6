// Stand-in for the host framework: an immutable value with a text form.
package javax.baja.sys;

public abstract class BSimple extends BValue
{
  public abstract String encodeToString();

  /** A value of this class from its text form; DataUtil decodes through the class's DEFAULT. */
  public BSimple decodeFromString(String s) throws java.io.IOException
  {
    throw new java.io.IOException("Cannot decode " + getType());
  }

  public boolean equals(Object o) { return o != null && o.getClass() == getClass() && encodeToString().equals(((BSimple)o).encodeToString()); }
  public int hashCode() { return encodeToString().hashCode(); }
  public String toString() { return encodeToString(); }
}
