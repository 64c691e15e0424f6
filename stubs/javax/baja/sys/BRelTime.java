// Stand-in for the host framework: a relative time in milliseconds.
package javax.baja.sys;

import javax.baja.data.BIDataValue;

public final class BRelTime extends BSimple implements BIDataValue, Comparable<BRelTime>
{
  public static BRelTime make(long millis) { return new BRelTime(millis); }
  public static BRelTime makeSeconds(int seconds) { return make(seconds * 1000L); }
  private BRelTime(long millis) { this.millis = millis; }

  public long getMillis() { return millis; }
  public long getSeconds() { return millis / 1000; }
  public BRelTime abs() { return make(Math.abs(millis)); }
  public int compareTo(BRelTime o) { return Long.compare(millis, o.millis); }

  public String encodeToString() { return String.valueOf(millis); }
  public BSimple decodeFromString(String s) { return make(Long.parseLong(s)); }
  public String toString() { return millis + "ms"; }

  public static final BRelTime DEFAULT = make(0);
  public static final Type TYPE = Sys.loadType(BRelTime.class);
  private final long millis;
}
