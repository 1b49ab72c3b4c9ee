// Stand-in for the host framework: what a manager keeps of itself when left, to restore on return.
package javax.baja.workbench.mgr;

public class MgrState
{
  protected void saveForOrd(BAbstractManager m) {}
  protected void restoreForOrd(BAbstractManager m) {}
}
