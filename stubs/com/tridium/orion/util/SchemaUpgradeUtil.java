// Stand-in for the host framework: DDL helpers for schema upgraders.
package com.tridium.orion.util;

import com.tridium.orion.BLocalOrionDatabase;
import com.tridium.orion.OrionType;
import javax.baja.rdb.ddl.DdlCommand;
import javax.baja.sys.Property;

public class SchemaUpgradeUtil
{
  /** ALTER TABLE t ALTER COLUMN c <the property's current SQL type>; it fails when stored values do not fit. */
  public static DdlCommand alterColumn(OrionType t, Property p, BLocalOrionDatabase db)
  {
    return new DdlCommand("ALTER TABLE " + db.getTableName(t) + " ALTER COLUMN " + p.getName() + " " + OrionType.sqlType(p));
  }
}
