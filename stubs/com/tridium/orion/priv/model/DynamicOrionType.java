// Stand-in for the host framework: an ORM type made at run time from properties; its rows are BDynamicOrionObjects.
package com.tridium.orion.priv.model;

import com.tridium.orion.OrionType;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;

public class DynamicOrionType extends OrionType
{
  /** A type that is in no registry, with these properties as its columns. */
  public static DynamicOrionType makeTemporary(Property[] props) { return new DynamicOrionType(props); }

  private DynamicOrionType(Property[] props)
  {
    super("orion", "DynamicOrionObject");
    setSlots(List.of(props), List.of());
  }

  /** Each property takes the value of the result column of its name (ignoring case), else its default. */
  public BObject readRow(ResultSet rs) throws SQLException
  {
    Property[] props = getColumns();
    String[] names = new String[props.length];
    BValue[] values = new BValue[props.length];
    ResultSetMetaData md = rs.getMetaData();
    for (int i = 0; i < props.length; i++)
    {
      names[i] = props[i].getName();
      values[i] = props[i].getDefaultValue();
      for (int c = 1; c <= md.getColumnCount(); c++)
        if (md.getColumnLabel(c).equalsIgnoreCase(names[i])) values[i] = read(rs, c, null, values[i]);
    }
    return new BDynamicOrionObject(names, values);
  }
}
