// Stand-in for the host framework: one interval of values of a BQL name; a null bound is unbounded.
package com.tridium.bql;

import javax.baja.sys.BObject;

public class Range
{
  public Range(BObject min, boolean minInclusive, BObject max, boolean maxInclusive)
  {
    this.min = min;
    this.max = max;
    this.minInclusive = minInclusive;
    this.maxInclusive = maxInclusive;
  }

  public BObject getMin() { return min; }
  public BObject getMax() { return max; }
  public boolean getMinInclusive() { return minInclusive; }
  public boolean getMaxInclusive() { return maxInclusive; }

  /** The part of this range that is also in r, or null when they do not overlap. */
  Range intersect(Range r)
  {
    BObject lo = min, hi = max;
    boolean loIn = minInclusive, hiIn = maxInclusive;
    if (r.min != null)
    {
      int c = lo == null ? -1 : compare(lo, r.min);
      if (c < 0) { lo = r.min; loIn = r.minInclusive; }
      else if (c == 0) loIn &= r.minInclusive;
    }
    if (r.max != null)
    {
      int c = hi == null ? 1 : compare(hi, r.max);
      if (c > 0) { hi = r.max; hiIn = r.maxInclusive; }
      else if (c == 0) hiIn &= r.maxInclusive;
    }
    if (lo != null && hi != null)
    {
      int c = compare(lo, hi);
      if (c > 0 || (c == 0 && !(loIn && hiIn))) return null;
    }
    return new Range(lo, loIn, hi, hiIn);
  }

  @SuppressWarnings("unchecked")
  static int compare(BObject a, BObject b) { return a.equals(b) ? 0 : ((Comparable<Object>)a).compareTo(b); }

  public String toString() { return (minInclusive ? "[" : "(") + min + "," + max + (maxInclusive ? "]" : ")"); }

  public BObject min;
  public BObject max;
  private final boolean minInclusive;
  private final boolean maxInclusive;
}
