// Stand-in for the host framework: what "orion:" names: one ORM database per rdbms.
package com.tridium.orion;

import java.util.IdentityHashMap;
import java.util.Map;
import javax.baja.rdb.BRdbms;
import javax.baja.sys.BObject;

public class BOrionSpace extends BObject
{
  /** The database of the rdbms; the first call creates and upgrades the tables of the station's apps. */
  public synchronized BOrionDatabase getOrionDatabase(BRdbms rdbms)
  {
    BLocalOrionDatabase db = dbs.get(rdbms);
    if (db != null) return db;
    db = new BLocalOrionDatabase(rdbms);
    // Registered first: an upgrader opens its own sessions through this same call.
    dbs.put(rdbms, db);
    try
    {
      db.init();
    }
    catch (RuntimeException e)
    {
      dbs.remove(rdbms);
      throw e;
    }
    return db;
  }

  private final Map<BRdbms, BLocalOrionDatabase> dbs = new IdentityHashMap<>();
}
