// Stand-in for the host framework: a node of a tree; children load on demand.
package javax.baja.ui.tree;

import javax.baja.gx.BImage;

public abstract class TreeNode
{
  public TreeNode(TreeModel model, TreeNode parent) { this.model = model; }

  public TreeModel getModel() { return model; }
  public abstract String getText();
  public BImage getIcon() { return BImage.NULL; }
  public boolean hasChildren() { return getChildCount() > 0; }
  public int getChildCount() { return 0; }
  public TreeNode getChild(int i) { throw new IndexOutOfBoundsException(); }
  protected void load() {}

  private final TreeModel model;
}
