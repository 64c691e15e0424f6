// Stand-in for the host framework: a day in the default time zone.
package javax.baja.sys;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

public final class BDate extends BSimple implements Comparable<BDate>
{
  public static BDate make(BAbsTime t) { return make(Instant.ofEpochMilli(t.getMillis()).atZone(ZoneId.systemDefault()).toLocalDate()); }
  public static BDate make(LocalDate day) { return new BDate(day); }
  private BDate(LocalDate day) { this.day = day; }

  public LocalDate toLocalDate() { return day; }
  public BDate nextDay() { return make(day.plusDays(1)); }
  public BDate prevDay() { return make(day.minusDays(1)); }
  public int compareTo(BDate o) { return day.compareTo(o.day); }
  public String encodeToString() { return day.toString(); }

  public static final BDate NULL = make(LocalDate.ofEpochDay(0));
  public static final BDate DEFAULT = NULL;
  public static final Type TYPE = Sys.loadType(BDate.class);
  private final LocalDate day;
}
