// Stand-in for the host framework: a reference to a persisted object by its type and id; in SQL it is the id.
package com.tridium.orion;

import com.tridium.orion.sql.PropertyValue;
import javax.baja.sys.BInteger;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BRef extends BSimple
{
  /** A reference to a stored object (its type and the value of its ID_KEY property). */
  public static BRef make(BOrionObject o)
  {
    OrionType t = (OrionType)o.getType();
    return new BRef(t.getTypeSpec().toString(), o.getInt(t.getIdProperty()));
  }

  /** An unset reference to the type of that spec ("module:Name"). */
  public static BRef make(String typeSpec) { return make(typeSpec, -1); }

  public static BRef make(String typeSpec, int id) { return new BRef(typeSpec, id); }

  private BRef(String spec, int id)
  {
    this.spec = spec;
    this.id = id;
  }

  public String getTargetSpec() { return spec; }
  public int getId() { return id; }

  /** The target type, found by spec when first asked, since its class may load after this reference is made. */
  public OrionType getTargetType()
  {
    OrionType t = (OrionType)Type.forSpec(spec);
    if (t == null) throw new OrionException("Unknown type " + spec);
    return t;
  }

  /** The target read by id, or null when unset or gone. */
  public BOrionObject getTarget(OrionSession session)
  {
    if (id < 0) return null;
    OrionType t = getTargetType();
    return session.read(t, new PropertyValue(t.getIdProperty(), BInteger.make(id)));
  }

  public boolean equals(Object o) { return o instanceof BRef && ((BRef)o).id == id && ((BRef)o).spec.equals(spec); }
  public int hashCode() { return spec.hashCode() * 31 + id; }
  public String encodeToString() { return spec + "#" + id; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRef.class);

  private final String spec;
  private final int id;
}
