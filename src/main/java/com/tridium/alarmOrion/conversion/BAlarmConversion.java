/*
 * Base component for alarm conversions, which may only be placed under an Orion alarm service. The
 * run action submits the job a subclass supplies and schedules repeated update actions. Each
 * update copies the job's remaining, succeeded and failed counts into properties while the job is
 * alive. Once no live job is found, polling stops, running is cleared and the counts return to
 * zero.
 */
package com.tridium.alarmOrion.conversion;

import com.tridium.alarm.BTextCustomizer;
import com.tridium.alarm.BTextOp;

import javax.baja.alarmOrion.BOrionAlarmService;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Clock;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

/**
 * BAlarmConversion is the base for alarm conversions run on the
 * OrionAlarmService.
 *
 */
public abstract class BAlarmConversion
  extends BComponent
{
  public static final Property running = newProperty(11, false, null);
  public boolean getRunning() { return getBoolean(running); }
  public void setRunning(boolean v) { setBoolean(running, v, null); }

  public static final Property remaining = newProperty(11, 0, BFacets.make("precision",0));
  public double getRemaining() { return getDouble(remaining); }
  public void setRemaining(double v) { setDouble(remaining, v, null); }

  public static final Property succeeded = newProperty(11, 0, BFacets.make("precision",0));
  public double getSucceeded() { return getDouble(succeeded); }
  public void setSucceeded(double v) { setDouble(succeeded, v, null); }

  public static final Property failed = newProperty(11, 0, BFacets.make("precision",0));
  public double getFailed() { return getDouble(failed); }
  public void setFailed(double v) { setDouble(failed, v, null); }

  public static final Property alarmClass = newProperty(0, "%alarmClass%", BFacets.make("fieldEditor", BString.make("alarm:DeviceExtAlarmClassFE")));
  public String getAlarmClass() { return getString(alarmClass); }
  public void setAlarmClass(String v) { setString(alarmClass, v, null); }

  public static final Property sourceName = newProperty(0, new BTextCustomizer(BTextOp.useExisting, BFormat.make("%displayName%:")), null);
  public BTextCustomizer getSourceName() { return (BTextCustomizer)get(sourceName); }
  public void setSourceName(BTextCustomizer v) { set(sourceName, v, null); }

  public static final Property changeLastUpdated = newProperty(0, false, null);
  public boolean getChangeLastUpdated() { return getBoolean(changeLastUpdated); }
  public void setChangeLastUpdated(boolean v) { setBoolean(changeLastUpdated, v, null); }

  public static final Action run = newAction(0, null);
  public static final Action update = newAction(4, null);

  /**
   * Supplies the job that doRun submits and that doUpdate then polls for counts and liveness.
   */
  protected abstract BAlarmConversionJob getAlarmConversionJob();

  ////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BAlarmConversion.class);
  /**
   * @see javax.baja.sys.BValue#getType
   */
  public Type getType() { return TYPE; }

  /**
   * Only a component whose type is the Orion alarm service type, or a subtype of it, may hold a
   * conversion.
   */
  public boolean isParentLegal(BComponent comp)
  {
    return comp.getType().is(BOrionAlarmService.TYPE);
  }

  private static final BIcon icon = BIcon.std("fileConverter.png");

  private Clock.Ticket ticket;

  public void run()     { invoke(run, null, null); }
  public void update()  { invoke(update, null, null); }

  public void doRun()
  {
    // isRunning is the component's running state in its station, not the running property set
    // below.
    if (!isRunning())
      throw new BajaRuntimeException("Converter must be on alarm service to run.");
    if (job != null && job.isAlive())
      throw new BajaRuntimeException("Conversion is already running.");

    setRemaining(0.0);
    setSucceeded(0.0);
    setFailed(0.0);
    setRunning(true);

    // A fresh job is requested on every run and replaces the previous reference, which is only
    // allowed once the old job is no longer alive.
    job = getAlarmConversionJob();
    job.submit(null);
    // One update runs after 1 second, then another every 3 seconds. Only the periodic ticket is
    // kept, since the one-shot needs no cancelling; the last run's ticket is cancelled first.
    if (ticket != null) ticket.cancel();
    Clock.schedule(this, BRelTime.makeSeconds(1), update, null);
    ticket = Clock.schedulePeriodically(this, BRelTime.makeSeconds(3), update, null);
  }

  private BAlarmConversionJob job = null;

  public void doUpdate()
  {
    if (!isRunning())
      throw new BajaRuntimeException("Converter must be on alarm service to run.");

    // While the job lives, its counts are copied each poll. For example, 120 total with 50
    // converted and 10 failed shows remaining 60.
    if (job!=null && job.isAlive())
    {
      setRunning(true);
      setRemaining(job.getRemaining());
      setSucceeded(job.getSucceeded());
      setFailed(job.getFailed());
      // If the job ended while its counters were being copied, polling stops here, running is
      // cleared and the copied figures stay shown.
      if (!job.isAlive())
      {
        setRunning(false);
        if (ticket != null && !ticket.isExpired())
          ticket.cancel();
      }
    }
    else
    {
      // With no live job, whether none was started or it has already ended, the counts return to
      // zero. Figures from a finished job are therefore cleared at the first poll after it ends,
      // unless the check above caught the end.
      setRunning(false);
      setRemaining(0.0);
      setSucceeded(0.0);
      setFailed(0.0);

      if (ticket != null && !ticket.isExpired())
        ticket.cancel();
    }

  }
  public BIcon getIcon()
  {
    return icon;
  }
}
