/*
 * Supplies the job that copies alarm rows from the relational alarm database into the Orion alarm
 * database, using the conversion settings held by this component.
 */
package com.tridium.alarmOrion.conversion.rdb;

import com.tridium.alarmOrion.conversion.BAlarmConversion;
import com.tridium.alarmOrion.conversion.BAlarmConversionJob;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BRdbAlarmConversion
    extends BAlarmConversion
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRdbAlarmConversion.class);
  
  protected BAlarmConversionJob getAlarmConversionJob()
  {
      // Each call returns a new job bound to this component's settings.
      return new BRdbAlarmConversionJob(this);
  }
}
