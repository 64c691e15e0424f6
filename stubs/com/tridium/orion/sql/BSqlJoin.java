// Stand-in for the host framework: an inner join of two extents on equal fields.
package com.tridium.orion.sql;

import javax.baja.sys.BObject;

public class BSqlJoin extends BObject
{
  public BSqlJoin(BSqlField a, BSqlField b)
  {
    this.a = a;
    this.b = b;
  }

  public BSqlField getLeft() { return a; }
  public BSqlField getRight() { return b; }

  private final BSqlField a, b;
}
