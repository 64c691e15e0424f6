// Stand-in for the host framework: makes the columns of a projection.
package com.tridium.orion.sql;

import javax.baja.query.BExpression;

public class SqlColumns
{
  public static Column make(BExpression e) { return new Column(e); }

  /** A selected expression, named after its alias, else after its field's property. */
  public static class Column
  {
    Column(BExpression e) { this.e = e; }

    public Column as(String alias)
    {
      this.alias = alias;
      return this;
    }

    public BExpression getExpression() { return e; }

    public String getName(int index)
    {
      if (alias != null) return alias;
      return e instanceof BSqlField ? ((BSqlField)e).getProperty().getName() : "c" + index;
    }

    private final BExpression e;
    private String alias;
  }
}
