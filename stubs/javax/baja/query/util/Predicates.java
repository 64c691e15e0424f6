// Stand-in for the host framework: comparisons of a field with a value.
package javax.baja.query.util;

import com.tridium.orion.sql.BSqlField;
import javax.baja.query.BExpression;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BObject;
import javax.baja.sys.Property;

public class Predicates
{
  public static BExpression eq(Property p, BObject v) { return cmp(Exprs.field(p), " = ", v); }
  public static BExpression lt(Property p, BObject v) { return cmp(Exprs.field(p), " < ", v); }
  public static BExpression gt(Property p, BObject v) { return cmp(Exprs.field(p), " > ", v); }
  public static BExpression le(Property p, BObject v) { return cmp(Exprs.field(p), " <= ", v); }
  public static BExpression ge(Property p, BObject v) { return cmp(Exprs.field(p), " >= ", v); }
  public static BExpression eq(BSqlField f, BObject v) { return cmp(f, " = ", v); }
  public static BExpression lt(BSqlField f, BObject v) { return cmp(f, " < ", v); }
  public static BExpression gt(BSqlField f, BObject v) { return cmp(f, " > ", v); }
  public static BExpression le(BSqlField f, BObject v) { return cmp(f, " <= ", v); }
  public static BExpression ge(BSqlField f, BObject v) { return cmp(f, " >= ", v); }

  private static BExpression cmp(BSqlField f, String op, BObject v) { return new BExpression(BBoolean.class, "(", f, op, v, ")"); }
}
