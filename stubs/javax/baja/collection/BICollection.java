// Stand-in for the host framework: a collection whose records are read through a cursor.
package javax.baja.collection;

import javax.baja.sys.Cursor;

public interface BICollection
{
  Cursor cursor();
}
