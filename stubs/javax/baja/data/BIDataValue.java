// Stand-in for the host framework: a value that alarm data (facets) can hold.
package javax.baja.data;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIDataValue
{
  Type TYPE = Sys.loadType(BIDataValue.class);
}
