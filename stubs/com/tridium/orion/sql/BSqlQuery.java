// Stand-in for the host framework: a SELECT over a main extent and joined extents, giving objects or projected columns.
package com.tridium.orion.sql;

import com.tridium.orion.BOrionDatabase;
import com.tridium.orion.OrionType;
import com.tridium.orion.priv.model.BDynamicOrionObject;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import javax.baja.query.BExpression;
import javax.baja.query.BGroupByColumn;
import javax.baja.query.BGrouping;
import javax.baja.query.BOrdering;
import javax.baja.query.BProjection;
import javax.baja.query.util.Columns;
import javax.baja.query.util.Exprs;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;

public class BSqlQuery extends BObject
{
  public static BSqlQuery make(OrionType t) { return new BSqlQuery().from(new BSqlExtent(t)); }

  public BSqlQuery from(BSqlExtent main)
  {
    this.main = main;
    return this;
  }

  public BSqlQuery select(BProjection p)
  {
    projection = p;
    return this;
  }

  public BProjection getProjection() { return projection; }

  public BSqlQuery join(BSqlJoin j)
  {
    joins.add(j);
    return this;
  }

  /** The condition; null for none. */
  public BSqlQuery where(BExpression e)
  {
    where = Exprs.unwrap(e);
    return this;
  }

  public BSqlQuery orderBy(BOrdering o)
  {
    ordering = o;
    return this;
  }

  public BSqlQuery groupBy(BGrouping g)
  {
    grouping = g;
    return this;
  }

  public OrionType getOrionType() { return main.getOrionType(); }

  /** Rows are objects of the main type, unless a plain projection picks columns. */
  boolean selectsObjects() { return projection == null || projection instanceof BExtentProjection; }

  /** SELECT ... FROM t1 a1, t2 a2 WHERE joins AND condition ...; the ? values go into params, in order. */
  public String toSql(BOrionDatabase db, List<BObject> params)
  {
    SqlWriter w = new SqlWriter(db, main);
    for (BSqlJoin j : joins)
    {
      w.column(j.getLeft());
      w.column(j.getRight());
    }
    w.append(projection != null && projection.isDistinct() ? "SELECT DISTINCT " : "SELECT ");
    if (selectsObjects())
    {
      Property[] cols = getOrionType().getColumns();
      for (int i = 0; i < cols.length; i++) w.append(i > 0 ? ", " : "").append(new BSqlField(main, cols[i]));
    }
    else
    {
      List<SqlColumns.Column> cols = projection.getColumns();
      for (int i = 0; i < cols.size(); i++) w.append(i > 0 ? ", " : "").append(cols.get(i).getExpression()).append(" AS " + cols.get(i).getName(i));
    }
    int from = w.buffer().length();
    String sep = " WHERE ";
    for (BSqlJoin j : joins)
    {
      w.append(sep).append(j.getLeft()).append(" = ").append(j.getRight());
      sep = " AND ";
    }
    if (where != null) w.append(sep).append("(").append(where).append(")");
    sep = " GROUP BY ";
    if (grouping != null) for (BGroupByColumn c : grouping.getColumns())
    {
      w.append(sep).append(c.getExpression());
      sep = ", ";
    }
    sep = " ORDER BY ";
    if (ordering != null) for (Columns.OrderBy c : ordering.getColumns())
    {
      w.append(sep).append(c.getExpression()).append(c.isDescending() ? " DESC" : "");
      sep = ", ";
    }
    w.buffer().insert(from, " FROM " + w.fromList());
    params.addAll(w.getParams());
    return w.toString();
  }

  /** A row: an object of the main type, or a BDynamicOrionObject of the projected columns. */
  public BObject readRow(ResultSet rs) throws SQLException
  {
    if (selectsObjects()) return getOrionType().readRow(rs);
    List<SqlColumns.Column> cols = projection.getColumns();
    String[] names = new String[cols.size()];
    BValue[] values = new BValue[cols.size()];
    for (int i = 0; i < names.length; i++)
    {
      BExpression e = cols.get(i).getExpression();
      names[i] = cols.get(i).getName(i);
      values[i] = OrionType.read(rs, i + 1, e.getResultClass(), e.getProto());
    }
    return new BDynamicOrionObject(names, values);
  }

  private BSqlExtent main;
  private BProjection projection;
  private final List<BSqlJoin> joins = new ArrayList<>();
  private BExpression where;
  private BOrdering ordering;
  private BGrouping grouping;
}
