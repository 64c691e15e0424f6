// Stand-in for the host framework: one GROUP BY column.
package javax.baja.query;

import javax.baja.sys.BObject;

public class BGroupByColumn extends BObject
{
  public BGroupByColumn(BExpression e) { this.e = e; }
  public BExpression getExpression() { return e; }

  private final BExpression e;
}
