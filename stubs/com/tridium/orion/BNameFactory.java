// Stand-in for the host framework: names the table of each persisted type.
package com.tridium.orion;

import javax.baja.sys.BObject;

public class BNameFactory extends BObject
{
  public BNameFactory() {}

  public String getTableName(BOrionDatabase db, OrionType t) { return t.getModuleName() + "_" + t.getTypeName(); }
}
