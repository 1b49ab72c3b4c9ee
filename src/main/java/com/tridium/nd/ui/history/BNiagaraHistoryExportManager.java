package com.tridium.nd.ui.history;

import javax.baja.driver.ui.history.ArchiveManagerController;
import javax.baja.driver.ui.history.BHistoryExportManager;
import javax.baja.driver.ui.history.ExportModel;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrLearn;

/**
 * BNiagaraHistoryExportManager manages the history exports of a station: its discovery offers
 * this station's histories, less those of the target station.
 */
public class BNiagaraHistoryExportManager extends BHistoryExportManager
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraHistoryExportManager.class);

  protected ExportModel makeExportModel()
  {
    return new NiagaraExportModel(this);
  }

  protected MgrLearn makeLearn()
  {
    return new NiagaraExportLearn(this);
  }

  public MgrController makeController()
  {
    return new ArchiveManagerController(this);
  }
}
