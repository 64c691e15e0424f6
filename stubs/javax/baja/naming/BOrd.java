// Stand-in for the host framework: an object's address: schemes station:, slot:, orion:, alarm: and bql:, joined by '|'.
package javax.baja.naming;

import com.tridium.orion.BOrionService;
import javax.baja.alarm.BAlarmDatabase;
import javax.baja.alarm.BAlarmService;
import javax.baja.bql.BqlQuery;
import javax.baja.collection.BICollection;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BOrd extends BSimple
{
  public static BOrd make(String s) { return s == null || s.isEmpty() || s.equals("null") ? NULL : new BOrd(s); }
  private BOrd(String s) { this.s = s; }

  public boolean isNull() { return this == NULL; }
  public String encodeToString() { return s; }
  public BSimple decodeFromString(String s) { return make(s); }

  public OrdTarget resolve() { return resolve(null); }

  /** Resolves each scheme in turn from the base; a bql: query takes the rest of the text. */
  public OrdTarget resolve(BObject base)
  {
    BObject cur = base;
    String rest = s;
    while (!rest.isEmpty())
    {
      int colon = rest.indexOf(':');
      if (colon < 0) throw new UnresolvedException(s);
      String scheme = rest.substring(0, colon);
      int bar = scheme.equals("bql") ? -1 : rest.indexOf('|');
      String body = bar < 0 ? rest.substring(colon + 1) : rest.substring(colon + 1, bar);
      rest = bar < 0 ? "" : rest.substring(bar + 1);
      // Only these five schemes resolve in this stub, and any other throws UnresolvedException,
      // unlike Niagara, which also resolves schemes such as file: and module:.
      switch (scheme)
      {
        case "station": cur = station(); break;
        case "slot": cur = slot(body); break;
        case "orion": cur = ((BOrionService)Sys.getService(BOrionService.TYPE)).getOrionSpace(); break;
        case "alarm": cur = ((BAlarmService)Sys.getService(BAlarmService.TYPE)).getAlarmDb(); break;
        case "bql":
          if (!(cur instanceof BAlarmDatabase)) throw new UnresolvedException(s);
          cur = new Collection(((BAlarmDatabase)cur).doBqlQuery(BqlQuery.make(body)));
          break;
        default: throw new UnresolvedException(s);
      }
    }
    return new OrdTarget(cur);
  }

  private BComponent station()
  {
    if (Sys.getStation() == null) throw new UnresolvedException(s);
    return Sys.getStation();
  }

  private BObject slot(String path)
  {
    BObject cur = station();
    for (String name : path.split("/"))
    {
      if (name.isEmpty()) continue;
      BValue kid = ((BComponent)cur).get(name);
      if (!(kid instanceof BComponent)) throw new UnresolvedException(s);
      cur = kid;
    }
    return cur;
  }

  /** The records of a query, handed on as a collection. */
  private static class Collection extends BObject implements BICollection
  {
    Collection(Cursor cursor) { this.cursor = cursor; }
    public Cursor cursor() { return cursor; }
    private final Cursor cursor;
  }

  public static final BOrd NULL = new BOrd("null");
  public static final BOrd DEFAULT = NULL;
  public static final Type TYPE = Sys.loadType(BOrd.class);
  private final String s;
}
