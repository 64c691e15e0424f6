// Stand-in for the host framework: a table of a persisted type in a query, with an optional alias.
package com.tridium.orion.sql;

import com.tridium.orion.OrionType;
import javax.baja.sys.BObject;

public class BSqlExtent extends BObject
{
  public BSqlExtent(OrionType t) { this.t = t; }

  public BSqlExtent alias(String alias)
  {
    this.alias = alias;
    return this;
  }

  public OrionType getOrionType() { return t; }
  public String getAlias() { return alias; }

  private final OrionType t;
  private String alias;
}
