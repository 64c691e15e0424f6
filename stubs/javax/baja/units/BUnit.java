// Stand-in for the host framework: a unit of measure, named only.
package javax.baja.units;

import javax.baja.sys.BSimple;

public final class BUnit extends BSimple
{
  public static BUnit getUnit(String name) { return new BUnit(name); }
  private BUnit(String name) { this.name = name; }

  public String encodeToString() { return name; }

  private final String name;
}
