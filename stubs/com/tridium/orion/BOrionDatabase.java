// Stand-in for the host framework: an ORM database on an rdbms: table names and sessions.
package com.tridium.orion;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.baja.rdb.BRdbms;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;

public class BOrionDatabase extends BObject
{
  public BOrionDatabase(BRdbms rdbms) { this.rdbms = rdbms; }

  public BRdbms getRdbms() { return rdbms; }

  /** The name its app's name factory gave the type's table, else module_TypeName. */
  public String getTableName(OrionType t)
  {
    String n = tableNames.get(t);
    return n != null ? n : t.getModuleName() + "_" + t.getTypeName();
  }

  /** A new session on its own connection; the caller closes it. */
  public OrionSession createSession(Context cx) { return new OrionSession(this, cx); }

  protected final Map<OrionType, String> tableNames = new ConcurrentHashMap<>();
  private final BRdbms rdbms;
}
