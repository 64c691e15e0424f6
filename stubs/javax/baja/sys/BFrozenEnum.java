// Stand-in for the host framework: an enumeration with fixed ordinals and tags; each constant is a singleton.
package javax.baja.sys;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.baja.data.BIDataValue;

public abstract class BFrozenEnum extends BSimple implements BIDataValue, Comparable<BFrozenEnum>
{
  protected BFrozenEnum(int ordinal, String tag)
  {
    this.ordinal = ordinal;
    this.tag = tag;
    constants.computeIfAbsent(getClass(), k -> new ArrayList<>()).add(this);
  }

  public int getOrdinal() { return ordinal; }
  public String getTag() { return tag; }
  public String encodeToString() { return tag; }
  public boolean equals(Object o) { return o == this; }
  public int hashCode() { return ordinal; }
  public int compareTo(BFrozenEnum o) { return Integer.compare(ordinal, o.ordinal); }

  /** The constant of the class with this ordinal, or null. */
  public static BFrozenEnum make(Class<?> c, int ordinal)
  {
    init(c);
    for (BFrozenEnum e : constants.getOrDefault(c, List.of())) if (e.ordinal == ordinal) return e;
    return null;
  }

  /** The constant of the class with this tag, or null. */
  public static BFrozenEnum make(Class<?> c, String tag)
  {
    init(c);
    for (BFrozenEnum e : constants.getOrDefault(c, List.of())) if (e.tag.equals(tag)) return e;
    return null;
  }

  private static void init(Class<?> c)
  {
    try { Class.forName(c.getName(), true, c.getClassLoader()); }
    catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
  }

  private static final Map<Class<?>, List<BFrozenEnum>> constants = new ConcurrentHashMap<>();
  private final int ordinal;
  private final String tag;
}
