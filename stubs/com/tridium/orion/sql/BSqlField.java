// Stand-in for the host framework: a column in a query: a property on an extent, or on whichever extent has it.
package com.tridium.orion.sql;

import com.tridium.orion.OrionType;
import javax.baja.query.BExpression;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;

public class BSqlField extends BExpression
{
  /** The property on the query's extent whose type has it (the main one first). */
  public BSqlField(OrionType t, Property p) { this(t, null, p); }

  /** The column named after the property on that extent. */
  public BSqlField(BSqlExtent e, Property p) { this(null, e, p); }

  private BSqlField(OrionType t, BSqlExtent e, Property p)
  {
    super(null);
    this.t = t;
    this.e = e;
    this.p = p;
  }

  public OrionType getOrionType() { return t; }
  public BSqlExtent getExtent() { return e; }
  public Property getProperty() { return p; }
  public BValue getProto() { return p.getDefaultValue(); }
  public void write(SqlWriter w) { w.append(w.column(this)); }

  private final OrionType t;
  private final BSqlExtent e;
  private final Property p;
}
