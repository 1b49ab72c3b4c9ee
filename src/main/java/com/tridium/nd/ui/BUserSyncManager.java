/*
 * Shows the BNiagaraUserDeviceExt components under a device folder as a table and lets the user
 * start a sync on the selected rows. When a value is loaded, doLoadValue keeps the folder and its
 * network. Model defines the columns and limits the rows to the user device ext type. Controller
 * offers edit and sync commands and enables sync only while rows are selected. Sync then invokes
 * the sync action on each selected component.
 */
package com.tridium.nd.ui;

import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.user.BNiagaraUserDeviceExt;

import javax.baja.driver.BIDeviceFolder;
import javax.baja.driver.ui.device.BDeviceManager;
import javax.baja.driver.ui.device.DeviceController;
import javax.baja.driver.ui.device.DeviceModel;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;
import javax.baja.util.Lexicon;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrModel;

/**
 * BUserSyncManager manages user sync information.
 */
public class BUserSyncManager extends BDeviceManager {

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUserSyncManager.class);

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
  
  protected final Lexicon lex = Lexicon.make(BUserSyncManager.class);
  
  /**
   * Set by doLoadValue; the cast throws ClassCastException if the loaded value is not a
   * BIDeviceFolder.
   */
  protected BIDeviceFolder folder;
  
  /**
   * Keeps its previous value, null before the first load, when getNetwork throws or returns
   * something other than a BNiagaraNetwork, because that exception is caught and ignored.
   */
  protected BNiagaraNetwork network;

  
////////////////////////////////////////////////////////////////
// Code
////////////////////////////////////////////////////////////////
  
  protected MgrModel makeModel() { return new Model(this, this); }

  protected MgrController makeController() { return new Controller(this, this); }
  
  public void doLoadValue(BObject value, Context cx)
  {
    // The base manager loads the value before this class casts it and caches the folder and
    // network.
    super.doLoadValue(value, cx);
    
    folder = (BIDeviceFolder)value;
    try { network = (BNiagaraNetwork)folder.getNetwork(); }
    catch(Exception e) {}
  }
  
////////////////////////////////////////////////////////////////
// Device Model
////////////////////////////////////////////////////////////////

  static class Model extends DeviceModel
  {
    /**
     * makeModel passes the same manager as both outer and manager; outer is kept so the
     * ParentStation column can reach the manager's lexicon.
     */
    Model(BUserSyncManager outer, BUserSyncManager manager)
    {
      super(manager);
      this.outer = outer;

      colPath       = new MgrColumn.Path(2);
      colParent    = new ParentStation(this, 4);
      colType       = new MgrColumn.Type(2);      
      colSyncIn = new MgrColumn.Prop(BNiagaraUserDeviceExt.syncInEnabled, 1);
      colSyncOut = new MgrColumn.Prop(BNiagaraUserDeviceExt.syncOutEnabled, 1);
      colStatus = new MgrColumn.Prop(BNiagaraUserDeviceExt.status, 4);
      colFaultCause = new MgrColumn.Prop(BNiagaraUserDeviceExt.faultCause, 6);
      colSyncStrategy = new MgrColumn.Prop(BNiagaraUserDeviceExt.syncStrategy, 1);
      colSyncRequired = new MgrColumn.Prop(BNiagaraUserDeviceExt.syncRequired, 4);
      colSyncDelay = new MgrColumn.Prop(BNiagaraUserDeviceExt.syncDelay, 1);
      colSyncRetry = new MgrColumn.Prop(BNiagaraUserDeviceExt.syncRetry, 1);
      colLastSyncAttempt = new MgrColumn.Prop(BNiagaraUserDeviceExt.lastSyncAttempt, 6);
      colLastSyncSuccess = new MgrColumn.Prop(BNiagaraUserDeviceExt.lastSyncSuccess, 6);
      
      // The order of this array is the order of the columns in the table; makeColumns appends
      // mix-in columns after these.
      cols = new MgrColumn[] {
       colPath, colParent, colType, colSyncIn, colSyncOut, colStatus,
       colFaultCause, colSyncStrategy, colSyncRequired, colSyncDelay,
       colSyncRetry, colLastSyncAttempt, colLastSyncSuccess
       };
   }    
    
    protected String makeTableTitle()
    {
      // The title is the display name of this manager's own type, looked up with a null context.
      return TYPE.getDisplayName(null);    
    }
    
    public Type[] getIncludeTypes()
    {
      // Only components of this type become rows, which is why ParentStation and Sync can cast
      // rows to BNiagaraUserDeviceExt without checking.
      return new Type[] {
        BNiagaraUserDeviceExt.TYPE
      };
    } 
    
    public int getSubscribeDepth() { return 1; }
    
    protected MgrColumn[] makeColumns()
    {
      // Adds any mix-in columns for the user device ext type after the fixed columns built in the
      // constructor.
      return appendMixInColumns(cols, BNiagaraUserDeviceExt.TYPE);
    } 

    private MgrColumn colPath;
    private MgrColumn colParent;
    private MgrColumn colType;
    private MgrColumn colSyncIn;
    private MgrColumn colSyncOut;
    private MgrColumn colStatus;
    private MgrColumn colFaultCause;
    private MgrColumn colSyncStrategy;
    private MgrColumn colSyncRequired;
    private MgrColumn colSyncDelay;
    private MgrColumn colSyncRetry;
    private MgrColumn colLastSyncAttempt;
    private MgrColumn colLastSyncSuccess;  
    
    private MgrColumn[] cols;
    
    private final BUserSyncManager outer;
    
    protected static class ParentStation extends MgrColumn
    {
      public ParentStation(Model model, int flags)
      {
        // The header text comes from the manager lexicon key userSyncManager.parentStation.
        super(model.outer.lex.getText("userSyncManager.parentStation"), flags);
        this.model = model;
      }
      
      public Object get(Object row)
      {
        // The cell shows the name of the row component's parent, not a path.
        return ((BNiagaraUserDeviceExt) row).getParent().getName();
      } 

      private final Model model;
    }
  }
  
////////////////////////////////////////////////////////////////
// Device Controller
////////////////////////////////////////////////////////////////

  static class Controller extends DeviceController
  {
    Controller(BUserSyncManager outer, BUserSyncManager manager)
    {
      super(manager);
      this.outer = outer;
      
      sync = new Sync(this, manager);
      sync.setFlags(7);
    }
          
    protected IMgrCommand[] makeCommands()
    {
      // Turns on the allDescendants toggle before the command list is built.
      allDescendants.setSelected(true);  // by default, given our model
    
      return new IMgrCommand[] {
        edit,
        sync
      };
    } 
    
    public void updateCommands()
    {
      super.updateCommands();
      
      // Runs after super.updateCommands so that this rule decides the sync state: it is enabled
      // for one or more selected rows and disabled for none.
      if (getSelectedRows().length > 0) sync.setEnabled(true);
      else sync.setEnabled(false);
    }
    
////////////////////////////////////////////////////////////////
// Sync Command
////////////////////////////////////////////////////////////////   
        
    protected static class Sync extends MgrCommand
    {
      /**
       * Constructor
       */
      public Sync(Controller controller, BWidget owner)
      {
        // The command's text is read from the manager lexicon under the key sync.
        super(owner, controller.outer.lex, "sync");
        this.controller = controller;
      }
    
      public CommandArtifact doInvoke()
      {
        // Reads the selection from the manager's own controller at the moment the command runs, so
        // it always acts on the current selection.
        final BComponent[] rows = controller.outer.getController().getSelectedComponents();
                
        for(int i = 0; i < rows.length; i++)
          ((BNiagaraUserDeviceExt)rows[i]).invoke(BNiagaraUserDeviceExt.sync, null);
        
        // Returns no artifact, so the command leaves nothing to undo.
        return null;
      } 

      private final Controller controller;
    }
    
    private Sync sync;
    
    private final BUserSyncManager outer;
    
  }  
}
