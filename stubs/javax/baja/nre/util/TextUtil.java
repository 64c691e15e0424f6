// Stand-in for the host framework: text helpers.
package javax.baja.nre.util;

public class TextUtil
{
  public static String replace(String s, String from, String to) { return s.replace(from, to); }
}
