// Stand-in for the host framework: a type's "module:Name" spec, equal by its text.
package javax.baja.util;

import javax.baja.sys.BSimple;

public final class BTypeSpec extends BSimple
{
  public static BTypeSpec make(String spec) { return new BTypeSpec(spec); }
  private BTypeSpec(String spec) { this.spec = spec; }

  public String encodeToString() { return spec; }

  private final String spec;
}
