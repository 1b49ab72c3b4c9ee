/*
 * Configures the export manager's table: the history id column is replaced by a
 * NiagaraHistoryDescriptorProp, which blanks rows that hide or lack the property, and a system tag
 * patterns column is appended. New components offered from this model are BNiagaraHistoryExport.
 */
package com.tridium.nd.ui.history;

import com.tridium.nd.history.BNiagaraHistoryExport;
import com.tridium.nd.history.BNiagaraSystemHistoryExport;

import javax.baja.driver.history.BArchiveDescriptor;
import javax.baja.driver.ui.history.BHistoryExportManager;
import javax.baja.driver.ui.history.ExportModel;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * NiagaraExportModel replaces the history id column and adds
 * the system tag patterns column.
 */
public class NiagaraExportModel extends ExportModel
{

  public NiagaraExportModel(BHistoryExportManager manager)
  {
    super(manager);
  }

////////////////////////////////////////////////////////////////
// Include/Hide Column Info
////////////////////////////////////////////////////////////////

  protected MgrColumn[] makeColumns()
  {
    MgrColumn[] columns = super.makeColumns();
    int len = columns.length;
    for (int i=0; i<len; ++i)
    {
        // Matched by identity; idCol is reassigned so code that reads the model's idCol, such as
        // NiagaraExportLearn.toRow, gets the replacement. If no column matches, idCol is left
        // unchanged.
        if (columns[i] == idCol)
        {
            idCol = new NiagaraImportModel.NiagaraHistoryDescriptorProp(BArchiveDescriptor.historyId, 1);
            columns[i] = idCol;
            break;
        }
    }
    MgrColumn[] result = new MgrColumn[len+1];
    System.arraycopy(columns, 0, result, 0, len);
    // The system tag patterns column is always last, one past the base columns.
    result[len] = new NiagaraImportModel.NiagaraHistoryDescriptorProp(BNiagaraSystemHistoryExport.systemTagPatterns, 1);

    return result;
  }

////////////////////////////////////////////////////////////////
// Types Info
////////////////////////////////////////////////////////////////

  /**
   * Get the new types for Niagara History Exports.
   */
  public MgrTypeInfo[] getNewTypes()
  {
    return MgrTypeInfo.makeArray(BNiagaraHistoryExport.TYPE);
  }
}
