// Stand-in for the host framework: the selected node of a tree.
package javax.baja.ui.tree;

public class TreeSubject
{
  public TreeSubject(TreeNode node) { this.node = node; }
  public TreeNode getNode() { return node; }
  public TreeNode getActiveNode() { return node; }
  private final TreeNode node;
}
