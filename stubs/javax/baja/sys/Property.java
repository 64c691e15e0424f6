// Stand-in for the host framework: a property slot; its value type is the type of its default.
package javax.baja.sys;

public class Property extends Slot
{
  public Property(String name, int flags, BValue def, BFacets facets)
  {
    super(name, flags, facets);
    this.def = def;
  }

  public Type getType() { return def.getType(); }
  public BValue getDefaultValue() { return def; }
  public boolean isDynamic() { return declaringType == null; }

  private final BValue def;
}
