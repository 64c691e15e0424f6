// Stand-in for the host framework: escapes names so that only letters, digits, '_' and '$' escapes remain.
package javax.baja.naming;

public class SlotPath
{
  /** Every other character becomes $xx (two hex digits) or $uxxxx. */
  public static String escape(String s)
  {
    StringBuilder b = new StringBuilder();
    for (char c : s.toCharArray())
    {
      if (c < 128 && (Character.isLetterOrDigit(c) || c == '_')) b.append(c);
      else if (c < 256) b.append('$').append(String.format("%02x", (int)c));
      else b.append("$u").append(String.format("%04x", (int)c));
    }
    return b.toString();
  }

  public static String unescape(String s)
  {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (c != '$') { b.append(c); continue; }
      int n = s.charAt(i + 1) == 'u' ? 4 : 2;
      int from = n == 4 ? i + 2 : i + 1;
      b.append((char)Integer.parseInt(s.substring(from, from + n), 16));
      i = from + n - 1;
    }
    return b.toString();
  }
}
