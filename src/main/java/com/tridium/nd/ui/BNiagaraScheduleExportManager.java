/*
 * Supplies a schedule-export manager view whose controller differs from the inherited one in two
 * ways. The inherited new command has its flags cleared when the controller is built, and
 * double-clicking a row opens a hyperlink derived from that row's schedule export.
 */
package com.tridium.nd.ui;

import javax.baja.naming.BOrd;
import javax.baja.schedule.driver.BScheduleExport;
import javax.baja.schedule.driver.ui.BScheduleExportManager;
import javax.baja.schedule.driver.ui.ScheduleExportController;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.mgr.BMgrTable;
import javax.baja.workbench.mgr.MgrController;

public class BNiagaraScheduleExportManager
  extends BScheduleExportManager
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraScheduleExportManager.class);

  protected MgrController makeController() { return new Controller(this); }

  private static class Controller
    extends ScheduleExportController
  {
    Controller(BNiagaraScheduleExportManager manager)
    {
      super(manager);
      owner = manager;
      
      // Clears every flag on the inherited new command once, right after the superclass
      // constructor has set up its commands.
      newCommand.setFlags(0);
    }    
    public void cellDoubleClicked(BMgrTable table,
                                BMouseEvent event,
                                int row, int col)
    {
      // The target ord joins the export's component-space nav ord with its supervisor id; nothing
      // happens if the row holds no export or no workbench shell is available.
      BScheduleExport xp = (BScheduleExport)table.getComponentAt(row);
      BWbShell shell = getManager().getWbShell();
      if ((xp != null) && (shell != null))
        shell.hyperlink(
          BOrd.make(xp.getComponentSpace().getNavOrd(), xp.getSupervisorId()));
    }
    
    private final BNiagaraScheduleExportManager owner;    
  }      
}
