// Stand-in for the host framework: the values a BQL query allows for one name, as ORed ranges.
package com.tridium.bql;

import java.util.ArrayList;
import java.util.List;

public class RangeSet
{
  RangeSet(List<Range> ranges) { this.ranges = ranges; }

  /** True when the name is not restricted: one range unbounded on both sides. */
  public boolean isAll() { return ranges.size() == 1 && ranges.get(0).min == null && ranges.get(0).max == null; }
  public int getCount() { return ranges.size(); }
  public Range getRange(int i) { return ranges.get(i); }

  /** The values in both sets. */
  RangeSet intersect(RangeSet o)
  {
    List<Range> out = new ArrayList<>();
    for (Range a : ranges)
      for (Range b : o.ranges)
      {
        Range r = a.intersect(b);
        if (r != null) out.add(r);
      }
    return new RangeSet(out);
  }

  public String toString() { return ranges.toString(); }

  private final List<Range> ranges;
}
