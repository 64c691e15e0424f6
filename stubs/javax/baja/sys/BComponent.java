// Stand-in for the host framework: a component of the station tree: children, actions, and the started/stopped life cycle.
package javax.baja.sys;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class BComponent extends BComplex
{
  public BComponent() {}

  public static Action newAction(int flags, BFacets facets) { return newAction(flags, null, facets); }

  public static Action newAction(int flags, BValue def, BFacets facets)
  {
    Action a = new Action(null, flags, def, facets);
    Sys.register(callerClass(), a);
    return a;
  }

////////////////////////////////////////////////////////////////
// Tree
////////////////////////////////////////////////////////////////

  /** Adds a child component as a dynamic property, refusing it where it is not legal, and starts it under a running parent. */
  public Property add(String name, BValue v, int flags, BFacets facets, Context cx)
  {
    BComponent kid = v instanceof BComponent ? (BComponent)v : null;
    // Only the child's isParentLegal is asked in this stub; Niagara also asks the parent's
    // isChildLegal before adding.
    if (kid != null && !kid.isParentLegal(this)) throw new BajaRuntimeException(kid.getType() + " is not legal under " + getType());
    Property p = super.add(name, v, flags, facets, cx);
    if (kid != null)
    {
      kid.parent = this;
      kid.name = name;
      if (running) kid.start();
    }
    return p;
  }

  public void remove(Property p)
  {
    BValue v = get(p);
    super.remove(p);
    if (v instanceof BComponent && ((BComponent)v).running) ((BComponent)v).stop();
  }

  public BComponent getParent() { return parent; }
  public String getName() { return name; }

  public BComponent[] getChildComponents() { return getChildren(BComponent.class); }

  @SuppressWarnings("unchecked")
  public <T> T[] getChildren(Class<T> c)
  {
    List<Object> kids = new ArrayList<>();
    for (Property p : getDynamicPropertiesArray())
    {
      BValue v = get(p);
      if (c.isInstance(v)) kids.add(v);
    }
    return kids.toArray((T[])java.lang.reflect.Array.newInstance(c, 0));
  }

  public boolean isParentLegal(BComponent parent) { return true; }
  public BIcon getIcon() { return null; }

////////////////////////////////////////////////////////////////
// Life cycle
////////////////////////////////////////////////////////////////

  public boolean isRunning() { return running; }
  public void started() {}
  public void stopped() {}

  /** Starts this component, then its children. */
  public void start()
  {
    running = true;
    started();
    for (BComponent kid : getChildComponents()) kid.start();
  }

  /** Stops this component, then its children. */
  public void stop()
  {
    stopped();
    running = false;
    for (BComponent kid : getChildComponents()) kid.stop();
  }

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  /** Calls the public method "do" + the action's capitalised name, with the argument when it takes one. */
  public BValue invoke(Action action, BValue arg, Context cx)
  {
    String name = "do" + Character.toUpperCase(action.getName().charAt(0)) + action.getName().substring(1);
    for (Method m : getClass().getMethods())
    {
      if (!m.getName().equals(name) || m.getParameterCount() > 1) continue;
      try
      {
        Object r = m.getParameterCount() == 0 ? m.invoke(this) : m.invoke(this, arg);
        return r instanceof BValue ? (BValue)r : null;
      }
      catch (InvocationTargetException e)
      {
        if (e.getCause() instanceof RuntimeException) throw (RuntimeException)e.getCause();
        if (e.getCause() instanceof Error) throw (Error)e.getCause();
        throw new BajaRuntimeException("Action " + action + " failed", e.getCause());
      }
      catch (IllegalAccessException e)
      {
        throw new BajaRuntimeException("Action " + action + " failed", e);
      }
    }
    throw new BajaRuntimeException("No method " + name + " on " + getType());
  }

  private BComponent parent;
  private String name;
  private volatile boolean running;
}
