/*
 * Supplies the job that copies alarm records from the file alarm database into the Orion alarm
 * database, using the conversion settings held by this component.
 */
package com.tridium.alarmOrion.conversion.file;

import com.tridium.alarmOrion.conversion.BAlarmConversion;
import com.tridium.alarmOrion.conversion.BAlarmConversionJob;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BFileAlarmConversion
    extends BAlarmConversion
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFileAlarmConversion.class);
  
  protected BAlarmConversionJob getAlarmConversionJob()
  {
      // Each call returns a new job that holds this component and reads its settings while
      // scanning.
      return new BFileAlarmConversionJob(this);
  }
}
