// Stand-in for the host framework: objects to insert, update or delete together when execute() runs.
package com.tridium.orion.sql;

import com.tridium.orion.BOrionObject;
import com.tridium.orion.OrionSession;
import java.util.ArrayList;
import java.util.List;

public class BatchStatement
{
  public static final int INSERT = 0, UPDATE = 1, DELETE = 2;

  public BatchStatement(OrionSession session, int op)
  {
    this.session = session;
    this.op = op;
  }

  public void add(BOrionObject o) { objects.add(o); }

  /** Writes every added object in order, with its callbacks, then empties the batch. */
  public void execute()
  {
    for (BOrionObject o : objects)
    {
      if (op == INSERT) session.insert(o);
      else if (op == UPDATE) session.update(o);
      else session.delete(o);
    }
    objects.clear();
  }

  private final OrionSession session;
  private final int op;
  private final List<BOrionObject> objects = new ArrayList<>();
}
