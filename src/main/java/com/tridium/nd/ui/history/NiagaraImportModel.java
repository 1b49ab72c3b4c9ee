/*
 * Configures the import manager's table and supplies the descriptor column shared with the export
 * model. makeColumns swaps the history id column for a NiagaraHistoryDescriptorProp and appends
 * on-demand poll enabled, poll frequency and system tag patterns columns.
 * NiagaraHistoryDescriptorProp reads, loads, saves and edits its property only when the row's
 * component returns a non-null value for it and the property is not hidden; otherwise it shows
 * BString.DEFAULT, skips the save or offers no editor.
 */
package com.tridium.nd.ui.history;

import com.tridium.nd.history.BNiagaraHistoryImport;
import com.tridium.nd.history.BNiagaraSystemHistoryImport;

import javax.baja.driver.history.BArchiveDescriptor;
import javax.baja.driver.history.BHistoryImport;
import javax.baja.driver.ui.history.BHistoryImportManager;
import javax.baja.driver.ui.history.ImportModel;
import javax.baja.sys.BComplex;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.workbench.BWbEditor;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * NiagaraImportModel replaces the history id column and adds the
 * on demand poll and system tag patterns columns.
 */
public class NiagaraImportModel extends ImportModel
{

  public NiagaraImportModel(BHistoryImportManager manager)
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
        // Reassigning idCol keeps the model's idCol pointing at the replacement, which
        // NiagaraImportLearn.toRow fills with the shorthand id.
        if (columns[i] == idCol)
        {
            idCol = new NiagaraHistoryDescriptorProp(BArchiveDescriptor.historyId, 1);
            columns[i] = idCol;
            break;
        }
    }
    // Three columns are appended after the base ones, in this order: poll enabled, poll frequency,
    // system tag patterns.
    MgrColumn[] result = new MgrColumn[len + 3];
    System.arraycopy(columns, 0, result, 0, len);
    result[len] = new MgrColumn.Prop(BHistoryImport.onDemandPollEnabled, 1);
    result[len+1] = new MgrColumn.Prop(BHistoryImport.onDemandPollFrequency, 1);
    result[len+2] = new NiagaraHistoryDescriptorProp(BNiagaraSystemHistoryImport.systemTagPatterns, 1);

    return result;
  }

////////////////////////////////////////////////////////////////
// Types Info
////////////////////////////////////////////////////////////////

  /**
   * Get the new types for Niagara History Imports.
   */
  public MgrTypeInfo[] getNewTypes()
  {
    return MgrTypeInfo.makeArray(BNiagaraHistoryImport.TYPE);
  }

  /**
   * Used for properties that some row components may lack or hide, such as systemTagPatterns,
   * which appears only on system imports and exports.
   */
  static class NiagaraHistoryDescriptorProp extends MgrColumn.Prop
  {
    public NiagaraHistoryDescriptorProp(String name, Property prop, int flags)
    {
      super(name, prop, flags);
      this.myProp = prop;
    }

    public NiagaraHistoryDescriptorProp(Property prop, int flags)
    {
      super(prop, flags);
      this.myProp = prop;
    }

    public NiagaraHistoryDescriptorProp(Property prop)
    {
      super(prop);
      this.myProp = prop;
    }

    public Object get(Object row)
    {
      try
      {
        // If the lookup throws or yields null, or the property is hidden on this row, the cell
        // shows BString.DEFAULT instead.
        Object propValue = ((BComplex)row).get(myProp);
        if (propValue != null && !Flags.isHidden((BComplex)row, myProp))
        {
          return super.get(row);
        }
      }
      catch(Exception e) {}
      return BString.DEFAULT;
    }

    public BValue load(MgrEditRow row)
    {
      Object target = row.getTarget();
      try
      {
        // Same guard as get: a missing, null or hidden property loads BString.DEFAULT rather than
        // the real value.
        Object propValue = ((BComplex)target).get(myProp);
        if (propValue != null && !Flags.isHidden((BComplex)target, myProp))
        {
          return super.load(row);
        }
      }
      catch(Exception e) {}
      return BString.DEFAULT;
    }

    public void save(MgrEditRow row, BValue value, Context cx)
    {
      Object target = row.getTarget();
      try
      {
        // A value for a missing or hidden property is silently dropped, and any failure during the
        // save is swallowed.
        Object propValue = ((BComplex)target).get(myProp);
        if (propValue != null && !Flags.isHidden((BComplex)target, myProp))
        {
          super.save(row, value, cx);
        }
      }
      catch(Exception e) {}
    }

    public BWbEditor toEditor(MgrEditRow rows[], int col, BWbEditor editor)
    {
      try
      {
        // No editor is offered if any selected row hides the property; a row whose value is null
        // does not block it. Any exception also yields no editor.
        for(int i = 0; i < rows.length; i++)
        {
          Object target = rows[i].getTarget();
          Object propValue = ((BComplex)target).get(myProp);
          if(propValue != null && Flags.isHidden((BComplex)target, myProp))
          {
            return null;
          }
        }

        return super.toEditor(rows, col, editor);
      }
      catch(Exception e) {}
      return null;
    }

    /**
     * Kept apart from the superclass so the presence and hidden-flag checks can look up the same
     * property.
     */
    Property myProp;
  }
}
