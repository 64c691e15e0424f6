// Stand-in for the host framework: a text value.
package javax.baja.sys;

import javax.baja.data.BIDataValue;

public final class BString extends BSimple implements BIDataValue, Comparable<BString>
{
  public static BString make(String s) { return new BString(s); }
  private BString(String s) { this.s = s; }

  public String encodeToString() { return s; }
  public BSimple decodeFromString(String s) { return make(s); }
  public int compareTo(BString o) { return s.compareTo(o.s); }

  public static final BString DEFAULT = make("");
  public static final Type TYPE = Sys.loadType(BString.class);
  private final String s;
}
