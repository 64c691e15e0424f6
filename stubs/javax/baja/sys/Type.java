// Stand-in for the host framework: the type of a host object, with its frozen slots and its "module:Name" spec.
package javax.baja.sys;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.baja.util.BTypeSpec;

public class Type
{
  public Type(Class c) { this(c, moduleOf(c), nameOf(c)); }

  protected Type(Class c, String module, String name)
  {
    this.cls = c;
    this.spec = BTypeSpec.make(module + ":" + name);
    this.module = module;
    this.name = name;
  }

  /** Sets the frozen slots: the superclass's first, then this type's own in declaration order. */
  protected void setSlots(List<Property> props, List<Action> acts)
  {
    for (Property p : props) properties.put(p.getName(), p);
    for (Action a : acts) actions.put(a.getName(), a);
    if (cls != null) registry.put(spec.toString(), this);
  }

  public Class getTypeClass() { return cls; }
  public BTypeSpec getTypeSpec() { return spec; }
  public String getModuleName() { return module; }
  public String getTypeName() { return name; }
  public Property[] getProperties() { return properties.values().toArray(new Property[0]); }
  public Property getProperty(String name) { return properties.get(name); }
  public Action getAction(String name) { return actions.get(name); }
  public String toString() { return spec.toString(); }

  public boolean is(Type t)
  {
    if (t == this) return true;
    return cls != null && t.cls != null && t.cls.isAssignableFrom(cls);
  }

  public BObject getInstance()
  {
    try
    {
      java.lang.reflect.Constructor<?> c = cls.getDeclaredConstructor();
      c.setAccessible(true);
      return (BObject)c.newInstance();
    }
    catch (ReflectiveOperationException e)
    {
      throw new BajaRuntimeException("Cannot create " + spec, e);
    }
  }

  /** The type of a loaded class with this spec, or null while no such class has loaded. */
  public static Type forSpec(String spec) { return registry.get(spec); }

  /** Third package segment, e.g. javax.baja.alarmOrion -> alarmOrion; a shorter package names itself. */
  static String moduleOf(Class c)
  {
    String[] parts = c.getPackageName().split("\\.");
    return parts.length >= 3 ? parts[2] : parts[parts.length - 1];
  }

  static String nameOf(Class c)
  {
    String n = c.getSimpleName();
    return n.length() > 1 && n.charAt(0) == 'B' && Character.isUpperCase(n.charAt(1)) ? n.substring(1) : n;
  }

  private static final Map<String, Type> registry = new ConcurrentHashMap<>();
  private final Class cls;
  private final BTypeSpec spec;
  private final String module;
  private final String name;
  private final Map<String, Property> properties = new LinkedHashMap<>();
  private final Map<String, Action> actions = new LinkedHashMap<>();
}
