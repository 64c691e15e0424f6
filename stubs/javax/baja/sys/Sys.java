// Stand-in for the host framework: loads types, names slots after their fields, and finds the running station's services.
package javax.baja.sys;

import com.tridium.orion.BOrionObject;
import com.tridium.orion.OrionType;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Sys
{
  public static Type loadType(Class c)
  {
    try
    {
      // Runs the class's static initializer first (a no-op when it is already running on this
      // thread), outside the lock, so two threads initializing classes cannot wait on each other.
      Class.forName(c.getName(), true, c.getClassLoader());
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
    return makeType(c);
  }

  private static synchronized Type makeType(Class c)
  {
    Type t = types.get(c);
    if (t != null) return t;

    t = BOrionObject.class.isAssignableFrom(c) ? new OrionType(c) : new Type(c);
    types.put(c, t);
    List<Property> props = new ArrayList<>();
    List<Action> acts = new ArrayList<>();
    Class sup = c.getSuperclass();
    if (sup != null && BObject.class.isAssignableFrom(sup))
    {
      Type st = loadType(sup);
      for (Property p : st.getProperties()) props.add(p);
    }
    List<Slot> own = pending.remove(c);
    if (own != null)
    {
      for (Slot s : own)
      {
        s.name = fieldName(c, s);
        s.declaringType = t;
        if (s instanceof Property) props.add((Property)s); else acts.add((Action)s);
      }
    }
    t.setSlots(props, acts);
    return t;
  }

  /** Keeps a slot made by newProperty/newAction until loadType names it after its field. */
  static synchronized void register(Class owner, Slot s)
  {
    pending.computeIfAbsent(owner, k -> new ArrayList<>()).add(s);
  }

  private static String fieldName(Class c, Slot s)
  {
    for (Field f : c.getDeclaredFields())
    {
      if (!Modifier.isStatic(f.getModifiers()) || !Slot.class.isAssignableFrom(f.getType())) continue;
      try
      {
        f.setAccessible(true);
        if (f.get(null) == s) return f.getName();
      }
      catch (IllegalAccessException e)
      {
        throw new BajaRuntimeException("Cannot read " + f, e);
      }
    }
    throw new BajaRuntimeException("No field holds a slot of " + c.getName());
  }

  public static BStation getStation() { return station; }

  static void setStation(BStation s) { station = s; }

  public static BObject getService(Type t)
  {
    BStation s = station;
    BComponent found = s == null ? null : find(s, t);
    if (found == null) throw new BajaRuntimeException("Service not found: " + t);
    return found;
  }

  private static BComponent find(BComponent c, Type t)
  {
    if (c.getType().is(t)) return c;
    for (BComponent kid : c.getChildComponents())
    {
      BComponent found = find(kid, t);
      if (found != null) return found;
    }
    return null;
  }

  private static final Map<Class, Type> types = new HashMap<>();
  private static final Map<Class, List<Slot>> pending = new HashMap<>();
  private static volatile BStation station;
}
