// Stand-in for the host framework: a parsed BQL query.
package javax.baja.bql;

import com.tridium.bql.SelectQuery;

public abstract class BqlQuery
{
  /** Parses "select * where COND and COND ..." (see SelectQuery). */
  public static BqlQuery make(String bql) { return new SelectQuery(bql); }
}
