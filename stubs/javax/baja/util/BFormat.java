// Stand-in for the host framework: a text format, kept as written.
package javax.baja.util;

import javax.baja.sys.BSimple;

public final class BFormat extends BSimple
{
  public static BFormat make(String format) { return new BFormat(format); }
  private BFormat(String format) { this.format = format; }

  public String getFormat() { return format; }
  public String encodeToString() { return format; }

  private final String format;
}
