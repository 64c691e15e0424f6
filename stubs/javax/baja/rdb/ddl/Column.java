// Stand-in for the host framework: a column definition: name, SQL type and default.
package javax.baja.rdb.ddl;

import com.tridium.orion.OrionType;
import javax.baja.sys.BValue;
import javax.baja.sys.Type;

public class Column
{
  /** A column for values of the type; width is the VARCHAR length (0: the default). */
  public static Column make(String name, Type type, BValue def, int width)
  {
    return new Column(name + " " + OrionType.sqlType(type.getTypeClass(), width) + (def == null ? "" : " DEFAULT " + OrionType.literal(def)));
  }

  private Column(String sql) { this.sql = sql; }
  public String toSql() { return sql; }

  private final String sql;
}
