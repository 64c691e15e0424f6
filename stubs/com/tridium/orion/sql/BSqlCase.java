// Stand-in for the host framework: a simple CASE field WHEN value THEN value ... ELSE value END.
package com.tridium.orion.sql;

import java.util.ArrayList;
import java.util.List;
import javax.baja.query.BExpression;

public class BSqlCase extends BExpression
{
  public BSqlCase(BSqlField field)
  {
    super(null);
    this.field = field;
  }

  public void whenThen(BExpression when, BExpression then)
  {
    whens.add(when);
    whens.add(then);
  }

  public void setElse(BExpression e) { this.otherwise = e; }

  public void write(SqlWriter w)
  {
    w.append("CASE ").append(field);
    for (int i = 0; i < whens.size(); i += 2) w.append(" WHEN ").append(whens.get(i)).append(" THEN ").append(whens.get(i + 1));
    if (otherwise != null) w.append(" ELSE ").append(otherwise);
    w.append(" END");
  }

  private final BSqlField field;
  private final List<BExpression> whens = new ArrayList<>();
  private BExpression otherwise;
}
