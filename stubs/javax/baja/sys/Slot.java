// Stand-in for the host framework: a named slot of a type: a property or an action.
package javax.baja.sys;

public abstract class Slot
{
  protected Slot(String name, int flags, BFacets facets)
  {
    this.name = name;
    this.flags = flags;
    this.facets = facets == null ? BFacets.NULL : facets;
  }

  public String getName() { return name; }
  public int getFlags() { return flags; }
  public BFacets getFacets() { return facets; }
  public Type getDeclaringType() { return declaringType; }
  public String toString() { return name; }

  String name;
  Type declaringType;
  private final int flags;
  private final BFacets facets;
}
