// Stand-in for the host framework: turns simple values into "module:Type:text" and back.
package javax.baja.data;

import java.io.IOException;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Type;

public class DataUtil
{
  public static String marshal(BObject v) throws IOException
  {
    if (!(v instanceof BSimple)) throw new IOException("Cannot marshal " + v);
    return v.getType().getTypeSpec() + ":" + ((BSimple)v).encodeToString();
  }

  public static BObject unmarshal(String s) throws IOException
  {
    int c1 = s.indexOf(':');
    int c2 = c1 < 0 ? -1 : s.indexOf(':', c1 + 1);
    Type t = c2 < 0 ? null : Type.forSpec(s.substring(0, c2));
    if (t == null) throw new IOException("Unknown type in " + s);
    String text = s.substring(c2 + 1);
    try
    {
      Class<?> c = t.getTypeClass();
      if (BFrozenEnum.class.isAssignableFrom(c))
      {
        BFrozenEnum e = BFrozenEnum.make(c, text);
        if (e == null) throw new IOException("Unknown tag in " + s);
        return e;
      }
      return ((BSimple)c.getField("DEFAULT").get(null)).decodeFromString(text);
    }
    catch (ReflectiveOperationException | RuntimeException e)
    {
      throw new IOException("Cannot unmarshal " + s, e);
    }
  }
}
