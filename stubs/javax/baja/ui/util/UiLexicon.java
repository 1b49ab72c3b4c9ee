// Stand-in for the host framework: the lexicon of a class's module, and the toolkit's own.
package javax.baja.ui.util;

import javax.baja.util.Lexicon;

public class UiLexicon
{
  public UiLexicon(Class cls) { lex = Lexicon.make(cls); }
  private UiLexicon(String module) { lex = Lexicon.make(module); }

  public static UiLexicon bajaui() { return bajaui; }
  public String getText(String key) { return lex.getText(key); }
  public String getText(String key, Object[] args) { return lex.getText(key, args); }

  private final Lexicon lex;
  public static final UiLexicon bajaui = new UiLexicon("bajaui");
}
