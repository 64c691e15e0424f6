// Stand-in for the host framework: the root of every host object.
package javax.baja.sys;

public class BObject
{
  public Type getType() { return Sys.loadType(getClass()); }

  public boolean equivalent(Object o) { return equals(o); }

  public Object fw(int id) { return fw(id, null, null, null, null); }

  public Object fw(int id, Object a, Object b, Object c, Object d) { return null; }
}
