// Stand-in for the host framework: a set of named values (facets).
package javax.baja.sys;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.baja.data.BIDataValue;
import javax.baja.data.DataUtil;
import javax.baja.naming.SlotPath;

public final class BFacets extends BSimple implements BIDataValue
{
  public static BFacets make(String key, BObject value) { return NULL.with(key, value); }
  public static BFacets make(String key, boolean value) { return make(key, BBoolean.make(value)); }
  public static BFacets make(String key, int value) { return make(key, BInteger.make(value)); }
  public static BFacets make(String k1, BObject v1, String k2, BObject v2) { return make(k1, v1).with(k2, v2); }
  public static BFacets make(BFacets f, String key, BObject value) { return (f == null ? NULL : f).with(key, value); }

  public static BFacets make(String[] keys, BIDataValue[] values)
  {
    BFacets f = NULL;
    for (int i = 0; i < keys.length; i++) f = f.with(keys[i], (BObject)values[i]);
    return f;
  }

  /** Both sets, the second one's values winning. */
  public static BFacets make(BFacets a, BFacets b)
  {
    BFacets f = a == null ? NULL : a;
    if (b != null) for (Map.Entry<String, BObject> e : b.map.entrySet()) f = f.with(e.getKey(), e.getValue());
    return f;
  }

  public static BFacets makeRemove(BFacets f, String key)
  {
    BFacets r = new BFacets(f.map);
    r.map.remove(key);
    return r;
  }

  /** The set from its text form, see encodeToString. */
  public static BFacets make(String encoded)
  {
    BFacets f = new BFacets(Map.of());
    if (encoded.isEmpty()) return f;
    try
    {
      for (String pair : encoded.split(";"))
      {
        int eq = pair.indexOf('=');
        f.map.put(SlotPath.unescape(pair.substring(0, eq)), DataUtil.unmarshal(SlotPath.unescape(pair.substring(eq + 1))));
      }
    }
    catch (IOException | RuntimeException e)
    {
      throw new BajaRuntimeException("Invalid facets: " + encoded, e);
    }
    return f;
  }

  private BFacets(Map<String, BObject> map) { this.map = new LinkedHashMap<>(map); }

  private BFacets with(String key, BObject value)
  {
    BFacets r = new BFacets(map);
    r.map.put(key, value);
    return r;
  }

  public String[] list() { return map.keySet().toArray(new String[0]); }
  public BObject get(String key) { return map.get(key); }

  public int geti(String key, int def)
  {
    BObject v = map.get(key);
    return v instanceof BInteger ? ((BInteger)v).getInt() : def;
  }

  public boolean equals(Object o) { return o instanceof BFacets && map.equals(((BFacets)o).map); }
  public int hashCode() { return map.hashCode(); }

  /** key=value pairs joined by ';', each part SlotPath-escaped, values marshalled. */
  public String encodeToString()
  {
    StringBuilder s = new StringBuilder();
    try
    {
      for (Map.Entry<String, BObject> e : map.entrySet())
      {
        if (s.length() > 0) s.append(';');
        s.append(SlotPath.escape(e.getKey())).append('=').append(SlotPath.escape(DataUtil.marshal(e.getValue())));
      }
    }
    catch (IOException e)
    {
      throw new BajaRuntimeException("Cannot encode facets", e);
    }
    return s.toString();
  }

  public BSimple decodeFromString(String s) { return make(s); }

  public static final String UNITS = "units";
  public static final String PRECISION = "precision";
  public static final BFacets NULL = new BFacets(Map.of());
  public static final BFacets DEFAULT = NULL;
  public static final Type TYPE = Sys.loadType(BFacets.class);
  private final Map<String, BObject> map;
}
