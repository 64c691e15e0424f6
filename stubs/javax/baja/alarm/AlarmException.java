// Stand-in for the host framework: the alarm database's unchecked exception.
package javax.baja.alarm;

import javax.baja.sys.BajaRuntimeException;

public class AlarmException extends BajaRuntimeException
{
  public AlarmException(String msg) { super(msg); }
}
