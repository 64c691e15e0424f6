// Stand-in for the host framework: an iterator over host objects.
package javax.baja.sys;

public interface Cursor
{
  BObject get();
  boolean next();
  boolean next(Class c);
  boolean nextComponent();
  void close();
  Context getContext();
}
