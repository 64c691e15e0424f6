package javax.baja.alarmOrion;

import com.tridium.alarmOrion.OrionObjectCache;
import com.tridium.orion.BOrionObject;
import com.tridium.orion.OrionCursor;
import com.tridium.orion.OrionSession;
import com.tridium.orion.OrionType;
import com.tridium.orion.sql.PropertyValue;

import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmService;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Stores counts for a BAlarmClass.
 */
public class BOrionAlarmClass
  extends BOrionObject
{


////////////////////////////////////////////////////////////////
// Property "id"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code id} property.
   * @see #getId
   * @see #setId
   */
  public static final Property id = newProperty(9, -1, ID_KEY);

  /**
   * Get the {@code id} property.
   * @see #id
   */
  public int getId() { return getInt(id); }
  
  /**
   * Set the {@code id} property.
   * @see #id
   */
  public void setId(int v)  { setInt(id, v, null); }



////////////////////////////////////////////////////////////////
// Property "alarmClass"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code alarmClass} property.
   * @see #getAlarmClass
   * @see #setAlarmClass
   */
  public static final Property alarmClass = newProperty(8, "", BFacets.make(BFacets.make("unique", true), BFacets.make("width", 64)));

  /**
   * Get the {@code alarmClass} property.
   * @see #alarmClass
   */
  public String getAlarmClass() { return getString(alarmClass); }
  
  /**
   * Set the {@code alarmClass} property.
   * @see #alarmClass
   */
  public void setAlarmClass(String v)  { setString(alarmClass, v, null); }



////////////////////////////////////////////////////////////////
// Property "unackedAlarmCount"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code unackedAlarmCount} property.
   * @see #getUnackedAlarmCount
   * @see #setUnackedAlarmCount
   */
  public static final Property unackedAlarmCount = newProperty(8, 0, null);

  /**
   * Get the {@code unackedAlarmCount} property.
   * @see #unackedAlarmCount
   */
  public int getUnackedAlarmCount() { return getInt(unackedAlarmCount); }
  
  /**
   * Set the {@code unackedAlarmCount} property.
   * @see #unackedAlarmCount
   */
  public void setUnackedAlarmCount(int v)  { setInt(unackedAlarmCount, v, null); }



////////////////////////////////////////////////////////////////
// Property "openAlarmCount"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code openAlarmCount} property.
   * @see #getOpenAlarmCount
   * @see #setOpenAlarmCount
   */
  public static final Property openAlarmCount = newProperty(8, 0, null);

  /**
   * Get the {@code openAlarmCount} property.
   * @see #openAlarmCount
   */
  public int getOpenAlarmCount() { return getInt(openAlarmCount); }
  
  /**
   * Set the {@code openAlarmCount} property.
   * @see #openAlarmCount
   */
  public void setOpenAlarmCount(int v)  { setInt(openAlarmCount, v, null); }



////////////////////////////////////////////////////////////////
// Property "inAlarmCount"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code inAlarmCount} property.
   * @see #getInAlarmCount
   * @see #setInAlarmCount
   */
  public static final Property inAlarmCount = newProperty(8, 0, null);

  /**
   * Get the {@code inAlarmCount} property.
   * @see #inAlarmCount
   */
  public int getInAlarmCount() { return getInt(inAlarmCount); }
  
  /**
   * Set the {@code inAlarmCount} property.
   * @see #inAlarmCount
   */
  public void setInAlarmCount(int v)  { setInt(inAlarmCount, v, null); }



////////////////////////////////////////////////////////////////
// Property "totalAlarmCount"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code totalAlarmCount} property.
   * @see #getTotalAlarmCount
   * @see #setTotalAlarmCount
   */
  public static final Property totalAlarmCount = newProperty(8, 0, null);

  /**
   * Get the {@code totalAlarmCount} property.
   * @see #totalAlarmCount
   */
  public int getTotalAlarmCount() { return getInt(totalAlarmCount); }
  
  /**
   * Set the {@code totalAlarmCount} property.
   * @see #totalAlarmCount
   */
  public void setTotalAlarmCount(int v)  { setInt(totalAlarmCount, v, null); }



////////////////////////////////////////////////////////////////
// Property "timeOfLastAlarm"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code timeOfLastAlarm} property.
   * @see #getTimeOfLastAlarm
   * @see #setTimeOfLastAlarm
   */
  public static final Property timeOfLastAlarm = newProperty(8, BAbsTime.NULL, null);

  /**
   * Get the {@code timeOfLastAlarm} property.
   * @see #timeOfLastAlarm
   */
  public BAbsTime getTimeOfLastAlarm() { return (BAbsTime)get(timeOfLastAlarm); }
  
  /**
   * Set the {@code timeOfLastAlarm} property.
   * @see #timeOfLastAlarm
   */
  public void setTimeOfLastAlarm(BAbsTime v)  { set(timeOfLastAlarm, v, null); }


////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * Get the type of this object.
   * @return TYPE
   */
  @Override
  public Type getType() { return getTypeFromSpace(TYPE); }

  public static final Type TYPE = Sys.loadType(BOrionAlarmClass.class);

  /**
   * This cast requires the type loaded for this class to be an OrionType.
   */
  public static final OrionType ORION_TYPE = (OrionType)TYPE;
  
  /**
   * Shared by every session in the process and keyed by alarm class name. The constructor argument
   * is passed to OrionObjectCache as is.
   */
  private static OrionObjectCache cache = new OrionObjectCache(100);

  /**
   * Returns the row for the named alarm class, creating and inserting one with zero counts when
   * none exists. Both paths leave the object in the cache, so later calls for the same name skip
   * the database query.
   */
  public static BOrionAlarmClass get(String alarmClass, OrionSession session)
  {
    if (cache.contains(alarmClass))
    {
      return (BOrionAlarmClass)cache.get(alarmClass);
    }
    BOrionAlarmClass res;
    
    // Looks up by the alarmClass property, which is declared unique, so at most one row is
    // expected and only the first is read.
    OrionCursor cursor = session.select(ORION_TYPE, new PropertyValue(BOrionAlarmClass.alarmClass, BString.make(alarmClass)));
    if (cursor.next())
    {
      res = (BOrionAlarmClass)cursor.get();
      cursor.close();
    }
    else
    {
      cursor.close();
      res = new BOrionAlarmClass();
      res.setAlarmClass(alarmClass);
      // Inserting fires afterInsert, which caches this object and copies its counts onto the
      // matching BAlarmClass before the put below runs again with the same key.
      session.insert(res);
    }
    // Caches a result from either branch so a row just read from the database is not fetched again
    // next time.
    cache.put(alarmClass, res);
    return res;
  }
  
  /**
   * Drops the cached entry so a later get() for this name queries the database instead of
   * returning the deleted object.
   */
  public void afterDelete(OrionSession session)
  {
    cache.remove(getAlarmClass());
  }
  
  /**
   * Keeps the cache and the live BAlarmClass in step with the stored row after every insert.
   */
  public void afterInsert(OrionSession session)
  {
    cache.put(getAlarmClass(), this);
    updateAlarmClass();
  }
  
  /**
   * Uses update rather than put so the cached entry for this name reflects the values just
   * written.
   */
  public void afterUpdate(OrionSession session)
  {
    cache.update(getAlarmClass(), this);
    updateAlarmClass();
  }

  /**
   * Copies the stored counts and last alarm time onto the BAlarmClass of the alarm service whose
   * name equals this object's alarmClass. Nothing changes when no class has that name.
   */
  public void updateAlarmClass()
  {
    BAlarmService svc = (BAlarmService)Sys.getService(BAlarmService.TYPE);
    BAlarmClass[] alarmClasses = svc.getAlarmClasses();
    for (int i = 0; i < alarmClasses.length; i ++)
    {
      // Names are compared exactly, so case or spacing differences mean no class is updated.
      if (alarmClasses[i].getName().equals(getAlarmClass()))
      {
        alarmClasses[i].setUnackedAlarmCount(getUnackedAlarmCount());
        alarmClasses[i].setOpenAlarmCount(getOpenAlarmCount());
        alarmClasses[i].setInAlarmCount(getInAlarmCount());
        alarmClasses[i].setTotalAlarmCount(getTotalAlarmCount());
        alarmClasses[i].setTimeOfLastAlarm(getTimeOfLastAlarm());
        // Only the first matching class is updated.
        break;
      }
    }
  }
}
