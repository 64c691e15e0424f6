// Stand-in for the host framework: an integer value.
package javax.baja.sys;

import javax.baja.data.BIDataValue;

public final class BInteger extends BSimple implements BIDataValue, Comparable<BInteger>
{
  public static BInteger make(int v) { return new BInteger(v); }
  private BInteger(int v) { this.v = v; }

  public int getInt() { return v; }
  public long getLong() { return v; }
  public double getDouble() { return v; }
  public String encodeToString() { return String.valueOf(v); }
  public BSimple decodeFromString(String s) { return make(Integer.parseInt(s)); }
  public int compareTo(BInteger o) { return Integer.compare(v, o.v); }

  public static final BInteger DEFAULT = make(0);
  public static final Type TYPE = Sys.loadType(BInteger.class);
  private final int v;
}
