// Stand-in for the host framework: thrown when an ord names something that is not there.
package javax.baja.naming;

import javax.baja.sys.BajaRuntimeException;

public class UnresolvedException extends BajaRuntimeException
{
  public UnresolvedException(String msg) { super(msg); }
}
