// Stand-in for the host framework: a value made of properties: frozen ones from its type and dynamic ones added at run time.
package javax.baja.sys;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BComplex extends BValue
{
////////////////////////////////////////////////////////////////
// Frozen slots
////////////////////////////////////////////////////////////////

  public static Property newProperty(int flags, BValue def, BFacets facets) { return register(flags, def, facets); }
  public static Property newProperty(int flags, int def, BFacets facets) { return register(flags, BInteger.make(def), facets); }
  public static Property newProperty(int flags, boolean def, BFacets facets) { return register(flags, BBoolean.make(def), facets); }
  public static Property newProperty(int flags, String def, BFacets facets) { return register(flags, BString.make(def), facets); }

  private static Property register(int flags, BValue def, BFacets facets)
  {
    Property p = new Property(null, flags, def, facets);
    Sys.register(callerClass(), p);
    return p;
  }

  /** The class whose static initializer asks for the slot: the first caller outside the slot factories. */
  static Class callerClass()
  {
    return StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).walk(s -> s
      .map(StackWalker.StackFrame::getDeclaringClass)
      .filter(k -> k != BComplex.class && k != BComponent.class)
      .findFirst().get());
  }

////////////////////////////////////////////////////////////////
// Values
////////////////////////////////////////////////////////////////

  public BValue get(Property p)
  {
    synchronized (values)
    {
      BValue v = values.get(p);
      if (v != null) return v;
      v = p.getDefaultValue();
      if (v instanceof BComplex)
      {
        v = v.newCopy();
        values.put(p, v);
      }
      return v;
    }
  }

  public void set(Property p, BValue v, Context cx)
  {
    synchronized (values) { values.put(p, v); }
    changed(p, cx);
  }

  /** Called after every set of a property. */
  public void changed(Property p, Context cx) {}

  public int getInt(Property p) { BValue v = get(p); return v instanceof BDouble ? (int)((BDouble)v).getDouble() : ((BInteger)v).getInt(); }
  public long getLong(Property p) { return (long)getDouble(p); }
  public double getDouble(Property p) { BValue v = get(p); return v instanceof BInteger ? ((BInteger)v).getInt() : ((BDouble)v).getDouble(); }
  public boolean getBoolean(Property p) { return ((BBoolean)get(p)).getBoolean(); }
  public String getString(Property p) { return get(p).toString(); }
  public void setInt(Property p, int v, Context cx) { set(p, BInteger.make(v), cx); }
  public void setDouble(Property p, double v, Context cx) { set(p, BDouble.make(v), cx); }
  public void setBoolean(Property p, boolean v, Context cx) { set(p, BBoolean.make(v), cx); }
  public void setString(Property p, String v, Context cx) { set(p, BString.make(v), cx); }

////////////////////////////////////////////////////////////////
// By name and dynamic slots
////////////////////////////////////////////////////////////////

  public Property getProperty(String name)
  {
    Property p = getType().getProperty(name);
    if (p != null) return p;
    synchronized (values) { return dynamic.get(name); }
  }

  /** The value of the named property, or null when there is none. */
  public BValue get(String name)
  {
    Property p = getProperty(name);
    return p == null ? null : get(p);
  }

  public void set(String name, BValue v)
  {
    Property p = getProperty(name);
    if (p == null) throw new BajaRuntimeException("No property " + name);
    set(p, v, null);
  }

  public Property add(String name, BValue v) { return add(name, v, 0, null, null); }

  public Property add(String name, BValue v, int flags, BFacets facets, Context cx)
  {
    Property p = new Property(name, flags, v, facets);
    synchronized (values)
    {
      // A name already in use throws BajaRuntimeException in this stub; Niagara throws
      // DuplicateSlotException.
      if (getProperty(name) != null) throw new BajaRuntimeException("Duplicate property " + name);
      dynamic.put(name, p);
      values.put(p, v);
    }
    return p;
  }

  public void remove(Property p)
  {
    synchronized (values)
    {
      dynamic.remove(p.getName());
      values.remove(p);
    }
  }

  public Property[] getDynamicPropertiesArray()
  {
    synchronized (values) { return dynamic.values().toArray(new Property[0]); }
  }

  /** The frozen properties, then the dynamic ones. */
  public SlotCursor getProperties()
  {
    List<Property> all = new ArrayList<>(List.of(getType().getProperties()));
    all.addAll(List.of(getDynamicPropertiesArray()));
    return new SlotCursor()
    {
      public boolean next() { return ++i < all.size(); }
      public Property property() { return all.get(i); }
      int i = -1;
    };
  }

////////////////////////////////////////////////////////////////
// Copies
////////////////////////////////////////////////////////////////

  public BValue newCopy(boolean exact)
  {
    BComplex copy = (BComplex)getType().getInstance();
    copy.copyFrom(this);
    return copy;
  }

  /** Takes a copy of every value of the other complex, adding its dynamic properties. */
  public void copyFrom(BComplex from)
  {
    SlotCursor c = from.getProperties();
    while (c.next())
    {
      Property p = c.property();
      BValue v = from.get(p).newCopy();
      if (!p.isDynamic()) set(p, v, null);
      else if (getProperty(p.getName()) == null) add(p.getName(), v, p.getFlags(), p.getFacets(), null);
      else set(p.getName(), v);
    }
  }

  private final Map<Property, BValue> values = new LinkedHashMap<>();
  private final Map<String, Property> dynamic = new LinkedHashMap<>();
}
