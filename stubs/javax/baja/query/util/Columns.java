// Stand-in for the host framework: makes ORDER BY columns.
package javax.baja.query.util;

import javax.baja.query.BExpression;

public class Columns
{
  public static OrderBy orderBy(BExpression e) { return new OrderBy(e); }

  /** An ORDER BY column; ascending unless desc() is called. */
  public static class OrderBy
  {
    OrderBy(BExpression e) { this.e = e; }

    public OrderBy asc()
    {
      desc = false;
      return this;
    }

    public OrderBy desc()
    {
      desc = true;
      return this;
    }

    public BExpression getExpression() { return e; }
    public boolean isDescending() { return desc; }

    private final BExpression e;
    private boolean desc;
  }
}
