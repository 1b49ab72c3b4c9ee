/*
 * Manager view over a BNiagaraFileDeviceExt that lists its BNiagaraFileDescriptor children and
 * offers a learn table for browsing the remote station's file system. Discover lists the root
 * "file:^" through a Fox session that openFoxSession opens lazily, and directories are expanded by
 * listing their children through the same session. Adding the selected learn rows proposes one
 * BNiagaraFileImport whose files map sends each path to itself, and Execute calls execute on each
 * selected descriptor. State keeps the discovered roots across ord navigation and drops them if
 * the connection's session id has changed. stopped and deactivated disconnect and forget the
 * cached session.
 */
package com.tridium.nd.ui.file;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.file.BNiagaraFileDescriptor;
import com.tridium.nd.file.BNiagaraFileDeviceExt;
import com.tridium.nd.file.BNiagaraFileImport;
import com.tridium.nd.ui.FoxSessionSupport;
import com.tridium.nd.util.BSimpleMap;

import java.util.LinkedHashMap;

import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.driver.util.BDescriptor;
import javax.baja.file.BIDirectory;
import javax.baja.file.BIFile;
import javax.baja.gx.BImage;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;
import javax.baja.util.Lexicon;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrEdit;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrState;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * BNiagaraFileManager is a manager view for discovering 
 * and transferring files from remote Niagara stations.
 * 
 *
 */
public final class BNiagaraFileManager 
  extends BAbstractManager
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////    
    
  public BNiagaraFileManager() 
  { 
    // Model.makeColumns returns cols, which stays null until this runs.
    initColumns();
  }
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////   
  
  public final javax.baja.sys.Type getType() { return TYPE; }
  public static final javax.baja.sys.Type TYPE = Sys.loadType(BNiagaraFileManager.class);  
  
////////////////////////////////////////////////////////////////
// Callbacks
////////////////////////////////////////////////////////////////     
  
  protected final MgrModel makeModel()
  {
    return new Model(this);
  }
  
  protected final MgrController makeController()
  {
    return new Controller(this);
  }

  protected final MgrLearn makeLearn()
  {
    return new Learn(this);
  }

  protected final MgrState makeState()
  {
    return new State();
  }
  
  public final void stopped() throws Exception
  {
    try
    {
      // Disconnects only when FoxSessionSupport reports a connection type other than -1; any
      // Throwable is swallowed, so super.stopped still runs.
      if (FoxSessionSupport.getFwConnectionType(session) != -1)
        session.disconnect();

      session = null;
    }
    catch (Throwable t)
    {
    }

    super.stopped();
  }
  
  /**
   * Same teardown as stopped, so leaving the view also releases the cached session.
   */
  public final void deactivated()
  {
    try
    {
      if (FoxSessionSupport.getFwConnectionType(session) != -1)
        session.disconnect();

      session = null;
    }
    catch (Throwable t)
    {
    }
    
    super.deactivated();
  }

////////////////////////////////////////////////////////////////
// Accessors
//////////////////////////////////////////////////////////////// 
  
  private final BFoxSession openFoxSession()
  {
    // A cached session is reused while it is connected; a stale one is disconnected before a new
    // one is opened.
    if (session != null)
    {
      if (session.isConnected())
        return session;
      else
        session.disconnect();
    }
    
    Controller controller = (Controller)getController();
    // The device under the file device ext is the remote station to connect to.
    BNiagaraStation station = (BNiagaraStation)getDeviceExt().getDevice();
    
	try
	{
      // fwConnect is tried first, with a plain connect as the fallback if it throws; an exception
      // from connect propagates to the caller.
      session = controller.sessionSupport.fwConnect(station);
	}
	catch(Exception e)
	{
		session = null;
		session = controller.sessionSupport.connect(station);		
	}
	return session;
  }
   
  private final BNiagaraFileDeviceExt getDeviceExt()
  {
    return (BNiagaraFileDeviceExt)getCurrentValue();
  }
  
////////////////////////////////////////////////////////////////
// State
////////////////////////////////////////////////////////////////   

  private class State
    extends MgrState
  {
    /**
     * A lastSessionId of -1 means no session has been seen yet, so the first restore never clears
     * the roots.
     */
    State()
    {
      initSessionId();
    }

   /**
    * Save 
    */
    protected void saveForOrd(BAbstractManager m) 
    {
      // Saves the learn table's roots together with the id of the Fox connection's session, so
      // that restore can tell whether they came from the same connection.
      super.saveForOrd(m);
      
      Learn learn = (Learn)m.getLearn();
      roots = learn.getRoots();

      BFoxSession session = (BFoxSession)m.getCurrentValue().asComponent().getSession();
      lastSessionId = session.getConnection().session().getId();
    }
    
    /**
     * Restore
     */
    protected void restoreForOrd(BAbstractManager m)
    {
      super.restoreForOrd(m);
      
      BFoxSession session = (BFoxSession)m.getCurrentValue().asComponent().getSession();
      int currentSessionId = session.getConnection().session().getId();
      
      // Example: roots saved under session 7 and restored under session 9 are discarded. Under
      // session 7 they are put back into the learn table.
      if (lastSessionId > -1 && lastSessionId != currentSessionId)
        roots = null;
      
      lastSessionId = currentSessionId;

      if (roots != null)
      {
        Learn learn = (Learn)m.getLearn();

        learn.updateRoots(roots);
      }
    }
    
    private final void initSessionId() { lastSessionId = -1; }
    
    // Attributes
    
    Object[] roots;
    int lastSessionId;
  }
  
////////////////////////////////////////////////////////////////
// Learn
//////////////////////////////////////////////////////////////// 

  private class Learn 
    extends MgrLearn
  {
    public Learn(BNiagaraFileManager mgr)
    {
      super(mgr);
    }

    public String makeTableTitle()
    {      
      return lex.getText("fileDiscover.remoteDiscovered");
    }
  
    /**
     * A single name column, filled from each file's nav name.
     */
    protected MgrColumn[] makeColumns()
    {
      return new MgrColumn[] {
        new MgrColumn.Name() { public final Object get(Object row) { return ((BIFile)row).getNavName(); } }
      };
    }
    
    public MgrTypeInfo[] toTypes(Object row) throws Exception
    {
      return null;
    }
    
    public void toRow(Object row, MgrEditRow rowEdit) throws Exception
    {
    
    }
    
    /**
     * Every depth may expand; hasChildren decides for each row and is true only for directories.
     */
    public boolean isDepthExpandable(int depth)
    {
      return true;
    }
    
    public boolean hasChildren(Object row)
    {
      return ((BIFile)row).isDirectory();
    }
    
    public Object[] getChildren(Object row)
    {
      BIFile file = (BIFile)row;
      // Children are found by resolving the file's path as an ord against the Fox session, so any
      // expansion may open or reuse the connection.
      return getFileKids(BOrd.make(file.getFilePath()));
    }
    
    public BImage getIcon(Object o)
    {
      return BImage.make(((BIFile)o).getNavIcon());
    }
    
    private final Object[] getFileKids(BOrd ord)
    {
      // The ord is resolved against the session from openFoxSession, and the result must be a
      // directory or the cast fails.
      BIDirectory root = (BIDirectory)ord.get(openFoxSession());
      return root.listFiles();
    }
  }

////////////////////////////////////////////////////////////////
// Model
//////////////////////////////////////////////////////////////// 

  private class Model extends MgrModel
  { 
    public Model(BNiagaraFileManager mgr)
    {
      super(mgr);
    }
    
    /**
     * Only BNiagaraFileDescriptor children appear in the main table, and getNewTypes offers only
     * BNiagaraFileImport.
     */
    public javax.baja.sys.Type[] getIncludeTypes()
    {
      return new javax.baja.sys.Type[] { BNiagaraFileDescriptor.TYPE };
    }
    
    public MgrTypeInfo[] getNewTypes()
    {
      return new MgrTypeInfo[] { MgrTypeInfo.make(BNiagaraFileImport.TYPE) };
    }
    
    /**
     * Returns the shared array built in initColumns.
     */
    protected MgrColumn[] makeColumns() { return cols; }
  }
  
////////////////////////////////////////////////////////////////
// Controller
//////////////////////////////////////////////////////////////// 

  private class Controller extends MgrController
  {    
    public Controller(BNiagaraFileManager mgr)
    {
      super(mgr);
      
      // The execute command is built with the controller so that makeCommands can append it and
      // updateCommands can enable or disable it.
      executeCmd = new ExecuteCmd(mgr);
      executeCmd.setFlags(7);
    }
    
    /**
     * Session support is built from the loaded component's session; when that session is not a Fox
     * session, it is given null.
     */
    public void load(BComponent comp)
    {
      super.load(comp);
      
      BISession session = comp.getSession();
      
      if (session instanceof BFoxSession)
        sessionSupport = new FoxSessionSupport(getManager(), (BFoxSession)session);      
      else
        sessionSupport = new FoxSessionSupport(getManager(), null);
    }
    
    public CommandArtifact doDiscover(Context cx) throws Exception
    {
      Learn learn = (Learn)getLearn();
      // Discover replaces the learn roots with the listing of "file:^" on the remote station
      // before the base discover runs.
      learn.updateRoots(learn.getFileKids(BOrd.make("file:^")));
      return super.doDiscover(cx);
    }
    
    protected CommandArtifact doAdd(Object[] rowsLearn, Context cx) throws Exception
    {
      // types for new descriptors
      MgrTypeInfo[] types = getModel().getNewTypes();

      // edit
      MgrEdit edit = makeEdit(add.getLabel());
      
      // single row for all selected files
      MgrEditRow row = edit.addRow(rowsLearn, types);
      
      // Every selected learn row feeds the one edit row, so a single descriptor is proposed for
      // the whole selection.
      LinkedHashMap fileMap = new LinkedHashMap();
      
      for(int i=0; i<rowsLearn.length; i++)
      {
        BIFile file = (BIFile)rowsLearn[i];
        BOrd fileOrd = BOrd.make(file.getFilePath());
        // Key and value are the same ord: a selected file with path P gives the entry P to P, and
        // repeated paths collapse into one entry.
        fileMap.put(fileOrd, fileOrd);
      }
      
      // The map goes into the files cell of that single row before the edit is invoked.
      row.setCell(colFiles, BSimpleMap.make(fileMap));
      
      return edit.invoke(cx);
    }
    
    protected MgrController.IMgrCommand[] makeCommands()
    {
      return append(super.makeCommands(), new MgrController.IMgrCommand[] {executeCmd});
    }
       
    public void updateCommands()
    {
       super.updateCommands();

       // Execute is enabled only while at least one component is selected in the main table.
       executeCmd.setEnabled(getSelectedComponents().length > 0);
    }
    
    // attributes
    private ExecuteCmd executeCmd;
    private FoxSessionSupport sessionSupport;    
  }

////////////////////////////////////////////////////////////////
// ExecuteCmd
//////////////////////////////////////////////////////////////// 
  
  private class ExecuteCmd extends MgrController.MgrCommand
  { 
    public ExecuteCmd(BWidget cxWidget)
    {
      super(cxWidget, lex, "commands.execute");
    }

    public CommandArtifact doInvoke() throws Exception
    {
      BComponent[] comps = getController().getSelectedComponents();
      
      for(int i=0; i<comps.length; i++)
      {
        // Each selected component is cast to BNiagaraFileDescriptor, matching the model's include
        // types.
        BNiagaraFileDescriptor des = (BNiagaraFileDescriptor)comps[i];
        
        des.execute();
      }
      
      return null;
    }
  }
  
////////////////////////////////////////////////////////////////
// FileCol
//////////////////////////////////////////////////////////////// 
  
  private static class FileCol extends MgrColumn.Prop
  {
    public String toDisplayString(Object row, Object cell, Context cx)
    {
      String result = super.toDisplayString(row, cell, cx);
      
      // A value over 50 characters is shown as its first 49 followed by "...". For example, a
      // 60-character value displays as 52 characters.
      if (result.length() > 50)
        return result.substring(0,49) + "...";
      
      return result;
    }
    
    private FileCol()
    {
      super(BNiagaraFileDescriptor.files, 1);
    }
  }
  
////////////////////////////////////////////////////////////////
// Columns
//////////////////////////////////////////////////////////////// 
  
  private void initColumns()
  {
    // The column reads executionTime and then its triggerMode through timePath, and takes its
    // header from executionTime's display name.
    timeCol = new MgrColumn.PropPath(
        BDescriptor.executionTime.getDefaultDisplayName(null), 
        timePath, 3);

    // Kept as a field because doAdd writes the files map into this column.
    colFiles = new FileCol();
    
    cols = new MgrColumn[]
    {
      new MgrColumn.Name(1),
      new MgrColumn.Type(4),
      timeCol,
      new MgrColumn.Prop(BDescriptor.enabled, 3),
      new MgrColumn.Prop(BNiagaraFileDescriptor.fileOverwritePolicy, 1),
      new MgrColumn.Prop(BDescriptor.status, 0),
      new MgrColumn.Prop(BDescriptor.state),
      new MgrColumn.Prop(BDescriptor.lastAttempt, 2),
      new MgrColumn.Prop(BDescriptor.lastSuccess),
      colFiles,
      new MgrColumn.Prop(BDescriptor.lastFailure, 2),
      new MgrColumn.Prop(BDescriptor.faultCause, 2)
    };
  }
  
////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////// 
  
  private MgrColumn timeCol;
  private MgrColumn colFiles;
  private MgrColumn[] cols;
  /**
   * Fox session opened lazily by openFoxSession and cleared in stopped and deactivated.
   */
  private BFoxSession session;
  
  private static Property[] timePath = new Property[] {
    BDescriptor.executionTime, 
    BTimeTrigger.triggerMode
  };
  
  /**
   * Shared by the learn table title and the execute command's label.
   */
  private static final Lexicon lex = Lexicon.make(BNiagaraFileManager.class);
}
