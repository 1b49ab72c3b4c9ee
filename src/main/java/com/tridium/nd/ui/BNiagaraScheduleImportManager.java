/*
 * Provides a schedule-import manager that learns schedules from a Niagara station over a Fox
 * session and turns each learned result into an import row. The controller builds a
 * FoxSessionSupport whenever a value is loaded. Discovery then opens or reuses the manager's
 * session and submits a learn job whose result children become the learn roots. The session field
 * is shared: openFoxSession sets it, State restores roots only when it is non-null after
 * reopening, and stopped and deactivated disconnect and clear it.
 */
package com.tridium.nd.ui;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.schedule.BNiagaraScheduleDeviceExt;
import com.tridium.nd.schedule.BNiagaraScheduleLearnJob;
import com.tridium.nd.schedule.BNiagaraScheduleLearnResult;

import javax.baja.gx.BImage;
import javax.baja.job.BJob;
import javax.baja.naming.BISession;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.driver.BScheduleDeviceExt;
import javax.baja.schedule.driver.BScheduleImportExt;
import javax.baja.schedule.driver.ui.BScheduleImportManager;
import javax.baja.schedule.driver.ui.ScheduleImportController;
import javax.baja.schedule.driver.ui.ScheduleImportModel;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrState;
import javax.baja.workbench.mgr.MgrTypeInfo;

public class BNiagaraScheduleImportManager
  extends BScheduleImportManager
{
  public javax.baja.sys.Type getType() { return TYPE; }
  public static final javax.baja.sys.Type TYPE = Sys.loadType(BNiagaraScheduleImportManager.class);

  private static BImage iconImg = BImage.make(BIcon.std("schedule.png"));

  /**
   * Casts the manager's current value, so the loaded value must be a BNiagaraScheduleDeviceExt.
   */
  public BNiagaraScheduleDeviceExt getDeviceExt()
  {
    return (BNiagaraScheduleDeviceExt)getCurrentValue();
  }

/**
 *  Overridden to disconnect any open session.
 */
  public void stopped()
    throws Exception
  {
    // disconnect any existing sessions
    try
    {
      // A connection type of -1 is treated as nothing to disconnect; any Throwable is swallowed so
      // super.stopped still runs, though session is then left uncleared.
      if (FoxSessionSupport.getFwConnectionType(session) != -1)
        session.disconnect();
      session = null;
    }
    catch (Throwable err)
    {
    }

    super.stopped();
  }

/**
 *  Overridden to disconnect any open session.
 */
  public void deactivated()
  {
    // disconnect any existing sessions
    try
    {
      // Same teardown as stopped; a failure skips clearing session but never prevents
      // super.deactivated.
      if (FoxSessionSupport.getFwConnectionType(session) != -1)
        session.disconnect();
      session = null;
    }
    catch (Throwable err)
    {
    }
    
    super.deactivated();
  }

  /**
   * Returns the cached session while it is connected, and disconnects a stale one before replacing
   * it. fwConnect is tried first, and connect is used if it throws; the result may still be null,
   * which restoreForOrd checks.
   */
  BFoxSession openFoxSession()
  {
    if (session != null)
    {
      if (session.isConnected())
        return session;
      else
        session.disconnect();
    }
    // Relies on Controller.load having created sessionSupport and on the device ext belonging to a
    // BNiagaraStation.
    Controller controller = (Controller)getController();
    BNiagaraStation station =
      (BNiagaraStation)getDeviceExt().getDevice();
    try
    {
      session = controller.sessionSupport.fwConnect(station);
    }
    catch (Exception x)
    {
      session = null;
      session = controller.sessionSupport.connect(station);
    }
    return session;
  }
  
  protected MgrController makeController() { return new Controller(this); }
  protected MgrLearn makeLearn() { return new Learn(this); }
  protected MgrState makeState() { return new State(this); }

  private BNiagaraScheduleLearnResult lr(Object obj) { return (BNiagaraScheduleLearnResult)obj; }

  private ScheduleImportModel model() { return (ScheduleImportModel)getModel(); }

  private static class Learn
      extends MgrLearn
  {
    public Learn(BNiagaraScheduleImportManager m)
    {
      super(m);
      owner = m;
    }
    
    protected MgrColumn[] makeColumns()
    {
      return new MgrColumn[]
             {
               new MgrColumn.Name(),
               new IdCol(owner, owner.lex.getText("scheduling.supervisorId")),
               new TypeCol(owner)
             };
    }
    
    public javax.baja.gx.BImage getIcon(Object data) { return iconImg; }

    public void jobComplete(BJob job)
    {
      // The job is leased with Integer.MAX_VALUE before its learn-result children are read and
      // passed to updateRoots.
      job.lease(Integer.MAX_VALUE);

      updateRoots(job.getChildren(BNiagaraScheduleLearnResult.class));
    }

    public void toRow(Object data, MgrEditRow row)
        throws Exception
    {
      // Expects the new row's target to be a schedule whose ext child is a BScheduleImportExt; the
      // learned supervisor id goes both there and into the id cell.
      BAbstractSchedule sched = (BAbstractSchedule)row.getTarget();
      BScheduleImportExt ext = (BScheduleImportExt)sched.get("ext");
      ext.setSupervisorId(owner.lr(data).getSupervisorId());
      row.setCell(owner.model().nameCol, BString.make(((BComponent)data).getName()));
      row.setCell(owner.model().idCol, BString.make(owner.lr(data).getSupervisorId()));
    }

    public MgrTypeInfo[] toTypes(Object data)
    {
      return new MgrTypeInfo[] { MgrTypeInfo.make(Sys.getRegistry().getType(owner.lr(data).getTypeStr())) };
    }

    public boolean isExisting(Object data, BComponent component)
    {
      // A schedule counts as already imported when its import ext carries the same supervisor id
      // as the learned result; no ext means no match.
      BScheduleImportExt ext = BScheduleDeviceExt.getExt((BAbstractSchedule)component);
      if (ext == null) return false;
      return ext.getSupervisorId().equals(owner.lr(data).getSupervisorId());
    }

    public boolean isMatchable(Object data, BComponent component)
    {
      return component.getType().getTypeInfo().equals(Sys.getRegistry().getType(((BNiagaraScheduleLearnResult)data).getTypeStr()));
    }

    private final BNiagaraScheduleImportManager owner;
  }

  private static class State
      extends MgrState
  {
    State(BNiagaraScheduleImportManager m)
    {
      owner = m;
    }

    protected void saveForOrd(BAbstractManager m)
    {
      super.saveForOrd(m);

      roots = m.getLearn().getRoots();
    }
    protected void restoreForOrd(BAbstractManager m)
    {
      super.restoreForOrd(m);

      if (roots != null)
      {
        BNiagaraScheduleImportManager manager = (BNiagaraScheduleImportManager)m;

        // Roots are put back only if reopening leaves manager.session non-null; otherwise the
        // saved rows are not shown.
        manager.openFoxSession();
        if (manager.session != null)
          manager.getLearn().updateRoots(roots);
      }
    }

    /**
     * Learn roots captured by saveForOrd; null means restoreForOrd has nothing to restore.
     */
    Object[] roots;
    
    private final BNiagaraScheduleImportManager owner;
  }

  private static class Controller
      extends ScheduleImportController
  {
    public Controller(BNiagaraScheduleImportManager m)
    {
      super(m);
      owner = m;

      // Clears all flags on the inherited cancel command when the controller is created.
      cancel.setFlags(0);
    }

    public void load(BComponent value)
    {
      super.load(value);

      // sessionSupport is rebuilt on every load, wrapping the value's session only when it is a
      // BFoxSession and wrapping null otherwise.
      BISession session = value.getSession();
      if (session instanceof BFoxSession)
        sessionSupport = new FoxSessionSupport(getManager(), (BFoxSession)session);
      else
        sessionSupport = new FoxSessionSupport(getManager(), null);
    }

    public javax.baja.ui.CommandArtifact doDiscover(javax.baja.sys.Context cx)
      throws Exception
    {
      // The learn job runs on the session from openFoxSession and is registered with the learn
      // model before it is submitted; no command artifact is returned.
      super.doDiscover(cx);
      BNiagaraScheduleLearnJob discoveryJob =
          new BNiagaraScheduleLearnJob(owner.openFoxSession());
      owner.getLearn().setJob(discoveryJob);
      discoveryJob.submit(cx);
      return null;
    }

    FoxSessionSupport sessionSupport;

    private final BNiagaraScheduleImportManager owner;
  }

  private static class TypeCol
    extends MgrColumn
  {
    public TypeCol(BNiagaraScheduleImportManager manager) { super(manager.lexType, 4); owner = manager; }

    /**
     * Resolves the result's type string through the registry and shows that type's name.
     */
    public Object get(Object row) { return Sys.getRegistry().getType(owner.lr(row).getTypeStr()).getTypeName(); }

    private final BNiagaraScheduleImportManager owner;
  }

  private static class IdCol
    extends MgrColumn
  {
    public IdCol(BNiagaraScheduleImportManager manager, String name) { super(name, 1); owner = manager; }

    public Object get(Object row) { return owner.lr(row).getSupervisorId(); }

    private final BNiagaraScheduleImportManager owner;
  }

  /**
   * lex supplies the id column heading and lexType the type heading; session is the connection
   * shared by openFoxSession, State and the teardown methods.
   */
  final UiLexicon lex = new UiLexicon(BNiagaraScheduleImportManager.class);
  final String lexType = UiLexicon.bajaui.getText("type");
  BFoxSession session;
}
