// Stand-in for the host framework: a property and the value it must have.
package com.tridium.orion.sql;

import javax.baja.sys.BValue;
import javax.baja.sys.Property;

public class PropertyValue
{
  public PropertyValue(Property p, BValue v)
  {
    this.p = p;
    this.v = v;
  }

  public Property getProperty() { return p; }
  public BValue getValue() { return v; }

  private final Property p;
  private final BValue v;
}
