/*
 * Base job for alarm conversions. Subclasses keep the converted, failed and total record counts in
 * the protected fields, and the getters expose them to the polling component. progress turns the
 * counts into a percentage. success, canceled and failed log the two counts and complete the job
 * with the matching state. failed reports a cancel instead when the job is canceling or the error
 * is an interruption or a job cancel.
 */
package com.tridium.alarmOrion.conversion;

import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.job.BSimpleJob;
import javax.baja.job.JobCancelException;
import javax.baja.job.JobLogItem;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BAlarmConversionJob
  extends BSimpleJob
{
  protected double recordsConverted = 0;
  protected double recordsFailed = 0;
  protected double recordsTotal = 0;

  public BAlarmConversionJob() {}
  public BAlarmConversionJob(BAlarmConversion cv) {}

  public void doRun()
  {
    try
    {
      ((BJob) getType().getInstance()).submit(null);
    }
    catch (Exception e)
    {
      // Any exception from creating or submitting the instance goes through failed, which may
      // record it as a cancel.
      failed(e);
    }
  }

  protected void progress()
  {
    // Percentage of records finished out of the total. With 30 succeeded, 10 failed and 80 in
    // total it reports 50. A total of zero divides in double: nothing finished gives NaN, which
    // the int cast turns into 0, and any finished gives infinity, which becomes Integer.MAX_VALUE.
    progress((int)((getSucceeded() + getFailed()) / recordsTotal * 100));
  }

  public void success()
  {
    log().success("Conversion Success ["+(int)getSucceeded()+" converted, "+(int)getFailed()+" failed]");
    complete(BJobState.success);
  }

  public void canceled()
  {
    log().add(new JobLogItem(2, "Conversion Canceled ["+(int)getSucceeded()+" converted, "+(int)getFailed()+" failed]"));
    complete(BJobState.canceled);
  }

  public void failed(Throwable error)
  {
    // The canceling state is checked first, so any error thrown while a cancel is in progress is
    // logged as a cancel rather than a failure.
    if (getJobState()==BJobState.canceling || error instanceof InterruptedException || error instanceof JobCancelException)
    {
      canceled();
      return;
    }

    log().failed("Conversion Failed ["+(int)getSucceeded()+" converted, "+(int)getFailed()+" failed]", error);
    complete(BJobState.failed);
  }

  /**
   * Failed records count as done, so remaining reaches zero once every record has either converted
   * or failed.
   */
  public double getRemaining() { return recordsTotal - (recordsConverted + recordsFailed); }
  public double getSucceeded() { return recordsConverted; }
  public double getFailed() { return recordsFailed; }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BAlarmConversionJob.class);
  /**
   * @see javax.baja.sys.BValue#getType
   */
  public Type getType() { return TYPE; }
}
