package com.tridium.alarmOrion.transactions;

import javax.baja.alarmOrion.BOrionAlarmService;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;
import javax.baja.util.Queue;

/**
 * Live statistics for the alarm transaction queue, refreshed every updateRate; per-transaction
 * counters are added as dynamic properties.
 */
public class BOrionAlarmTransactionStatistics extends BComponent
{
////////////////////////////////////////////////////////////////
// Slots
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>QueueSize</code> property.
   * @see #getQueueSize()
   * @see #setQueueSize(int)
   */
  public static final Property queueSize = newProperty(11, 0, BFacets.make(BFacets.PRECISION, BInteger.make(0)));

  /**
   * Get the <code>QueueSize</code> property.
   * @see #queueSize
   */
  public int getQueueSize() { return getInt(queueSize); }

  /**
   * Set the <code>QueueSize</code> property.
   * @see #queueSize
   */
  public void setQueueSize(int v) { setInt(queueSize, v, null); }

  /**
   * Slot for the <code>ProcessRate</code> property.
   * @see #getProcessRate()
   * @see #setProcessRate(double)
   */
  public static final Property processRate = newProperty(11, 0, BFacets.make(BFacets.UNITS, BUnit.getUnit("per minute"), BFacets.PRECISION, BInteger.make(0)));

  /**
   * Get the <code>ProcessRate</code> property.
   * @see #processRate
   */
  public double getProcessRate() { return getDouble(processRate); }

  /**
   * Set the <code>ProcessRate</code> property.
   * @see #processRate
   */
  public void setProcessRate(double v) { setDouble(processRate, v, null); }

  /**
   * Slot for the <code>PeekProcessRate</code> property.
   * @see #getPeekProcessRate()
   * @see #setPeekProcessRate(double)
   */
  public static final Property peekProcessRate = newProperty(11, 0, BFacets.make(BFacets.UNITS, BUnit.getUnit("per minute"), BFacets.PRECISION, BInteger.make(0)));

  /**
   * Get the <code>PeekProcessRate</code> property.
   * @see #peekProcessRate
   */
  public double getPeekProcessRate() { return getDouble(peekProcessRate); }

  /**
   * Set the <code>PeekProcessRate</code> property.
   * @see #peekProcessRate
   */
  public void setPeekProcessRate(double v) { setDouble(peekProcessRate, v, null); }

  /**
   * Slot for the <code>EnqueueRate</code> property.
   * @see #getEnqueueRate()
   * @see #setEnqueueRate(double)
   */
  public static final Property enqueueRate = newProperty(11, 0, BFacets.make(BFacets.UNITS, BUnit.getUnit("per minute"), BFacets.PRECISION, BInteger.make(0)));

  /**
   * Get the <code>EnqueueRate</code> property.
   * @see #enqueueRate
   */
  public double getEnqueueRate() { return getDouble(enqueueRate); }

  /**
   * Set the <code>EnqueueRate</code> property.
   * @see #enqueueRate
   */
  public void setEnqueueRate(double v) { setDouble(enqueueRate, v, null); }

  /**
   * Slot for the <code>PeekEnqueueRate</code> property.
   * @see #getPeekEnqueueRate()
   * @see #setPeekEnqueueRate(double)
   */
  public static final Property peekEnqueueRate = newProperty(11, 0, BFacets.make(BFacets.UNITS, BUnit.getUnit("per minute"), BFacets.PRECISION, BInteger.make(0)));

  /**
   * Get the <code>PeekEnqueueRate</code> property.
   * @see #peekEnqueueRate
   */
  public double getPeekEnqueueRate() { return getDouble(peekEnqueueRate); }

  /**
   * Set the <code>PeekEnqueueRate</code> property.
   * @see #peekEnqueueRate
   */
  public void setPeekEnqueueRate(double v) { setDouble(peekEnqueueRate, v, null); }

  /**
   * Slot for the <code>AlarmCount</code> property.
   * @see #getAlarmCount()
   * @see #setAlarmCount(int)
   */
  public static final Property alarmCount = newProperty(11, 0, BFacets.make(BFacets.PRECISION, BInteger.make(0)));

  /**
   * Get the <code>AlarmCount</code> property.
   * @see #alarmCount
   */
  public int getAlarmCount() { return getInt(alarmCount); }

  /**
   * Set the <code>AlarmCount</code> property.
   * @see #alarmCount
   */
  public void setAlarmCount(int v) { setInt(alarmCount, v, null); }

  /**
   * Slot for the <code>Update</code> action.
   * @see #update()
   */
  public static final Action update = newAction(4, null);

  /**
   * Invoke the <code>Update</code> action.
   * @see #update
   */
  public void update() { invoke(update, null, null); }

  /**
   * Slot for the <code>TransactionEnqueued</code> action.
   * @see #transactionEnqueued()
   */
  public static final Action transactionEnqueued = newAction(4, null);

  /**
   * Invoke the <code>TransactionEnqueued</code> action.
   * @see #transactionEnqueued
   */
  public void transactionEnqueued() { invoke(transactionEnqueued, null, null); }

  /**
   * Slot for the <code>TransactionProcessed</code> action.
   * @see #transactionProcessed(BComponent data)
   */
  public static final Action transactionProcessed = newAction(4, new BComponent(), null);

  /**
   * Invoke the <code>TransactionProcessed</code> action.
   * @see #transactionProcessed
   */
  public void transactionProcessed(BComponent data) { invoke(transactionProcessed, data, null); }

  /**
   * Slot for the <code>Reset</code> action.
   * @see #reset()
   */
  public static final Action reset = newAction(0, null);

  /**
   * Invoke the <code>Reset</code> action.
   * @see #reset
   */
  public void reset() { invoke(reset, null, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOrionAlarmTransactionStatistics.class);

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final BIcon icon = BIcon.make(BIcon.std("charts/line.png"),
                          BIcon.std("badges/alarm.png"));
  /**
   * Flag value used for the dynamic counter properties; doReset removes those that are transient.
   */
  private static final int FLAGS = 11;
  private int processedCount = 0;
  private int enqueuedCount = 0;
  private Clock.Ticket ticket;
  private static final BRelTime updateRate = BRelTime.makeSeconds(10);

////////////////////////////////////////////////////////////////
// Component overrides
////////////////////////////////////////////////////////////////

  public void started()
  {
    // Schedules the update action every 10 seconds while the component runs.
    ticket = Clock.schedulePeriodically(this, updateRate, this.update, null);
  }

  public void stopped()
  {
    if(ticket != null && !ticket.isExpired())
    {
      ticket.cancel();
    }
  }

  @Override
  public boolean isParentLegal(BComponent parent)
  {
    // Allowed only under the alarm service, and only when no other instance is already there.
    return parent.getType().is(BOrionAlarmService.TYPE) &&
           (parent.getChildren(this.getClass()).length == 0);
  }

  @Override
  public BIcon getIcon()
  {
    // A dynamic "icon" property overrides the default icon.
    BValue icon = get("icon");

    if(icon instanceof BIcon)
    {
      return (BIcon) icon;
    }
    else
    {
      return BOrionAlarmTransactionStatistics.icon;
    }
  }

////////////////////////////////////////////////////////////////
// Action callbacks
////////////////////////////////////////////////////////////////

  public void doReset()
  {
    // Removes the transient per-transaction counters so they are rebuilt from zero.
    for(Property prop : getDynamicPropertiesArray())
    {
      if(Flags.isTransient(this, prop))
      {
        remove(prop);
      }
    }

    enqueuedCount = 0;
    processedCount = 0;
    setPeekProcessRate(0);
    setPeekEnqueueRate(0);
    update();
  }

  public void doTransactionEnqueued()
  {
    enqueuedCount++;
  }

  public void doTransactionProcessed(BComponent value)
  {
    // Expects the className and processTime entries added in AlarmRecordTransaction.run.
    String className = value.get("className").toString();
    long processTime = ((BRelTime) value.get("processTime")).getMillis();
    String countName = className + "Count";
    String averageName = className + "Avg";
    String totalName = className + "Total";
    BDouble count;
    BRelTime average;
    BRelTime total;

    processedCount++;
    count = (BDouble) get(countName);

    // Counters for a transaction class are created the first time that class reports.
    if(count == null)
    {
      add(countName, count = BDouble.DEFAULT, FLAGS, BFacets.make(BFacets.PRECISION, BInteger.make(0)), null);
    }

    average = (BRelTime) get(averageName);

    if(average == null)
    {
      add(averageName, average = BRelTime.DEFAULT, FLAGS, BFacets.make("showMilliseconds", true), null);
    }

    total = (BRelTime) get(totalName);

    if(total == null)
    {
      add(totalName, total = BRelTime.DEFAULT, FLAGS, BFacets.make("showMilliseconds", true), null);
    }

    count = BDouble.make(count.getDouble() + 1);
    total = BRelTime.make(total.getMillis() + processTime);
    // Average is whole milliseconds, e.g. total 250 ms over 3 runs gives 83 ms.
    average = BRelTime.make(total.getMillis() / count.getLong());

    set(countName, count);
    set(averageName, average);
    set(totalName, total);
  }

  public void doUpdate()
  {
    BOrionAlarmService alarmService = (BOrionAlarmService)Sys.getService(BOrionAlarmService.TYPE);

    setQueueSize(((Queue) alarmService.fw(601)).size());
    setAlarmCount(alarmService.getAlarmDb().getRecordCount());
    // Converts the per-interval count to per minute: with 10 second updates the factor is 60 / 10
    // = 6, so 4 processed gives 24.
    setProcessRate(processedCount * (60 / updateRate.getSeconds()));
    setPeekProcessRate(Math.max(getPeekProcessRate(), getProcessRate()));
    // Counts restart each interval so each rate covers only the last one; peaks keep the highest
    // seen until reset.
    processedCount = 0;

    setEnqueueRate(enqueuedCount * (60 / updateRate.getSeconds()));
    setPeekEnqueueRate(Math.max(getPeekEnqueueRate(), getEnqueueRate()));
    enqueuedCount = 0;
  }
}
