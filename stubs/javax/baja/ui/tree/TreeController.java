// Stand-in for the host framework: what a tree offers on its nodes.
package javax.baja.ui.tree;

import javax.baja.ui.BMenu;

public class TreeController
{
  protected BMenu makePopup(TreeSubject s) { return new BMenu(); }
  /** The popup menu for the tree's selection. */
  public BMenu popup(BTree tree) { return makePopup(tree.getSelection()); }
}
