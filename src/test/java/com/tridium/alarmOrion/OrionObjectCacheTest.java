/*
 * Checks that the cache holds at most its max size, drops the least recently used entry when a put
 * overflows it, and trims itself when the max size is lowered.
 */
package com.tridium.alarmOrion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import javax.baja.alarmOrion.BOrionAlarmSource;

import org.junit.Test;

public class OrionObjectCacheTest
{
  @Test
  public void cacheHoldsMaxSizeAndDropsLeastRecentlyUsed()
  {
    OrionObjectCache c = new OrionObjectCache(2);
    BOrionAlarmSource one = new BOrionAlarmSource(), two = new BOrionAlarmSource();
    c.put("one", one);
    c.put("two", two);
    // Reading "one" makes it more recent than "two", so the next put evicts "two" rather than
    // "one".
    assertSame(one, c.get("one"));
    c.put("three", new BOrionAlarmSource());
    assertEquals(2, c.getSize());
    assertFalse(c.contains("two"));
    c.put("four", new BOrionAlarmSource());
    assertEquals(2, c.getSize());
    assertFalse(c.contains("one"));
    // After "four" the cache holds "three" and "four"; shrinking to 1 drops "three", the less
    // recently used.
    c.setMaxSize(1);
    assertEquals(1, c.getSize());
    assertFalse(c.contains("three"));
  }
}
