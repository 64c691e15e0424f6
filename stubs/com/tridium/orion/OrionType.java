// Stand-in for the host framework: the type of a persisted object: its columns and how values map to SQL.
package com.tridium.orion;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import javax.baja.naming.BOrd;
import javax.baja.sys.*;
import javax.baja.util.BUuid;

public class OrionType extends Type
{
  public OrionType(Class c) { super(c); }

  protected OrionType(String module, String name) { super(null, module, name); }

  /** The persisted properties: the frozen ones that are not transient. */
  public Property[] getColumns()
  {
    List<Property> cols = new ArrayList<>();
    for (Property p : getProperties()) if ((p.getFlags() & Flags.TRANSIENT) == 0) cols.add(p);
    return cols.toArray(new Property[0]);
  }

  /** The column marked with BOrionObject.ID_KEY, or null. */
  public Property getIdProperty()
  {
    for (Property p : getColumns()) if (p.getFacets().get("idKey") != null) return p;
    return null;
  }

  /** The column of that name, ignoring case, or null. */
  public Property getColumn(String name)
  {
    for (Property p : getColumns()) if (p.getName().equalsIgnoreCase(name)) return p;
    return null;
  }

  /** An object of this type from the current row: each result column sets the property of its name. */
  public BObject readRow(ResultSet rs) throws SQLException
  {
    BComplex o = (BComplex)getInstance();
    ResultSetMetaData md = rs.getMetaData();
    for (int i = 1; i <= md.getColumnCount(); i++)
    {
      Property p = getColumn(md.getColumnLabel(i));
      if (p != null) o.set(p, read(rs, i, null, p.getDefaultValue()), null);
    }
    return o;
  }

////////////////////////////////////////////////////////////////
// Value mapping
////////////////////////////////////////////////////////////////

  /** The SQL type of a column holding values of class c. */
  public static String sqlType(Class c, int width)
  {
    if (c == BInteger.class || c == BRef.class || BFrozenEnum.class.isAssignableFrom(c)) return "INTEGER";
    if (c == BBoolean.class) return "BOOLEAN";
    if (c == BAbsTime.class) return "BIGINT";
    if (c == BDate.class) return "DATE";
    if (c == BDouble.class) return "DOUBLE";
    return "VARCHAR(" + (width > 0 ? width : 255) + ")";
  }

  public static String sqlType(Property p) { return sqlType(p.getDefaultValue().getClass(), BOrionObject.getWidth(p)); }

  /** The JDBC value of a host value: ids for refs (null when unset), ordinals for enums, text for the rest. */
  public static Object toJdbc(BObject v)
  {
    if (v == null) return null;
    if (v instanceof BInteger) return ((BInteger)v).getInt();
    if (v instanceof BBoolean) return ((BBoolean)v).getBoolean();
    if (v instanceof BAbsTime) return ((BAbsTime)v).getMillis();
    if (v instanceof BDate) return ((BDate)v).toLocalDate();
    if (v instanceof BDouble) return ((BDouble)v).getDouble();
    if (v instanceof BFrozenEnum) return ((BFrozenEnum)v).getOrdinal();
    if (v instanceof BRef) return ((BRef)v).getId() < 0 ? null : ((BRef)v).getId();
    return v.toString();
  }

  /** Column i read as a value of class c (or of proto's class); proto for SQL NULL. */
  public static BValue read(ResultSet rs, int i, Class c, BValue proto) throws SQLException
  {
    if (proto != null) c = proto.getClass();
    Object o = rs.getObject(i);
    if (o == null) return proto;
    if (c == BInteger.class) return BInteger.make(rs.getInt(i));
    if (c == BBoolean.class) return BBoolean.make(rs.getBoolean(i));
    if (c == BAbsTime.class) return BAbsTime.make(rs.getLong(i));
    if (c == BDate.class) return BDate.make(rs.getObject(i, LocalDate.class));
    if (c == BDouble.class) return BDouble.make(rs.getDouble(i));
    if (c == BUuid.class) return BUuid.make(rs.getString(i));
    if (c == BOrd.class) return BOrd.make(rs.getString(i));
    if (c == BRef.class) return BRef.make(((BRef)proto).getTargetSpec(), rs.getInt(i));
    if (c != null && BFrozenEnum.class.isAssignableFrom(c)) return BFrozenEnum.make(c, rs.getInt(i));
    return BString.make(rs.getString(i));
  }

  /** An SQL literal of a value, for DDL, which takes no parameters. */
  public static String literal(BObject v)
  {
    Object o = toJdbc(v);
    if (o == null || o instanceof Number || o instanceof Boolean) return String.valueOf(o).toUpperCase();
    if (o instanceof LocalDate) return "DATE '" + o + "'";
    return "'" + o.toString().replace("'", "''") + "'";
  }
}
