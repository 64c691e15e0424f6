// Stand-in for the host framework: SQL functions.
package javax.baja.query.util;

import javax.baja.query.BExpression;
import javax.baja.sys.BInteger;
import javax.baja.sys.Type;

public class Funcs
{
  /** COUNT(e): the rows where e is not NULL. */
  public static BExpression count(BExpression e) { return new BExpression(BInteger.class, "COUNT(", e, ")"); }

  /** fn(column), giving a value of the given type. */
  public static BExpression make(String fn, Type resultType, String column) { return new BExpression(resultType.getTypeClass(), fn + "(" + column + ")"); }
}
