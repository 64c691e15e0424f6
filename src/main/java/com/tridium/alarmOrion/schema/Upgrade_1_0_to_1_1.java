/*
 * Moves the Orion alarm database schema from version 1.0 to 1.1. It adds one column for each of
 * five alarm-class statistic properties, then recomputes those statistics through the alarm
 * service's database. The recalculation comes last, after every column has been added.
 */
package com.tridium.alarmOrion.schema;

import com.tridium.orion.BIOrionApp;
import com.tridium.orion.BLocalOrionDatabase;
import com.tridium.orion.BOrionObject;
import com.tridium.orion.BSchemaVersion;
import com.tridium.orion.ISchemaUpgrader;
import com.tridium.orion.OrionSession;
import com.tridium.orion.OrionType;

import javax.baja.alarmOrion.BOrionAlarmClass;
import javax.baja.alarmOrion.BOrionAlarmDatabase;
import javax.baja.alarmOrion.BOrionAlarmService;
import javax.baja.rdb.ddl.AddColumn;
import javax.baja.rdb.ddl.Column;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;

/**
 * This class updates the alarm database schema from version 1.0 to 1.1
 *
 */
public class Upgrade_1_0_to_1_1 implements ISchemaUpgrader
{
  private static final BSchemaVersion FROM_VERSION = BSchemaVersion.make("1.0");
  private static final BSchemaVersion TO_VERSION   = BSchemaVersion.make("1.1");
  
  /** Returns the version of the Schema before the update */
  public BSchemaVersion getFromVersion() { return FROM_VERSION; }

  /** Returns the version of the Schema after the update */
  public BSchemaVersion getToVersion() { return TO_VERSION; }
  
  /**
   * Upgrade the schema: adds the alarm class statistics columns and
   * recalculates the alarm class statistics.
   */
  public void upgrade(BLocalOrionDatabase localDatabase, BIOrionApp app, OrionSession orionSession) throws Exception
  {
    // The properties are named through BOrionAlarmClass. Each resulting column goes into the table
    // of that property's own declaring type.
    Property[] properties = {
                              BOrionAlarmClass.unackedAlarmCount, 
                              BOrionAlarmClass.openAlarmCount, 
                              BOrionAlarmClass.inAlarmCount, 
                              BOrionAlarmClass.totalAlarmCount, 
                              BOrionAlarmClass.timeOfLastAlarm
                            };
    
    for (int i = 0; i < properties.length; i++)
    {
      // The column's default value is the property's value on the declaring type's shared
      // instance, read through a cast to BOrionObject. The width comes from BOrionObject.getWidth
      // for the same property.
      Column columnToAdd = Column.make(properties[i].getName(),
                                       properties[i].getType(),
                                       ((BOrionObject) properties[i].getDeclaringType().getInstance()).get(properties[i]),
                                       BOrionObject.getWidth(properties[i]));
      
      // The declaring type is cast to OrionType so the local database can map it to its table
      // name.
      String tableName = localDatabase.getTableName((OrionType) properties[i].getDeclaringType());
 
      // Each column is added by its own DDL call. An exception here leaves upgrade at once, so
      // later columns are not added and the statistics are not recalculated.
      orionSession.invokeDdl(new AddColumn(tableName, columnToAdd));
    }
    
    // The alarm database comes from the globally registered alarm service, not from the app or
    // session arguments.
    BOrionAlarmDatabase alarmDatabase = (BOrionAlarmDatabase)((BOrionAlarmService)Sys.getService(BOrionAlarmService.TYPE)).getAlarmDb();
    alarmDatabase.recalculateAlarmClassStatistics();
  }
}
