// Stand-in for the host framework: the GROUP BY columns of a query.
package javax.baja.query;

import java.util.ArrayList;
import java.util.List;
import javax.baja.sys.BObject;

public class BGrouping extends BObject
{
  public void add(BGroupByColumn c) { columns.add(c); }
  public List<BGroupByColumn> getColumns() { return columns; }

  private final List<BGroupByColumn> columns = new ArrayList<>();
}
