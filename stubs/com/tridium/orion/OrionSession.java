// Stand-in for the host framework: one JDBC connection to an ORM database; reads and writes persisted objects.
package com.tridium.orion;

import com.tridium.orion.sql.BSqlExtent;
import com.tridium.orion.sql.BSqlQuery;
import com.tridium.orion.sql.BatchStatement;
import com.tridium.orion.sql.PropertyValue;
import com.tridium.orion.sql.SqlWriter;
import com.tridium.rdb.jdbc.RdbmsDialect;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import javax.baja.query.BExpression;
import javax.baja.query.util.Exprs;
import javax.baja.query.util.Predicates;
import javax.baja.rdb.ddl.DdlCommand;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;

public class OrionSession
{
  OrionSession(BOrionDatabase db, Context cx)
  {
    this.db = db;
    this.cx = cx;
    this.conn = db.getRdbms().getConnection();
  }

  public BOrionDatabase getOrionDatabase() { return db; }
  public RdbmsDialect getRdbmsContext() { return new RdbmsDialect(); }

////////////////////////////////////////////////////////////////
// Reads
////////////////////////////////////////////////////////////////

  public OrionCursor scan(OrionType t) { return select(BSqlQuery.make(t)); }

  public OrionCursor select(BSqlQuery q)
  {
    List<BObject> params = new ArrayList<>();
    String sql = q.toSql(db, params);
    return new OrionCursor(query(sql, params, rs -> q.readRow(rs)), cx);
  }

  public OrionCursor select(OrionType t, PropertyValue pv) { return select(t, new PropertyValue[] { pv }); }

  /** The objects whose properties all have the given values. */
  public OrionCursor select(OrionType t, PropertyValue[] pvs)
  {
    Exprs.Builder b = Exprs.builder(null);
    for (PropertyValue pv : pvs) b.and(Predicates.eq(pv.getProperty(), pv.getValue()));
    return select(BSqlQuery.make(t).where(b));
  }

  /** Runs the given SQL; each row's columns set the type's properties of the same name, ignoring case. */
  public OrionCursor select(OrionType t, String sql) { return new OrionCursor(query(sql, List.of(), t::readRow), cx); }

  /** The first object with that value, or null. */
  public BOrionObject read(OrionType t, PropertyValue pv)
  {
    OrionCursor c = select(t, pv);
    return c.next() ? (BOrionObject)c.get() : null;
  }

////////////////////////////////////////////////////////////////
// Writes
////////////////////////////////////////////////////////////////

  /** Inserts the object unless beforeInsert says no, and writes the generated id back into it. */
  public void insert(BOrionObject o)
  {
    if (!o.beforeInsert(this)) return;
    OrionType t = (OrionType)o.getType();
    Property id = t.getIdProperty();
    StringBuilder cols = new StringBuilder(), qs = new StringBuilder();
    List<BObject> params = new ArrayList<>();
    for (Property p : t.getColumns())
    {
      if (p == id) continue;
      cols.append(cols.length() > 0 ? ", " : "").append(p.getName());
      qs.append(qs.length() > 0 ? ", ?" : "?");
      params.add(o.get(p));
    }
    String sql = "INSERT INTO " + db.getTableName(t) + " (" + cols + ") VALUES (" + qs + ")";
    try (PreparedStatement ps = prepare(sql, params, id != null))
    {
      ps.executeUpdate();
      if (id != null)
      {
        try (ResultSet keys = ps.getGeneratedKeys())
        {
          if (keys.next()) o.set(id, BInteger.make(keys.getInt(1)), null);
        }
      }
    }
    catch (SQLException e)
    {
      throw fail(sql, e);
    }
    o.afterInsert(this);
  }

  /** Updates the object's row, found by its id, unless beforeUpdate says no. */
  public void update(BOrionObject o)
  {
    if (!o.beforeUpdate(this)) return;
    OrionType t = (OrionType)o.getType();
    Property id = t.getIdProperty();
    StringBuilder set = new StringBuilder();
    List<BObject> params = new ArrayList<>();
    for (Property p : t.getColumns())
    {
      if (p == id) continue;
      set.append(set.length() > 0 ? ", " : "").append(p.getName()).append(" = ?");
      params.add(o.get(p));
    }
    params.add(o.get(id));
    execute("UPDATE " + db.getTableName(t) + " SET " + set + " WHERE " + id.getName() + " = ?", params.toArray(new BObject[0]));
    o.afterUpdate(this);
  }

  public void delete(BOrionObject o)
  {
    OrionType t = (OrionType)o.getType();
    Property id = t.getIdProperty();
    execute("DELETE FROM " + db.getTableName(t) + " WHERE " + id.getName() + " = ?", o.get(id));
    o.afterDelete(this);
  }

  /** Deletes the rows of the type that match the expression; all of them when it is null. */
  public void delete(OrionType t, BExpression where)
  {
    where = Exprs.unwrap(where);
    SqlWriter w = new SqlWriter(db, new BSqlExtent(t));
    w.append("DELETE FROM " + db.getTableName(t));
    if (where != null) w.append(" WHERE ").append(where);
    execute(w.toString(), w.getParams().toArray(new BObject[0]));
  }

  public BatchStatement batchInsert(OrionType t) { return new BatchStatement(this, BatchStatement.INSERT); }
  public BatchStatement batchUpdate(OrionType t) { return new BatchStatement(this, BatchStatement.UPDATE); }
  public BatchStatement batchDelete(OrionType t) { return new BatchStatement(this, BatchStatement.DELETE); }

  public void invokeDdl(DdlCommand ddl) { execute(ddl.toSql()); }

////////////////////////////////////////////////////////////////
// Connection
////////////////////////////////////////////////////////////////

  public void setAutoCommit(boolean on) { run(() -> conn.setAutoCommit(on)); }
  public void commit() { run(conn::commit); }
  public void rollback() { run(conn::rollback); }
  public void close() { run(conn::close); }

  public boolean isOpen()
  {
    try
    {
      return !conn.isClosed();
    }
    catch (SQLException e)
    {
      return false;
    }
  }

////////////////////////////////////////////////////////////////
// JDBC
////////////////////////////////////////////////////////////////

  interface Sql { void run() throws SQLException; }
  interface Reader { BObject read(ResultSet rs) throws SQLException; }

  private void run(Sql s)
  {
    try
    {
      s.run();
    }
    catch (SQLException e)
    {
      throw new OrionException(e.getMessage(), e);
    }
  }

  /** Runs a statement that returns no rows; every value a ? parameter. */
  public void execute(String sql, BObject... params)
  {
    try (PreparedStatement ps = prepare(sql, List.of(params), false))
    {
      ps.execute();
    }
    catch (SQLException e)
    {
      throw fail(sql, e);
    }
  }

  private List<BObject> query(String sql, List<BObject> params, Reader r)
  {
    List<BObject> rows = new ArrayList<>();
    try (PreparedStatement ps = prepare(sql, params, false); ResultSet rs = ps.executeQuery())
    {
      while (rs.next()) rows.add(r.read(rs));
    }
    catch (SQLException e)
    {
      throw fail(sql, e);
    }
    return rows;
  }

  /** The first column of the first row as text, or null. */
  String queryString(String sql, BObject... params)
  {
    List<BObject> rows = query(sql, List.of(params), rs -> javax.baja.sys.BString.make(rs.getString(1)));
    return rows.isEmpty() ? null : rows.get(0).toString();
  }

  boolean tableExists(String table)
  {
    try (ResultSet rs = conn.getMetaData().getTables(null, null, table.toUpperCase(), null))
    {
      return rs.next();
    }
    catch (SQLException e)
    {
      throw fail(table, e);
    }
  }

  private PreparedStatement prepare(String sql, List<BObject> params, boolean keys) throws SQLException
  {
    PreparedStatement ps = conn.prepareStatement(sql, keys ? Statement.RETURN_GENERATED_KEYS : Statement.NO_GENERATED_KEYS);
    for (int i = 0; i < params.size(); i++) ps.setObject(i + 1, OrionType.toJdbc(params.get(i)));
    return ps;
  }

  private static OrionException fail(String sql, SQLException e) { return new OrionException(e.getMessage() + " [" + sql + "]", e); }

  private final BOrionDatabase db;
  private final Context cx;
  private final Connection conn;
}
