// Stand-in for the host framework: the rows of one query, read in full when it ran.
package com.tridium.orion;

import java.util.List;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;

public class OrionCursor implements Cursor
{
  public OrionCursor(List<BObject> rows, Context cx)
  {
    this.rows = rows;
    this.cx = cx;
  }

  public BObject get()
  {
    if (i < 0 || i >= rows.size()) throw new IllegalStateException("No current row");
    return rows.get(i);
  }

  public boolean next() { return ++i < rows.size(); }

  public boolean next(Class c)
  {
    while (next()) if (c.isInstance(rows.get(i))) return true;
    return false;
  }

  public boolean nextComponent() { return next(BComponent.class); }
  public void close() { i = rows.size(); }
  public Context getContext() { return cx; }

  private final List<BObject> rows;
  private final Context cx;
  private int i = -1;
}
