// Stand-in for the host framework: SQL differences of the rdbms (HSQLDB here).
package com.tridium.rdb.jdbc;

public class RdbmsDialect
{
  public String getStringLengthFunctionName() { return "LENGTH"; }
}
