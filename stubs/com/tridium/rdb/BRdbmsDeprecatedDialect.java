// Stand-in for the host framework: what an rdbms supports, for readers of legacy tables.
package com.tridium.rdb;

import javax.baja.rdb.BRdbms;
import javax.baja.sys.BObject;

public class BRdbmsDeprecatedDialect extends BObject
{
  public static BRdbmsDeprecatedDialect make(BRdbms rdbms) { return new BRdbmsDeprecatedDialect(); }

  public boolean supportsTimestamp() { return true; }
}
