/*
 * Moves the alarm database schema from 1.2 to 1.3 by altering the width of the BOrionAlarmSource
 * source column. If that alteration throws and the new source length is smaller than the old one,
 * it selects every source row whose stored text is longer than the new limit. For each such row it
 * deletes the alarm records reached through the source's order rows, then deletes the source. It
 * then retries the alteration and recalculates the alarm class statistics. Any failure in that
 * cleanup path is logged and swallowed, so upgrade returns normally either way.
 */
package com.tridium.alarmOrion.schema;

import com.tridium.orion.BIOrionApp;
import com.tridium.orion.BLocalOrionDatabase;
import com.tridium.orion.BRef;
import com.tridium.orion.BSchemaVersion;
import com.tridium.orion.ISchemaUpgrader;
import com.tridium.orion.OrionCursor;
import com.tridium.orion.OrionSession;
import com.tridium.orion.sql.PropertyValue;
import com.tridium.orion.util.SchemaUpgradeUtil;
import com.tridium.rdb.jdbc.RdbmsDialect;

import javax.baja.alarm.BAlarmService;
import javax.baja.alarmOrion.BOrionAlarmDatabase;
import javax.baja.alarmOrion.BOrionAlarmRecord;
import javax.baja.alarmOrion.BOrionAlarmService;
import javax.baja.alarmOrion.BOrionAlarmSource;
import javax.baja.alarmOrion.BOrionAlarmSourceOrder;
import javax.baja.sys.Sys;

public class Upgrade_1_2_to_1_3 implements ISchemaUpgrader
{
  private static final BSchemaVersion FROM_VERSION = BSchemaVersion.make("1.2");
  private static final BSchemaVersion TO_VERSION   = BSchemaVersion.make("1.3");

  /** Returns the version of the Schema before the update */
  public BSchemaVersion getFromVersion()
  {
    return FROM_VERSION;
  }

  /** Returns the version of the Schema after the update */
  public BSchemaVersion getToVersion()
  {
    return TO_VERSION;
  }

  /**
   * Upgrade the schema: resizes the BOrionAlarmSource.source column. If that fails,
   * sources that are too long are removed along with their alarms, the resize is retried and the
   * alarm class statistics are recalculated.
   */
  public void upgrade(BLocalOrionDatabase localDatabase, BIOrionApp app, OrionSession orionSession) throws Exception
  {
    try
    {
      BAlarmService.logger.message("Attempting to resize BOrionAlarmSource.source...");
      // Any exception from this first attempt, whatever its cause, sends control into the catch
      // block.
      orionSession.invokeDdl(SchemaUpgradeUtil.alterColumn(BOrionAlarmSource.ORION_TYPE, BOrionAlarmSource.source, localDatabase));
      BAlarmService.logger.message("Width change for BOrionAlarmSource.source complete.");
    }
    catch(Exception e)
    {
      BAlarmService.logger.trace("Problem resizing database since some BOrionAlarmSource data is too long.", e);
      // Cleanup only happens when the limit shrank. Otherwise the first failure is only traced,
      // and the resize is not retried.
      if(BOrionAlarmSource.SOURCE_LENGTH < BOrionAlarmSource.OLD_SOURCE_LENGTH)
      {
        BAlarmService.logger.warning("Removing records of BOrionAlarmSource length of 256 to comply with new limit of " +
            BOrionAlarmSource.SOURCE_LENGTH + "...");
        try
        {
          String tableName = orionSession.getOrionDatabase().getTableName(BOrionAlarmSource.ORION_TYPE);
          // The query is built as SQL text: the dialect's string-length function applied to the
          // source column, compared with SOURCE_LENGTH. If SOURCE_LENGTH were 200, a 256-character
          // source would match and a 200-character one would not.
          OrionCursor cursor =
              orionSession.select(
                  BOrionAlarmSource.ORION_TYPE,
                  "select * from " + tableName + " where "
                      + ((RdbmsDialect) orionSession.getRdbmsContext()).getStringLengthFunctionName() + "(" + tableName + "." + BOrionAlarmSource.source.getName()
                      + ") > " + BOrionAlarmSource.SOURCE_LENGTH);

          while(cursor.next())
          {
            BOrionAlarmSource source = (BOrionAlarmSource) cursor.get();
            // Source order rows reference their source by BRef, so this finds every alarm that
            // lists the oversized source.
            OrionCursor orderCursor =
                orionSession.select(BOrionAlarmSourceOrder.ORION_TYPE,
                                    new PropertyValue(BOrionAlarmSourceOrder.alarmSource, BRef.make(source)));
            while(orderCursor.next())
            {
              BOrionAlarmRecord record =
                  ((BOrionAlarmSourceOrder) orderCursor.get()).resolveAlarm(orionSession);
              // resolveAlarm can yield null when no alarm is found for the order row; such rows
              // are skipped.
              if(record != null)
              {
                orionSession.delete(record);
              }
            }
            BAlarmService.logger.warning(source.getSource().toString().length() + " > " + BOrionAlarmSource.SOURCE_LENGTH
                + ", removing all records associated with " + source.getSource());
            // The source is deleted only after all alarms that point to it have been deleted.
            orionSession.delete(source);
          }

          BAlarmService.logger.message("Attempting to resize BOrionAlarmSource.source again...");
          // The retry uses the same alterColumn DDL as the first attempt. The statistics are
          // recalculated only after the retry succeeds, because alarms were removed.
          orionSession.invokeDdl(SchemaUpgradeUtil.alterColumn(BOrionAlarmSource.ORION_TYPE, BOrionAlarmSource.source, localDatabase));
          BAlarmService.logger.message("Width change for BOrionAlarmSource.source completed on second attempt.");
          BOrionAlarmDatabase alarmDatabase = (BOrionAlarmDatabase)((BOrionAlarmService)Sys.getService(BOrionAlarmService.TYPE)).getAlarmDb();
          alarmDatabase.recalculateAlarmClassStatistics();
        }
        catch(Exception ex)
        {
          // A failure anywhere in the cleanup or the retry ends here and is not rethrown.
          BAlarmService.logger.error("Upgrade_1_2_to_1_3 Schema Upgrade either not needed or failed", ex);
        }
      }
    }
  }
}
