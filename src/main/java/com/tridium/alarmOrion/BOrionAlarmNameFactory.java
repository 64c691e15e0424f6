/*
 * Supplies Orion table names for the alarm types. When the database's RDBMS type spec equals the
 * Oracle spec, source-order and facet-value types get fixed prefixed table names. Every other
 * type, and every other database, uses the inherited naming.
 */
package com.tridium.alarmOrion;

import com.tridium.orion.BNameFactory;
import com.tridium.orion.BOrionDatabase;
import com.tridium.orion.OrionType;

import javax.baja.agent.BIAgent;
import javax.baja.alarmOrion.BOrionAlarmFacetValue;
import javax.baja.alarmOrion.BOrionAlarmSourceOrder;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

public class BOrionAlarmNameFactory
  extends BNameFactory
  implements BIAgent
{
  public static final Type TYPE = Sys.loadType(BOrionAlarmNameFactory.class);
  /**
   * @see javax.baja.sys.BValue#getType
   */
  public Type getType() { return TYPE; }

  /////////////////////////////////////////////////////////////////
  // Overrides
  /////////////////////////////////////////////////////////////////

  public String getTableName(BOrionDatabase database, OrionType ot)
  {
    // The test compares type specs, so only a database whose RDBMS type spec equals
    // rdbOracle:OracleDatabase takes this branch. A subtype with a different spec gets the
    // inherited names.
    if (database.getRdbms().getType().getTypeSpec().equals(ORACLE))
    {
      if (ot.equals(BOrionAlarmSourceOrder.TYPE))
      {
        return  "alarmOrion_SourceOrder";
      }
      else if (ot.equals(BOrionAlarmFacetValue.TYPE))
      {
        return "alarmOrion_FacetValue";
      }
      else
      {
        return super.getTableName(database, ot);
      }
    }
    else
    {
      return super.getTableName(database, ot);
    }
  }

  /**
   * Compared by value against the type spec of the database's RDBMS in getTableName.
   */
  private static final BTypeSpec ORACLE = BTypeSpec.make("rdbOracle:OracleDatabase");
}
