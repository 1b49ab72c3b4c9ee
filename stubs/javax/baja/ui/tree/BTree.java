// Stand-in for the host framework: a tree of nodes; a node is selected from code.
package javax.baja.ui.tree;

import javax.baja.sys.*;
import javax.baja.ui.BWidget;

public class BTree
  extends BWidget
{
  public static final Topic actionPerformed = newTopic(0, null);

  public void setMultipleSelection(boolean b) {}
  public void setController(TreeController c) { controller = c; }
  public void setModel(TreeModel m) { model = m; }
  public TreeSubject getSelection() { return new TreeSubject(selected); }
  public void select(TreeNode n) { selected = n; }

  private TreeController controller;
  private TreeModel model;
  private volatile TreeNode selected;
  public static final Type TYPE = Sys.loadType(BTree.class);
  public Type getType() { return TYPE; }
}
