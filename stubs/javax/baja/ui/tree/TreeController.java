// Stand-in for the host framework: what a tree offers on its nodes.
package javax.baja.ui.tree;

import javax.baja.ui.BMenu;

public class TreeController
{
  protected BMenu makePopup(TreeSubject s) { return new BMenu(); }
}
