// Stand-in for the host framework: an action slot, invoked through BComponent.invoke.
package javax.baja.sys;

public class Action extends Slot
{
  public Action(String name, int flags, BValue parameterDefault, BFacets facets)
  {
    super(name, flags, facets);
    this.parameterDefault = parameterDefault;
  }

  public BValue getParameterDefault() { return parameterDefault; }

  private final BValue parameterDefault;
}
