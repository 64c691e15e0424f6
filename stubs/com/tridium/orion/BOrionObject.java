// Stand-in for the host framework: the base of persisted objects; each frozen, non-transient property is a column.
package com.tridium.orion;

import javax.baja.sys.BComplex;
import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.Type;

public class BOrionObject extends BComplex implements BIOrionObject
{
  /** Marks the identity key column. */
  public static final BFacets ID_KEY = BFacets.make("idKey", true);

  public static int getWidth(Property p) { return p.getFacets().geti("width", 0); }

  public Type getTypeFromSpace(Type t) { return t; }

  /** Called before the row is inserted; false skips the insert. */
  public boolean beforeInsert(OrionSession session) { return true; }
  /** Called before the row is updated; false skips the update. */
  public boolean beforeUpdate(OrionSession session) { return true; }
  public void afterInsert(OrionSession session) {}
  public void afterUpdate(OrionSession session) {}
  public void afterDelete(OrionSession session) {}
}
