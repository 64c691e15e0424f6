// Stand-in for the host framework: a BQL "select * where NAME OP LITERAL and ..." query, read as value ranges per name.
package com.tridium.bql;

import java.util.ArrayList;
import java.util.List;
import javax.baja.alarm.BAckState;
import javax.baja.alarm.BSourceState;
import javax.baja.bql.BqlQuery;
import javax.baja.naming.BOrdList;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Type;

/**
 * COND is NAME OP LITERAL with OP one of = != < <= > >=. LITERAL is 'text', a number, true/false,
 * OrdList 'slot-escaped ord list', AbsTime 'epoch millis or ISO instant' or module:Enum.tag.
 */
public class SelectQuery extends BqlQuery
{
  public SelectQuery(String bql)
  {
    text = bql;
    tokenize(bql);
    expect("select");
    expect("*");
    if (pos < tokens.size())
    {
      expect("where");
      do
      {
        String name = word();
        String op = word();
        if (!List.of("=", "!=", "<", "<=", ">", ">=").contains(op)) throw bad("operator " + op);
        conds.add(new Object[] { name, op, literal() });
      }
      while (pos < tokens.size() && next().equalsIgnoreCase("and"));
      if (pos < tokens.size()) throw bad("text after " + tokens.get(pos - 1));
    }
  }

  /** The ranges the query allows for the name (conditions on one name intersect); numbers are taken as the given type. */
  public RangeSet getRange(String name, Type type, boolean flag)
  {
    RangeSet set = new RangeSet(List.of(new Range(null, false, null, false)));
    for (Object[] c : conds)
    {
      if (!c[0].equals(name)) continue;
      BObject v = convert((BObject)c[2], type);
      List<Range> rs = new ArrayList<>();
      switch ((String)c[1])
      {
        case "=": rs.add(new Range(v, true, v, true)); break;
        case "!=": rs.add(new Range(null, false, v, false)); rs.add(new Range(v, false, null, false)); break;
        case "<": rs.add(new Range(null, false, v, false)); break;
        case "<=": rs.add(new Range(null, false, v, true)); break;
        case ">": rs.add(new Range(v, false, null, false)); break;
        default: rs.add(new Range(v, true, null, false));
      }
      set = set.intersect(new RangeSet(rs));
    }
    return set;
  }

  public String toString() { return text; }

  private static BObject convert(BObject v, Type t)
  {
    if (t == null || !(v instanceof BInteger || v instanceof BDouble) || v.getType().is(t)) return v;
    double d = v instanceof BInteger ? ((BInteger)v).getInt() : ((BDouble)v).getDouble();
    if (t.equals(BDouble.TYPE)) return BDouble.make(d);
    if (t.equals(BInteger.TYPE)) return BInteger.make((int)d);
    if (t.equals(BAbsTime.TYPE)) return BAbsTime.make((long)d);
    return v;
  }

////////////////////////////////////////////////////////////////
// Parsing
////////////////////////////////////////////////////////////////

  private BObject literal()
  {
    String w = next();
    if (w.startsWith("'")) return BString.make(w.substring(1));
    if (w.equalsIgnoreCase("true") || w.equalsIgnoreCase("false")) return BBoolean.make(w.equalsIgnoreCase("true"));
    if (w.matches("[-+]?\\d+")) { long n = Long.parseLong(w); return n == (int)n ? BInteger.make((int)n) : BDouble.make(n); }
    if (w.matches("[-+]?\\d*\\.\\d+([eE][-+]?\\d+)?")) return BDouble.make(Double.parseDouble(w));
    if (pos < tokens.size() && tokens.get(pos).startsWith("'"))
    {
      String s = next().substring(1);
      if (w.equals("OrdList")) return BOrdList.make(SlotPath.unescape(s));
      if (w.equals("AbsTime")) return s.matches("-?\\d+") ? BAbsTime.make(Long.parseLong(s)) : BAbsTime.NULL.decodeFromString(s);
      throw bad("literal type " + w);
    }
    int colon = w.indexOf(':'), dot = w.lastIndexOf('.');
    if (colon > 0 && dot > colon)
    {
      Type t = Type.forSpec(w.substring(0, dot));
      BFrozenEnum e = t == null ? null : BFrozenEnum.make(t.getTypeClass(), w.substring(dot + 1));
      if (e != null) return e;
    }
    throw bad("literal " + w);
  }

  private void tokenize(String s)
  {
    int i = 0, n = s.length();
    while (i < n)
    {
      char ch = s.charAt(i);
      if (Character.isWhitespace(ch)) { i++; continue; }
      int j = i + 1;
      if (ch == '\'')
      {
        j = s.indexOf('\'', j);
        if (j < 0) throw bad("unclosed quote");
        tokens.add(s.substring(i, j++));
      }
      else if ("=!<>".indexOf(ch) >= 0)
      {
        if (j < n && s.charAt(j) == '=') j++;
        tokens.add(s.substring(i, j));
      }
      else
      {
        while (j < n && !Character.isWhitespace(s.charAt(j)) && "'=!<>".indexOf(s.charAt(j)) < 0) j++;
        tokens.add(s.substring(i, j));
      }
      i = j;
    }
  }

  private String next()
  {
    if (pos >= tokens.size()) throw bad("unexpected end");
    return tokens.get(pos++);
  }

  private String word()
  {
    String w = next();
    if (w.startsWith("'")) throw bad("unexpected string");
    return w;
  }

  private void expect(String w) { if (!next().equalsIgnoreCase(w)) throw bad("expected " + w); }

  private BajaRuntimeException bad(String why) { return new BajaRuntimeException("Bad BQL (" + why + "): " + text); }

  /** Loads the alarm enums so that their specs (alarm:SourceState, alarm:AckState) are known. */
  private static final Type[] ENUMS = { BSourceState.TYPE, BAckState.TYPE };

  private final String text;
  private final List<String> tokens = new ArrayList<>();
  private final List<Object[]> conds = new ArrayList<>();
  private int pos;
}
