// Stand-in for the host framework: an icon, named only.
package javax.baja.sys;

public final class BIcon extends BSimple
{
  public static BIcon std(String name) { return new BIcon(name); }
  /** An icon drawn with a badge over it. */
  public static BIcon make(BIcon base, BIcon badge) { return new BIcon(base.name + "+" + badge.name); }
  private BIcon(String name) { this.name = name; }

  public String encodeToString() { return name; }

  private final String name;
}
