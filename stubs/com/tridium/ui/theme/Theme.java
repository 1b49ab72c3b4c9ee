// Stand-in for the host framework: the look of the widgets: font names (nothing is drawn here).
package com.tridium.ui.theme;

public class Theme
{
  public static Theme widget() { return WIDGET; }
  public String getBoldText() { return "bold 11pt"; }
  public String getLargeBoldFont() { return "bold 14pt"; }
  private static final Theme WIDGET = new Theme();
}
