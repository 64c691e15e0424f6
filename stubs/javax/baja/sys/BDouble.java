// Stand-in for the host framework: a floating point value.
package javax.baja.sys;

import javax.baja.data.BIDataValue;

public final class BDouble extends BSimple implements BIDataValue, Comparable<BDouble>
{
  public static BDouble make(double v) { return new BDouble(v); }
  private BDouble(double v) { this.v = v; }

  public double getDouble() { return v; }
  public long getLong() { return (long)v; }
  public int getInt() { return (int)v; }
  public String encodeToString() { return String.valueOf(v); }
  public BSimple decodeFromString(String s) { return make(Double.parseDouble(s)); }
  public int compareTo(BDouble o) { return Double.compare(v, o.v); }

  public static final BDouble DEFAULT = make(0);
  public static final Type TYPE = Sys.loadType(BDouble.class);
  private final double v;
}
