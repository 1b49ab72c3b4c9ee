// Stand-in for the host framework: slot flag bits (the numbers the module writes as literals).
package javax.baja.sys;

public final class Flags
{
  /**
   * Only seven bits are named here; the framework's Flags defines more, such as NO_RUN and FAN_IN,
   * which this encodeToString writes as hex after '#'.
   */
  public static final int READONLY = 1;
  public static final int TRANSIENT = 2;
  public static final int HIDDEN = 4;
  public static final int SUMMARY = 8;
  public static final int ASYNC = 16;
  public static final int CONFIRM_REQUIRED = 128;
  public static final int OPERATOR = 256;

  private static final int[] bits = { READONLY, TRANSIENT, HIDDEN, SUMMARY, ASYNC, CONFIRM_REQUIRED, OPERATOR };
  private static final char[] codes = { 'r', 't', 'h', 's', 'a', 'c', 'o' };

  public static boolean isReadonly(BComplex c, Slot s) { return (c.getFlags(s) & READONLY) != 0; }
  public static boolean isHidden(BComplex c, Slot s) { return (c.getFlags(s) & HIDDEN) != 0; }
  public static boolean isOperator(BComplex c, Slot s) { return (c.getFlags(s) & OPERATOR) != 0; }

  /** One letter per known bit; other bits follow in hex after a '#'. */
  public static String encodeToString(int flags)
  {
    StringBuilder s = new StringBuilder();
    int rest = flags;
    for (int i = 0; i < bits.length; ++i)
      if ((flags & bits[i]) != 0) { s.append(codes[i]); rest &= ~bits[i]; }
    if (rest != 0) s.append('#').append(Integer.toHexString(rest));
    return s.toString();
  }

  public static int decodeFromString(String s)
  {
    int flags = 0;
    int hash = s.indexOf('#');
    if (hash >= 0) { flags = (int)Long.parseLong(s.substring(hash + 1), 16); s = s.substring(0, hash); }
    for (char ch : s.toCharArray())
      for (int i = 0; i < codes.length; ++i) if (codes[i] == ch) flags |= bits[i];
    return flags;
  }
}
