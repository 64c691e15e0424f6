// Stand-in for the host framework: an object read through the ORM, with its values by name.
package com.tridium.orion;

import javax.baja.sys.BValue;

public interface BIOrionObject
{
  BValue get(String name);
}
