// Stand-in for the host framework: a row of named values from a projection or a dynamic-type select.
package com.tridium.orion.priv.model;

import com.tridium.orion.BIOrionObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;

public class BDynamicOrionObject extends BValue implements BIOrionObject
{
  public BDynamicOrionObject(String[] names, BValue[] values)
  {
    this.names = names;
    this.values = values;
  }

  /** The value of the column of that name, ignoring case, or null. */
  public BValue get(String name)
  {
    for (int i = 0; i < names.length; i++) if (names[i].equalsIgnoreCase(name)) return values[i];
    return null;
  }

  /** The value of the column named like the property. */
  public BValue get(Property p) { return get(p.getName()); }

  public String toString()
  {
    StringBuilder s = new StringBuilder("{");
    for (int i = 0; i < names.length; i++) s.append(i > 0 ? ", " : "").append(names[i]).append('=').append(values[i]);
    return s.append('}').toString();
  }

  private final String[] names;
  private final BValue[] values;
}
