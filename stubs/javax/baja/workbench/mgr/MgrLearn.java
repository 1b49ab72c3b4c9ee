// Stand-in for the host framework: the discovery part of a manager: the discovered rows (roots),
// their columns, the discovery job it watches, and the hooks that turn a row into a component.
package javax.baja.workbench.mgr;

import javax.baja.gx.BImage;
import javax.baja.job.BJob;
import javax.baja.naming.BOrd;
import javax.baja.sys.*;

public abstract class MgrLearn
{
  public MgrLearn(BAbstractManager manager) { this.manager = manager; }

  public BAbstractManager getManager() { return manager; }
  protected MgrColumn[] makeColumns() { return new MgrColumn[0]; }
  public MgrColumn[] getColumns() { if (columns == null) columns = MgrColumn.own(makeColumns(), manager); return columns; }
  public String makeTableTitle() { return null; }
  public BLearnTable getTable() { return table; }
  public void load(BComponent target) {}

  public Object[] getRoots() { return roots; }
  public void updateRoots(Object[] rows) { roots = rows; }

  public BImage getIcon(Object row) { return BImage.NULL; }
  public boolean isDepthExpandable(int depth) { return false; }
  public boolean hasChildren(Object row) { return false; }
  public Object[] getChildren(Object row) { return new Object[0]; }

  public MgrTypeInfo[] toTypes(Object row) throws Exception { return manager.getModel().getNewTypes(); }
  public void toRow(Object row, MgrEditRow edit) throws Exception {}
  public boolean isExisting(Object row, BComponent c) { return false; }
  public boolean isMatchable(Object row, BComponent c) { return true; }

  /** The manager's row that the discovered row already is; null when it is new. */
  public BComponent getExisting(Object row)
  {
    for (BComponent c : manager.getModel().getRows()) if (isExisting(row, c)) return c;
    return null;
  }

  /** Watches the job at that ord (of this station). */
  public void setJob(BOrd ord) { setJob((BJob)ord.get()); }

  /** Watches the job; jobComplete is called once when it has ended. */
  public void setJob(BJob job)
  {
    this.job = job;
    Subscriber s = new Subscriber()
    {
      public void event(BComponentEvent e) { ended(job, this); }
    };
    s.subscribe(job);
    ended(job, s);
  }

  private void ended(BJob j, Subscriber s)
  {
    synchronized (s)
    {
      if (!j.getJobState().isComplete() || !s.isSubscribed(j)) return;
      s.unsubscribe(j);
    }
    jobComplete(j);
  }

  public BJob getJob() { return job; }
  public void jobComplete(BJob job) {}

  private final BAbstractManager manager;
  private final BLearnTable table = new BLearnTable();
  private MgrColumn[] columns;
  private volatile Object[] roots;
  private volatile BJob job;
}
