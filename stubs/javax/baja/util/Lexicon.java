// Stand-in for the host framework: a module's texts, read from the properties resource
// lexicon/<module>.lexicon on the class path.
package javax.baja.util;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;

import javax.baja.sys.BModule;
import javax.baja.sys.Sys;

public final class Lexicon
{
  /** The lexicon of the module the class belongs to. */
  public static Lexicon make(Class cls) { return make(Sys.loadType(cls).getModuleName()); }

  public static Lexicon make(String module)
  {
    Lexicon lex = new Lexicon(module);
    try (InputStream in = Lexicon.class.getClassLoader().getResourceAsStream("lexicon/" + module + ".lexicon"))
    {
      if (in != null) lex.texts.load(in);
    }
    catch (Exception e) { }
    return lex;
  }

  private Lexicon(String module) { this.module = new BModule(module); }

  /** The text of the key; the key itself when the lexicon has none. */
  public String get(String key) { return texts.getProperty(key, key); }
  public String getText(String key) { return get(key); }
  /** The text with {0}, {1}... replaced by the arguments. */
  public String getText(String key, Object[] args) { return MessageFormat.format(get(key), args); }

  public final BModule module;
  private final Properties texts = new Properties();
}
