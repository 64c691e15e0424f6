// Stand-in for the host framework: the columns a query selects.
package javax.baja.query;

import com.tridium.orion.sql.SqlColumns;
import java.util.ArrayList;
import java.util.List;
import javax.baja.sys.BObject;

public class BProjection extends BObject
{
  public void add(SqlColumns.Column c) { columns.add(c); }
  public List<SqlColumns.Column> getColumns() { return columns; }
  public void setDistinct(boolean distinct) { this.distinct = distinct; }
  public boolean isDistinct() { return distinct; }

  private final List<SqlColumns.Column> columns = new ArrayList<>();
  private boolean distinct;
}
