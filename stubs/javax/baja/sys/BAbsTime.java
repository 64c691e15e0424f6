// Stand-in for the host framework: an absolute time in milliseconds since the epoch; NULL is 0.
package javax.baja.sys;

import java.time.Instant;
import javax.baja.data.BIDataValue;

public final class BAbsTime extends BSimple implements BIDataValue, Comparable<BAbsTime>
{
  public static BAbsTime make(long millis) { return millis == 0 ? NULL : new BAbsTime(millis); }
  public static BAbsTime now() { return new BAbsTime(System.currentTimeMillis()); }
  private BAbsTime(long millis) { this.millis = millis; }

  public long getMillis() { return millis; }
  public boolean isNull() { return millis == 0; }
  public boolean isAfter(BAbsTime t) { return millis > t.millis; }
  public boolean isBefore(BAbsTime t) { return millis < t.millis; }
  /** The time from this one to the given one. */
  public BRelTime delta(BAbsTime to) { return BRelTime.make(to.millis - millis); }
  public int compareTo(BAbsTime o) { return Long.compare(millis, o.millis); }

  public String encodeToString() { return millis == 0 ? "null" : Instant.ofEpochMilli(millis).toString(); }
  public BSimple decodeFromString(String s) { return s.equals("null") ? NULL : make(Instant.parse(s).toEpochMilli()); }

  public static final BAbsTime NULL = new BAbsTime(0);
  public static final BAbsTime DEFAULT = NULL;
  public static final Type TYPE = Sys.loadType(BAbsTime.class);
  private final long millis;
}
