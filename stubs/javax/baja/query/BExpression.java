// Stand-in for the host framework: an SQL expression: text, nested expressions and values (as ? parameters).
package javax.baja.query;

import com.tridium.orion.sql.SqlWriter;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;

public class BExpression extends BObject
{
  /** Parts are SQL text (String), expressions, or values; resultClass is the value class it yields, if known. */
  public BExpression(Class resultClass, Object... parts)
  {
    this.resultClass = resultClass;
    this.parts = parts;
  }

  public void write(SqlWriter w) { for (Object p : parts) w.append(p); }

  public Class getResultClass() { return getProto() != null ? getProto().getClass() : resultClass; }

  /** A value of the result's kind (for references and enums), or null. */
  public BValue getProto() { return null; }

  private final Class resultClass;
  private final Object[] parts;
}
