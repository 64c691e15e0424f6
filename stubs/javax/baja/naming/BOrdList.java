// Stand-in for the host framework: an ordered list of ords; its text form is the ords joined by newlines.
package javax.baja.naming;

import java.util.Arrays;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BOrdList extends BSimple
{
  public static BOrdList make(BOrd[] ords) { return new BOrdList(ords.clone()); }

  public static BOrdList make(String encoded)
  {
    if (encoded.isEmpty()) return new BOrdList(new BOrd[0]);
    return new BOrdList(Arrays.stream(encoded.split("\n")).map(BOrd::make).toArray(BOrd[]::new));
  }

  public static BOrdList add(BOrdList list, BOrd ord)
  {
    BOrd[] ords = Arrays.copyOf(list.ords, list.ords.length + 1);
    ords[list.ords.length] = ord;
    return new BOrdList(ords);
  }

  private BOrdList(BOrd[] ords) { this.ords = ords; }

  public int size() { return ords.length; }
  public BOrd get(int i) { return ords[i]; }

  public String encodeToString()
  {
    StringBuilder b = new StringBuilder();
    for (BOrd o : ords) b.append(b.length() > 0 ? "\n" : "").append(o);
    return b.toString();
  }

  public BSimple decodeFromString(String s) { return make(s); }

  public static final BOrdList DEFAULT = new BOrdList(new BOrd[0]);
  public static final Type TYPE = Sys.loadType(BOrdList.class);
  private final BOrd[] ords;
}
