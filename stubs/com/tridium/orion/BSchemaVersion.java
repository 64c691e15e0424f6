// Stand-in for the host framework: a dotted schema version such as "1.3", ordered part by part.
package com.tridium.orion;

import javax.baja.sys.BSimple;

public final class BSchemaVersion extends BSimple implements Comparable<BSchemaVersion>
{
  public static BSchemaVersion make(String s) { return new BSchemaVersion(s); }
  private BSchemaVersion(String s) { this.s = s; }

  public int compareTo(BSchemaVersion o)
  {
    String[] a = s.split("\\."), b = o.s.split("\\.");
    for (int i = 0; i < Math.max(a.length, b.length); i++)
    {
      int c = Integer.compare(i < a.length ? Integer.parseInt(a[i]) : 0, i < b.length ? Integer.parseInt(b[i]) : 0);
      if (c != 0) return c;
    }
    return 0;
  }

  public String encodeToString() { return s; }

  private final String s;
}
