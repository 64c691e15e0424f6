// Stand-in for the host framework: the rdbms under the type rdbOracle:OracleDatabase (the same HSQLDB rdbms here).
package com.tridium.rdbOracle;

import javax.baja.rdb.BRdbms;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BOracleDatabase extends BRdbms
{
  public BOracleDatabase() {}
  public BOracleDatabase(String url) { super(url); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOracleDatabase.class);
}
