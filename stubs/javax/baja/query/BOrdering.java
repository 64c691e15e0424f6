// Stand-in for the host framework: the ORDER BY columns of a query.
package javax.baja.query;

import java.util.ArrayList;
import java.util.List;
import javax.baja.query.util.Columns;
import javax.baja.sys.BObject;

public class BOrdering extends BObject
{
  public static BOrdering make(Columns.OrderBy c)
  {
    BOrdering o = new BOrdering();
    o.add(c);
    return o;
  }

  public void add(Columns.OrderBy c) { columns.add(c); }
  public List<Columns.OrderBy> getColumns() { return columns; }

  private final List<Columns.OrderBy> columns = new ArrayList<>();
}
