// Stand-in for the host framework: makes values, NULL, fields and AND/OR combinations.
package javax.baja.query.util;

import com.tridium.orion.OrionType;
import com.tridium.orion.sql.BSqlField;
import com.tridium.orion.sql.SqlWriter;
import javax.baja.query.BExpression;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;

public class Exprs
{
  public static Builder builder(BExpression e) { return new Builder(e); }

  /** A value, typed so that it may stand anywhere (select lists, CASE). */
  public static BExpression simple(BValue v) { return new BExpression(v.getClass(), "CAST(", v, " AS " + OrionType.sqlType(v.getClass(), 0) + ")"); }

  public static BExpression Null() { return new BExpression(null, "NULL"); }

  public static BSqlField field(Property p) { return new BSqlField((OrionType)null, p); }

  /** The builder's expression for a builder, else e itself. */
  public static BExpression unwrap(BExpression e) { return e instanceof Builder ? ((Builder)e).getExpression() : e; }

  /** Combines expressions; a null operand leaves the other unchanged. */
  public static class Builder extends BExpression
  {
    Builder(BExpression e)
    {
      super(BBoolean.class);
      this.e = unwrap(e);
    }

    public Builder and(BExpression x) { return combine(" AND ", x); }
    public Builder or(BExpression x) { return combine(" OR ", x); }
    public BExpression getExpression() { return e; }
    public void write(SqlWriter w) { w.append(e == null ? "TRUE" : e); }

    private Builder combine(String op, BExpression x)
    {
      x = unwrap(x);
      if (x != null) e = e == null ? x : new BExpression(BBoolean.class, "(", e, op, x, ")");
      return this;
    }

    private BExpression e;
  }
}
