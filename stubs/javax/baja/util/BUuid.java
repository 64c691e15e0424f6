// Stand-in for the host framework: a 128-bit unique id with value equality and a stable hash.
package javax.baja.util;

import java.util.UUID;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BUuid extends BSimple
{
  public static BUuid make() { return new BUuid(UUID.randomUUID()); }
  public static BUuid make(String s) { return new BUuid(UUID.fromString(s)); }
  private BUuid(UUID v) { this.v = v; }

  public String encodeToString() { return v.toString(); }
  public BSimple decodeFromString(String s) { return make(s); }
  public boolean equals(Object o) { return o instanceof BUuid && v.equals(((BUuid)o).v); }
  /** Depends only on the 128 bits, so it is the same in every run. */
  public int hashCode() { return v.hashCode(); }

  public static final BUuid DEFAULT = new BUuid(new UUID(0, 0));
  public static final Type TYPE = Sys.loadType(BUuid.class);
  private final UUID v;
}
