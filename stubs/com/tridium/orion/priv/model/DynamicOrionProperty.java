// Stand-in for the host framework: a property of a dynamic ORM type, with its value type given.
package com.tridium.orion.priv.model;

import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Type;

public class DynamicOrionProperty extends Property
{
  public DynamicOrionProperty(String name, Type type, BValue def, BFacets facets, int flags)
  {
    super(name, flags, def, facets);
    this.type = type;
  }

  public Type getType() { return type; }

  private final Type type;
}
