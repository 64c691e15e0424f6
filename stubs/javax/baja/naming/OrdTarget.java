// Stand-in for the host framework: what an ord resolved to.
package javax.baja.naming;

import javax.baja.sys.BObject;

public class OrdTarget
{
  OrdTarget(BObject target) { this.target = target; }

  public BObject get() { return target; }

  private final BObject target;
}
