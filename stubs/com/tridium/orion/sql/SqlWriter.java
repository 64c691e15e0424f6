// Stand-in for the host framework: builds one SQL statement: its text, its ? values and its FROM extents.
package com.tridium.orion.sql;

import com.tridium.orion.BOrionDatabase;
import com.tridium.orion.OrionType;
import java.util.ArrayList;
import java.util.List;
import javax.baja.query.BExpression;
import javax.baja.sys.BObject;
import javax.baja.sys.Property;

public class SqlWriter
{
  /** A statement over the main extent; more extents join as fields name them. */
  public SqlWriter(BOrionDatabase db, BSqlExtent main)
  {
    this.db = db;
    mainAliased = mainDeclared = main.getAlias() != null;
    names.add(mainAliased ? sanitize(main.getAlias()) : db.getTableName(main.getOrionType()));
    types.add(main.getOrionType());
  }

  /** Appends SQL text, an expression, or else a value as a ? parameter. */
  public SqlWriter append(Object part)
  {
    if (part instanceof String) sql.append((String)part);
    else if (part instanceof BExpression) ((BExpression)part).write(this);
    else
    {
      sql.append('?');
      params.add((BObject)part);
    }
    return this;
  }

  public List<BObject> getParams() { return params; }
  public String toString() { return sql.toString(); }
  StringBuilder buffer() { return sql; }

  /**
   * The name of an extent in this statement, adding it when new. An unaliased extent is named after its
   * table, and one of the main type is the main extent; an aliased extent of the main type names the
   * main extent while that has no alias.
   */
  public String name(BSqlExtent e)
  {
    OrionType t = e.getOrionType();
    if (e.getAlias() == null && t == types.get(0) && !mainDeclared) return names.get(0);
    String n = e.getAlias() == null ? db.getTableName(t) : sanitize(e.getAlias());
    if (names.contains(n)) return n;
    if (e.getAlias() != null && t == types.get(0) && !mainAliased)
    {
      mainAliased = true;
      names.set(0, n);
      return n;
    }
    names.add(n);
    types.add(t);
    return n;
  }

  /** alias.column of a field: on its extent, else on the first extent (main first) whose type has the property. */
  public String column(BSqlField f)
  {
    Property p = f.getProperty();
    if (f.getExtent() != null) return name(f.getExtent()) + "." + p.getName();
    for (int i = 0; i < types.size(); i++)
      if (types.get(i).getProperty(p.getName()) == p) return names.get(i) + "." + p.getName();
    if (f.getOrionType() != null) return name(new BSqlExtent(f.getOrionType())) + "." + p.getName();
    return names.get(0) + "." + p.getName();
  }

  public String getMainName() { return names.get(0); }

  /** "table alias, ..." of every extent named so far. */
  public String fromList()
  {
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < names.size(); i++)
    {
      String table = db.getTableName(types.get(i));
      s.append(i > 0 ? ", " : "").append(table).append(names.get(i).equals(table) ? "" : " " + names.get(i));
    }
    return s.toString();
  }

  /** A valid identifier: other characters become _ and their hex code. */
  static String sanitize(String alias)
  {
    StringBuilder s = new StringBuilder();
    for (char c : alias.toCharArray())
      s.append(c < 128 && (Character.isLetterOrDigit(c) || c == '_') ? String.valueOf(c) : "_" + Integer.toHexString(c));
    return s.toString();
  }

  private final BOrionDatabase db;
  private final StringBuilder sql = new StringBuilder();
  private final List<BObject> params = new ArrayList<>();
  private final List<String> names = new ArrayList<>();
  private final List<OrionType> types = new ArrayList<>();
  private boolean mainDeclared, mainAliased;
}
