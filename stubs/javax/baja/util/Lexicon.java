// Stand-in for the host framework: a module's texts, read from the properties resource
// lexicon/<module>.lexicon on the class path.
package javax.baja.util;

import java.io.InputStream;
import java.util.Properties;

import javax.baja.sys.Sys;

public final class Lexicon
{
  public static Lexicon make(Class cls)
  {
    Lexicon lex = new Lexicon();
    try (InputStream in = cls.getClassLoader().getResourceAsStream("lexicon/" + Sys.loadType(cls).getModuleName() + ".lexicon"))
    {
      if (in != null) lex.texts.load(in);
    }
    catch (Exception e) { }
    return lex;
  }

  /** The text of the key; the key itself when the lexicon has none. */
  public String get(String key) { return texts.getProperty(key, key); }

  private final Properties texts = new Properties();
}
