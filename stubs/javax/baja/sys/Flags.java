// Stand-in for the host framework: slot flag bits.
package javax.baja.sys;

public class Flags
{
  public static final int READONLY = 1;
  public static final int TRANSIENT = 2;
  public static final int HIDDEN = 4;
  public static final int SUMMARY = 8;

  public static boolean isTransient(BComplex c, Slot s) { return (s.getFlags() & TRANSIENT) != 0; }
}
