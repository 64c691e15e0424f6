/*
 * Keeps up to maxSize pairs of key and Orion object, evicting the least recently used. The map
 * holds the values, and the linked list holds the keys with the most recent at the front. Every
 * method that changes both locks on the map, so the two stay in step. get moves a hit to the
 * front, and put adds a new key at the front after dropping keys from the tail to make room. put
 * on a key that is already present goes through update, which removes the key and re-adds it.
 */
package com.tridium.alarmOrion;

import com.tridium.orion.BIOrionObject;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * An object cache is used to contain key/orion object pairs, most
 * recently used first.  The maximum size of the cache can be changed
 * on the fly.
 *
 */
public class OrionObjectCache
{
  /////////////////////////////////////////////////////////////////
  // Constructor
  /////////////////////////////////////////////////////////////////

  public OrionObjectCache() { this(16); }

  public OrionObjectCache(int maxSize)
  {
    this.maxSize = maxSize;
  }

  /////////////////////////////////////////////////////////////////
  // Cache Management
  /////////////////////////////////////////////////////////////////

  public int getSize()    { return list.size(); }
  public int getMaxSize() { return maxSize;      }

  public void setMaxSize(int newMaxSize)
  {
    maxSize = newMaxSize;

    synchronized(map)
    {
      // Shrinking evicts keys from the tail at once; growing evicts nothing. Going from 16 to 10
      // with 16 keys held drops the 6 least recently used.
      while (list.size() > maxSize)
      {
        map.remove(list.getLast());
        list.removeLast();
      }
    }
  }


  public void put(Object key, BIOrionObject orionObject)
  {
    synchronized(map)
    {
      if (!map.containsKey(key))
      {
        // Evicts from the tail until one slot is free. With maxSize 2 and two keys held, the
        // oldest key goes before the new one is added. The isEmpty check ends the loop when
        // maxSize is zero or less, and the entry is still added in that case.
        while (list.size() >= maxSize && !list.isEmpty())
        {
          map.remove(list.getLast());
          list.removeLast();
        }

        map.put(key, orionObject);
        list.addFirst(key);
        return;
      }
    }
    // Reached only for a key already present. It is replaced and moved to the front.
    update(key, orionObject);
  }

  public void update(Object key, BIOrionObject orionObject)
  {
    remove(key);
    put(key, orionObject);
  }


  public BIOrionObject get(Object key)
  {
    synchronized(map)
    {
      if (!map.containsKey(key)) return null;
      // LinkedList.remove(Object) scans the list, so each hit costs time in proportion to the
      // number of keys held.
      list.remove(key);
      list.addFirst(key);
    }
    return (BIOrionObject)map.get(key);
  }

  public BIOrionObject remove(Object key)
  {
    synchronized(map)
    {
      if (!map.containsKey(key)) return null;
      BIOrionObject orionObject = (BIOrionObject)map.get(key);
      list.remove(key);
      map.remove(key);
      return orionObject;
    }
  }

  public void removeAll()
  {
    synchronized(map)
    {
      map.clear();
      list.clear();
    }
  }

  public boolean contains(Object key)
  {
    synchronized (map)
    {
      return map.containsKey(key);
    }
  }
  /////////////////////////////////////////////////////////////////
  // Attributes
  /////////////////////////////////////////////////////////////////

  protected Map map = new HashMap();
  protected LinkedList list = new LinkedList();
  protected int maxSize;

}
