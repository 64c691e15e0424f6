/*
 * Base for alarm database jobs run as Runnables. run times the subclass's doRun and, if the alarm
 * service has a transaction statistics child, passes the first such child the subclass's simple
 * name and the elapsed time through its transactionProcessed action. Without that child, the
 * timing is discarded.
 */
package com.tridium.alarmOrion.transactions;

import javax.baja.alarmOrion.BOrionAlarmService;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;

public abstract class AlarmRecordTransaction implements Runnable
{
  public final void run()
  {
    BAbsTime start = BAbsTime.now();
    doRun();
    BOrionAlarmService alarmService = (BOrionAlarmService)Sys.getService(BOrionAlarmService.TYPE);
    Object[] statsArray = alarmService.getChildren(BOrionAlarmTransactionStatistics.class);
    if (statsArray.length > 0)
    {
      BOrionAlarmTransactionStatistics stats = (BOrionAlarmTransactionStatistics)statsArray[0];
      BRelTime processTime = start.delta(BAbsTime.now()).abs();
      BComponent data = new BComponent();
      data.add("className", BString.make(getClass().getSimpleName()));
      data.add("processTime", processTime);
      stats.transactionProcessed(data);
    }
  }
  
  public abstract void doRun();
}
