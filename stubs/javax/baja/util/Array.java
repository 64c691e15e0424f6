// Stand-in for the host framework: a growable array that trims to a typed Java array.
package javax.baja.util;

import java.util.ArrayList;
import java.util.List;

public class Array
{
  public Array(Class c) { this.c = c; }

  public void add(Object o) { items.add(o); }

  /** The items as an array whose component type is the constructor's class. */
  public Object trim() { return items.toArray((Object[])java.lang.reflect.Array.newInstance(c, items.size())); }

  private final Class c;
  private final List<Object> items = new ArrayList<>();
}
