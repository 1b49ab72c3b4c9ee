/*
 * Provides a Workbench manager for proxy points under a Niagara network device's point folder,
 * with discovery of control points on the remote station. Discovery opens a Fox session: it first
 * tries FoxSessionSupport.fwConnect and falls back to Learn.connect with the tunnel-discovery
 * flag. It then runs a BQL query for control:ControlPoint and shows the results as a tree of
 * LearnNode objects, whose components are resolved by handle and leased only when needed. Before
 * discovered nodes become rows they are loaded, so each row gets facets and a "slot:" point id.
 * The Model then moves all new points into the container in one step and records their display
 * names in the container's displayNames map. The cached session is shared by the Controller, State
 * and LearnNode code, and it is disconnected when the view stops or is deactivated.
 */
package com.tridium.nd.ui;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.point.BNiagaraPointDeviceExt;
import com.tridium.nd.point.BNiagaraProxyExt;
import com.tridium.ui.theme.Theme;

import java.util.ArrayList;

import javax.baja.collection.BITable;
import javax.baja.control.BControlPoint;
import javax.baja.driver.point.BIPointFolder;
import javax.baja.driver.ui.point.BPointManager;
import javax.baja.driver.ui.point.PointController;
import javax.baja.driver.ui.point.PointModel;
import javax.baja.driver.ui.point.PointState;
import javax.baja.gx.BBrush;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.Array;
import javax.baja.registry.TypeInfo;
import javax.baja.space.Mark;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.ui.BBorder;
import javax.baja.ui.BLabel;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.BFormat;
import javax.baja.util.BNameMap;
import javax.baja.util.BTypeSpec;
import javax.baja.util.BWsAnnotation;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbEditor;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrState;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * BNiagaraPointManager is a proxy point manager
 * for browsing Niagara networks and tunneling to a set of
 * proxy points.
 */
public class BNiagaraPointManager extends BPointManager
{

  public javax.baja.sys.Type getType() { return TYPE; }
  /**
   * Loaded once from the type registry; getType returns this instance for every manager.
   */
  public static final javax.baja.sys.Type TYPE = Sys.loadType(BNiagaraPointManager.class);

  final Lexicon lex = Lexicon.make(BNiagaraPointManager.class);
  final Lexicon driverLex = Lexicon.make("driver");
  /**
   * Header for the ToString column, read from the driver lexicon key "out".
   */
  final String lexOut = driverLex.getText("out");

  /**
   * Headers for the discovery columns and the display name columns, read from the bajaui lexicon.
   */
  final String lexSlotPath = UiLexicon.bajaui.getText("slotPath");
  final String lexHandle = UiLexicon.bajaui.getText("handle");
  final String lexType = UiLexicon.bajaui.getText("type");
  final String lexDisplayNames = UiLexicon.bajaui.getText("displayNames");
  final String lexDisplayName = UiLexicon.bajaui.getText("displayName");

  /**
   * The trailing int on each column is the flags value handed to that column's constructor.
   */
  MgrColumn colPath       = new MgrColumn.Path(2);
  MgrColumn colName       = new MgrColumn.Name();
  MgrColumn colDisplayName = new DisplayNameColumn(lexDisplayName, 3);
  MgrColumn colType       = new MgrColumn.Type(3);
  MgrColumn colPointId    = new PointIdColumn(new Property[] { BControlPoint.proxyExt, BNiagaraProxyExt.pointId }, 1);
  MgrColumn colString = new MgrColumn.ToString(lexOut, 0);
  MgrColumn colSubStatus  = new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BNiagaraProxyExt.subscriptionStatus }, 0);
  MgrColumn colEnabled    = new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BNiagaraProxyExt.enabled }, 3);
  MgrColumn colTuning     = new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BNiagaraProxyExt.tuningPolicyName }, 3);
  MgrColumn colFacets     = new MgrColumn.PropPath(new Property[] { BControlPoint.facets }, 3);
  MgrColumn colFaultCause = new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BNiagaraProxyExt.faultCause }, 2);
  MgrColumn colReadValue  = new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BNiagaraProxyExt.readValue }, 2);
  MgrColumn colDeviceFacets = new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BNiagaraProxyExt.deviceFacets }, 3);
  MgrColumn colConversion = new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BNiagaraProxyExt.conversion }, 3);
  MgrColumn colDisplayNames = new DisplayNamesColumn(lexDisplayNames, 6);

  /**
   * Database table columns in display order; Model.makeColumns returns this array as is.
   */
  MgrColumn[] cols = {colPath, colName, colDisplayName, colType, colPointId, colString, colEnabled,
                      colFacets, colTuning, colSubStatus, colFaultCause, colReadValue,
                      colDeviceFacets, colConversion, colDisplayNames};

  /**
   * Discovery columns read a named attribute of each discovered item; loadNodes and toTypes read
   * the handle and type columns.
   */
  MgrColumn dcolPath = new NiagaraLearn.Column(lexSlotPath, "toPathString", 0, NiagaraLearn.UNESCAPE);
  MgrColumn dcolHandle = new NiagaraLearn.Column(lexHandle, "handle", 2);
  MgrColumn dcolType = new NiagaraLearn.Column(lexType, "type");

  MgrColumn[] dcols = {dcolPath, dcolHandle, dcolType};

  /**
   * Set by doLoadValue; points and station keep their previous values (null at first) when the
   * folder does not belong to a BNiagaraPointDeviceExt.
   */
  BIPointFolder folder;
  BNiagaraStation station;
  BNiagaraPointDeviceExt points;
  /**
   * Created in the Controller constructor and then read by openFoxSession, State and the
   * Controller's commands.
   */
  TunnelDiscoveryMode tunnelDiscovery;
  /**
   * Reused by openFoxSession while it is connected; set back to null in stopped and deactivated.
   */
  BFoxSession session;

// Construction
  protected MgrModel makeModel() { return new Model(this, this); }
  protected MgrController makeController() { return new Controller(this, this); }
  protected MgrLearn makeLearn() { return new Learn(this, this); }
  protected MgrState makeState() { return new State(this); }

  /**
   * Disconnects only when getFwConnectionType does not return -1, and swallows any Throwable so
   * that super.stopped always runs.
   */
  public void stopped() throws Exception
  {
    try
    {
      // disconnect from fox and then lose the reference
      if (FoxSessionSupport.getFwConnectionType(session) != -1) session.disconnect();
      session = null;
    }
    catch(Throwable t) {}

    super.stopped();
  }

  /**
   * Applies the same disconnect-and-clear step as stopped when the view is deactivated.
   */
  public void deactivated()
  {
    try
    {
      // disconnect from fox and then lose the reference
      if (FoxSessionSupport.getFwConnectionType(session) != -1) session.disconnect();
      session = null;
    }
    catch(Throwable t) {}

    super.deactivated();
  }

  /**
   * Returns the cached session if it is still connected. Otherwise it disconnects the stale one
   * and tries fwConnect; if that throws, it falls back to Learn.connect using the tunnel toggle's
   * state. The result may be null, and callers check for that.
   */
  BFoxSession openFoxSession()
  {
    if (session != null)
    {
      if (session.isConnected()) return session;
      session.disconnect();
    }

    Learn learn = (Learn)getLearn();
    try
    {
      session = learn.sessionSupport.fwConnect(station);
    }
    catch(Exception e)
    {
      // Cleared first, so that if the fallback connect throws, session stays null instead of
      // holding the stale one.
      session = null;
      session = learn.connect(station, tunnelDiscovery.isSelected());
    }
    
    return session;
  }

  /**
   * Resolves nodes that have not been loaded yet. Nodes that already hold a value are skipped, so
   * calling this again on the same node changes nothing.
   */
  void loadNodes(LearnNode[] nodes)
  {
    // bulk load the points
    Array acc = new Array(BComponent.class);
    for(int i=0; i<nodes.length; ++i)
    {
      LearnNode node = nodes[i];
      if (node.value != null) continue;

      String handle = node.get(dcolHandle).toString();
      // Builds a handle ord against the node's own session; a handle of "1a", for example, gives
      // "station:|h:1a".
      BComponent c = (BComponent)BOrd.make("station:|h:" + handle).get(node.session);

      // load display names
      BComplex parent = c.getParent();
      // Copies any display name from the parent's displayNames map; a missing parent, map or entry
      // leaves the node's default in place.
      if (parent != null)
      {
        BNameMap map = (BNameMap)parent.get("displayNames");
        if (map != null)
        {
          BFormat format = map.get(c.getName());
          if (format != null) node.displayName = format;
        }
      }
      node.value = c;
      node.name  = c.getName();
      // Keeps only the slot path body; toPointId later prefixes it with "slot:".
      node.path  = c.getSlotPath().getBody();
      acc.add(c);
    }
    BComponent[] toLease = (BComponent[])acc.trim();
    // Leases every newly resolved component in a single call with depth 0.
    BComponent.lease(toLease, 0);
  }

// Overrides
  public void doLoadValue(BObject value, Context cx)
  {
    // Cast failures on the device ext or device are swallowed, so the folder still loads even when
    // station and points stay unset.
    folder = (BIPointFolder)value;
    try
    {
      points = (BNiagaraPointDeviceExt)folder.getDeviceExt();
      station = (BNiagaraStation)points.getDevice();
    }
    catch(Exception e) {}

    super.doLoadValue(value, cx);
  }

  /**
   * Column used to display pointId (slot path).
   */
  static class PointIdColumn extends MgrColumn.PropPath
  {
    /**
     * Shows the proxy ext's pointId with SlotPath escapes removed; the stored value stays escaped.
     */
    PointIdColumn(Property[] path, int flags) { super(path, flags); }

    public String toDisplayString(Object row, Object value, Context cx)
    {
      String path = value.toString();
      return SlotPath.unescape(path);
    }
  }

  /**
   * The cell value is a BFormat. Discovered rows keep it on their LearnNode, while existing points
   * keep it in their parent's displayNames map. BFormat.DEFAULT stands for "no custom name".
   */
  static class DisplayNameColumn extends MgrColumn
  {

    DisplayNameColumn(String colName, int flags)
    {
      super(colName, flags);
    }

    /**
     * Returns the display name of a discovered node, or of an existing
     * component as found in its parent's displayNames map.
     */
    public Object get(Object row)
    {
      if (row instanceof LearnNode)
      {
        LearnNode node = (LearnNode)row;
        return node.displayName;
      }
      // Any row that is not a LearnNode is treated as a BComplex; a missing parent, map or entry
      // yields BFormat.DEFAULT.
      BComplex c = (BComplex)row;
      BComplex parent = c.getParent();
      if (parent != null)
      {
        BNameMap map = (BNameMap)parent.get("displayNames");
        if (map != null)
        {
          BFormat format = map.get(c.getName());
          if (format != null) return format;
        }
      }
      return BFormat.DEFAULT;
    }

    /**
     * Load a value from the manager row into the cell.  For discovered points,
     * loads the display name of the LearnNode.  For existing points, loads the
     * display name from the displayNames map of the target's parent.
     */
    public BValue load(MgrEditRow row)
    {
      LearnNode node = (LearnNode)row.getDiscovery();
      if (node != null)
      {
        return node.displayName;
      }
      else
      {
        BComplex c = row.getTarget();
        BComplex parent = c.getParent();
        if (parent != null)
        {
          BNameMap map = (BNameMap)parent.get("displayNames");
          if (map != null)
          {
            BFormat format = map.get(c.getName());
            if (format != null) return format;
          }
        }
        return BFormat.DEFAULT;
      }
    }

    /**
     * Save the manager row cell value set by the user to the manager.
     * @param row   {@link MgrEditRow} we are setting on.
     * @param value {@link BValue} to set
     */
    public void save(MgrEditRow row, BValue value, Context cx)
    {
      // A null value saves nothing.
      if (value == null) return;

      LearnNode node = (LearnNode)row.getDiscovery();
      if (node != null)
      {
        node.displayName = (BFormat)value;
      }
      else
      {
        BComplex c = row.getTarget();
        BComponent parent = (BComponent)c.getParent();
        if (parent != null)
        {
          BNameMap map = (BNameMap)parent.get("displayNames");
          if (map ==  null)
          {
            // When the map is absent, only a non-default name creates one, so default names never
            // add an empty map to the parent.
            if (!value.equals(BFormat.DEFAULT))
            {
              map = BNameMap.make(BNameMap.DEFAULT, c.getName(), (BFormat)value);
              parent.add("displayNames", map);
            }
          }
          else
          {
            // A default name removes the entry, and any other name adds or replaces it; the
            // rebuilt map is then written back with set.
            if (!value.equals(BFormat.DEFAULT))
              map = BNameMap.make(map, c.getName(), (BFormat)value);
            else
              map = BNameMap.remove(map, c.getName());
            parent.set("displayNames", map);
          }
        }
      }
    }

    public BWbEditor toEditor(MgrEditRow[] rows, int colIndex, BWbEditor currentEditor)
    {
      // Editing is allowed only for a single selected row; with several rows the cell has no
      // editor.
      if (rows.length != 1) return null;
      BFormat displayName = (BFormat)rows[0].getCell(colIndex);
      BWbFieldEditor editor = (BWbFieldEditor)currentEditor;
      if (editor == null) editor = BWbFieldEditor.makeFor(displayName);
      // Reuses the current editor when one is given; either way it loads the value with a field
      // width of 30.
      BFacets facets = BFacets.make("fieldWidth", BInteger.make(30));
      editor.loadValue(displayName, facets);
      return editor;
    }

    public void fromEditor(MgrEditRow[] rows, int colIndex, BWbEditor widget) throws Exception
    {
      BWbFieldEditor editor = (BWbFieldEditor)widget;
      // The editor value is turned into a string and rebuilt as a BFormat. The same format goes
      // into every row and into each row's discovered node, so that add picks it up.
      BFormat displayName = BFormat.make(editor.saveValue().toString());
      for(int i=0; i<rows.length; ++i)
      {
        rows[i].setCell(colIndex, displayName);
        // also store the display name on the discovered node, if any
        LearnNode node = (LearnNode)rows[i].getDiscovery();
        if (node != null) node.displayName = displayName;
      }
    }

  }

  /**
   * Edits the row target's own displayNames map, which maps the target's child slot names to
   * display formats.
   */
  static class DisplayNamesColumn extends MgrColumn
  {

    DisplayNamesColumn(String colName, int flags) { super(colName, flags); }

    /**
     * Returns the value of the displayNames property.  Will return
     * null if the property hasn't been initialized.
     */
    public Object get(Object row)
    {
      // Yields null for rows that are not a BComplex and when the property is missing or not a
      // BNameMap.
      if (row instanceof BComplex)
      {
        BValue val = ((BComplex)row).get("displayNames");
        if (val instanceof BNameMap) return val;
      }
      return null;
    }

    /**
     * Returns a copy of the current displayNames property.
     */
    public BValue load(MgrEditRow row)
    {
      BValue result = row.getTarget().get("displayNames");
      // Hands back a copy so that edits do not touch the live map before save runs.
      if (result != null) result = result.newCopy();
      return result;
    }

    /**
     * Saves the displayNames property, removing any mappings
     * for slots the target doesn't have.
     */
    public void save(MgrEditRow row, BValue value, Context cx)
    {
      if (value == null) return;

      BComponent target = (BComponent)row.getTarget();
      BNameMap names = (BNameMap)value;

      // only put map mappings for slots we have
      String[] propNames = names.list();
      if (propNames != null)
        for(int i=0; i<propNames.length;++i)
        {
          if (target.get(propNames[i]) == null) names = BNameMap.remove(names, propNames[i]);
        }

      BValue old = target.get("displayNames");
      // Adds the property with flags value 261 when it is absent. Otherwise it sets the property
      // only when the map is not equivalent, which avoids a needless change.
      if (old == null)
        target.add("displayNames", names, 261, cx);
      else
        if (!old.equivalent(names)) target.set(target.getProperty("displayNames"), names, cx);
    }

    /**
     * Creates a field editor initialized to the display names map.
     */
    public BWbEditor toEditor(MgrEditRow[] rows, int colIndex, BWbEditor currentEditor)
    {
      if (rows.length != 1) return null;
      BValue val = rows[0].getCell(colIndex);
      if (val == null) return null;
      Context cx = rows[0].getManager().getCurrentContext();
      BWbFieldEditor editor = BWbFieldEditor.makeFor(val, cx);
      // Keeps the current editor when it has the same class as the one built for this value, so
      // editor state carries over.
      if ((currentEditor != null) && currentEditor.getClass() == editor.getClass())
        editor = (BWbFieldEditor)currentEditor;
      editor.loadValue(val, cx);
      return editor;
    }

    public void fromEditor(MgrEditRow[] rows, int colIndex, BWbEditor editor) throws Exception
    {
      BWbFieldEditor fe = (BWbFieldEditor)editor;
      BValue val = (BValue) fe.saveValue();
      // Applies the same edited map to every selected row.
      for (int i=0; i<rows.length; ++i) rows[i].setCell(colIndex, val);
    }
  }

  /**
   * Toggle command for tunnel discovery; shows an indicator above
   * the manager content while selected.
   */
  static class TunnelDiscoveryMode extends MgrController.MgrToggleCommand
  {
    /**
     * Builds the indicator once: a bold, left-aligned label with the command's icon, placed in a
     * solid-bordered pane with a pale fill and wrapped in an inset border. nullWidget fills the
     * top area when the toggle is off.
     */
    TunnelDiscoveryMode(BNiagaraPointManager manager, BWidget owner)
    {
      super(owner, manager.lex, "tunnelDiscovery");
      this.manager = manager;

      nullWidget = new BNullWidget();
      BLabel label = new BLabel(getIcon(), manager.lex.getText("tunnelDiscovery.label"), Theme.widget().getBoldText());
      label.setHalign(BHalign.left);
      BBorderPane solidPane = new BBorderPane(label, BBorder.solid, BInsets.make(3.0, 3.0, 3.0, 3.0));
      solidPane.setFill(BBrush.make("#fefec0"));
      tunnelModeIndicator = new BBorderPane(solidPane, BBorder.inset, BInsets.DEFAULT);
    }

    /**
     * Refreshes the indicator before running the inherited toggle behaviour.
     */
    public CommandArtifact doInvoke() throws Exception
    {
      updateIndicator();
      return super.doInvoke();
    }

    void updateIndicator()
    {
      // Acts only when the manager content is a BEdgePane; any other content is left alone.
      BWidget content = manager.getContent();
      if (content instanceof BEdgePane)
      {
        BEdgePane pane = (BEdgePane)content;
        if (isSelected()) pane.setTop(tunnelModeIndicator);
        else pane.setTop(nullWidget);
      }
    }

    BWidget tunnelModeIndicator;
    BNullWidget nullWidget;

    private final BNiagaraPointManager manager;
  } // TunnelDiscoveryMode

// Controller
  static class Controller extends PointController
  {
    /**
     * Clears the flags on the cancel command and creates the tunnel toggle on the manager, so
     * openFoxSession and State can read it. The toggle gets flags 1 only when the manager is
     * learnable.
     */
    Controller(BNiagaraPointManager manager, BNiagaraPointManager mgr)
    {
      super(mgr);
      this.manager = manager;
      cancel.setFlags(0);
      manager.tunnelDiscovery = new TunnelDiscoveryMode(manager, mgr);
      if (mgr.isLearnable()) manager.tunnelDiscovery.setFlags(1);
    }

    /**
     * Copies the inherited commands and appends the tunnel toggle last; a null inherited array
     * gives an array holding only the toggle.
     */
    protected IMgrCommand[] makeCommands()
    {
      IMgrCommand[] cmds = super.makeCommands();
      int count = 0;
      if(cmds != null)
        count = cmds.length;
      IMgrCommand[] retVal = new IMgrCommand[count + 1];
      for(int i=0; i < count; i++)
        retVal[i] = cmds[i];
      retVal[count] = manager.tunnelDiscovery;
      return retVal;
    }

    /**
     * Runs the inherited discover, then opens or reuses the session. With no session it returns
     * without querying; otherwise it discovers all control:ControlPoint types over that session.
     */
    public CommandArtifact doDiscover(Context cx) throws Exception
    {
      super.doDiscover(cx);
      Learn learn = (Learn)manager.getLearn();
      manager.openFoxSession();
      if(manager.session == null)
        return null;
      learn.bqlDiscover(manager.session, BTypeSpec.make("control:ControlPoint"));
      return null;
    }

    /**
     * Loads each discovered node first, so its value, name and path are set before the inherited
     * add builds rows through toRow.
     */
    protected CommandArtifact doAdd(Object[] discovery, Context cx) throws Exception
    {
      // make sure our discovered values down inside the proxy
      // are decoded
      LearnNode[] nodes = new LearnNode[discovery.length];
      System.arraycopy(discovery, 0, nodes, 0, discovery.length);
      manager.loadNodes(nodes);
      return super.doAdd(discovery, cx);
    }

    public IMgrCommand[] getDropDownCommands(IMgrCommand command)
    {
      // The discover command's drop-down offers only the tunnel toggle.
      if (command == discover)
        return new IMgrCommand[] { manager.tunnelDiscovery };
      return super.getDropDownCommands(command);
    }

    private final BNiagaraPointManager manager;
  } // Controller

// State
  static class State extends PointState
  {
    /**
     * Holds view state across ord navigation; tunnel discovery starts off.
     */
    State(BNiagaraPointManager manager)
    {
      this.manager = manager;
      lastTunnelDiscovery = false;
    }

    /**
     * Records the last learn table and the tunnel toggle's selection next to the inherited state.
     */
    protected void saveForOrd(BAbstractManager m)
    {
      super.saveForOrd(m);
      BNiagaraPointManager manager = (BNiagaraPointManager)m;
      Learn learn = (Learn)manager.getLearn();
      lastLearn = learn.lastLearn;
      lastTunnelDiscovery = this.manager.tunnelDiscovery.isSelected();
    }

    /**
     * Restores the toggle and its indicator first, so that a reconnect uses the same tunnel
     * choice. If a learn table was saved, it opens a session and refills the discovery table from
     * that table.
     */
    protected void restoreForOrd(BAbstractManager m)
    {
      super.restoreForOrd(m);
      BNiagaraPointManager manager = (BNiagaraPointManager)m;
      manager.tunnelDiscovery.setSelected(lastTunnelDiscovery);
      manager.tunnelDiscovery.updateIndicator();
      Learn learn = (Learn)manager.getLearn();
      if (lastLearn != null)
      {
        manager.openFoxSession();
        if (manager.session != null) learn.updateTable(manager.session, lastLearn);
      }
    }

    BITable lastLearn;
    boolean lastTunnelDiscovery;
    private final BNiagaraPointManager manager;
  } // State

  /**
   * An inner class, so that loadNode can call the enclosing manager's loadNodes.
   */
  class LearnNode extends NiagaraLearn.Node
  {
    public LearnNode(BFoxSession session)
    {
      super(session);
    }

    /**
     * Builds a child node for one property. Its path joins the parent's path and the property
     * name, so parent "/a" and property "out" give "/a/out". The cells hold the display name, the
     * handle (empty for non-components) and the type spec.
     */
    public LearnNode(LearnNode parent, BComponent component, Property prop, BValue value, BFacets facets)
    {
      super(parent.session);
      this.parent = parent;
      this.name = prop.getName();
      this.path = parent.path + "/" + name;
      this.value = value;
      this.facets = facets;
      String handle = "";
      if (value.isComponent()) handle = "" + value.asComponent().getHandle();
      this.icon = BImage.make(value.getIcon());
      this.cells = new BObject[] { BString.make(component.getDisplayName(prop, null)), BString.make(handle), value.getType().getTypeSpec() };
    }

    @Override
    public boolean hasChildren()
    {
      // A node that has not been loaded reports children, so expanding it triggers loading.
      if (value == null) return true;
      return value instanceof BComponent;
    }

    @Override
    public NiagaraLearn.Node[] getChildren()
    {
      // Loads this node first. Only a component has children; it is leased, and hidden properties,
      // links and annotations are skipped.
      loadNode();
      if (!value.isComponent()) return new LearnNode[0];
      BComponent component = (BComponent)value;
      component.lease();
      Property[] props = component.getPropertiesArray();
      ArrayList acc = new ArrayList(props.length);
      for(int i=0; i<props.length; ++i)
      {
        Property prop  = props[i];
        BValue propValue  = component.get(prop);
        if (Flags.isHidden(component, prop) || propValue instanceof BLink || propValue instanceof BWsAnnotation)
          continue;
        acc.add(new LearnNode(this, component, prop, propValue, component.getSlotFacets(prop)));
      }
      return  (LearnNode[])acc.toArray(new LearnNode[acc.size()]);
    }

    BValue loadNode()
    {
      // Goes through loadNodes for this single node, so a node that is already loaded is just
      // returned.
      loadNodes(new LearnNode[] { this });
      return value;
    }

    public String toPointId()
    {
      // Falls back to the first cell when no path was set.
      if (path == null) path = cells[0].toString();
      return "slot:" + path;
    }

    LearnNode parent;
    /**
     * Stays DEFAULT unless a displayNames entry or an edit sets it.
     */
    BFormat displayName = BFormat.DEFAULT;
    String name;
    String path;
    BValue value;
    BFacets facets;
  } // LearnNode

// Learn
  static class Learn extends NiagaraLearn
  {

    /**
     * Supplies the discovery columns and turns discovered nodes into rows.
     */
    Learn(BNiagaraPointManager manager, BNiagaraPointManager mgr)
    {
      super(mgr);
      this.manager = manager;
    }

    protected MgrColumn[] makeColumns() { return manager.dcols; }

    @Override
    public boolean isDepthExpandable(int depth) { return true; }

    /**
     * Looks up the discovered type spec in the registry and lets PointModel add the matching proxy
     * point types.
     */
    public MgrTypeInfo[] toTypes(Object dis)
    {
      ArrayList list = new ArrayList();
      String typeSpec = manager.dcolType.get(dis).toString();
      TypeInfo type = Sys.getRegistry().getType(typeSpec);
      PointModel.addPointTypes(type, list, false);
      return (MgrTypeInfo[])list.toArray(new MgrTypeInfo[list.size()]);
    }

    /**
     * Loads the node, then takes its slot facets; when these are null, it maps facets from the
     * value itself. The same facets fill both the facets and deviceFacets cells.
     */
    public void toRow(Object discovery, MgrEditRow row) throws Exception
    {
      LearnNode node = (LearnNode)discovery;
      BValue value = node.loadNode();
      BFacets facets = node.facets;
      if (facets == null) facets = PointModel.mapPointFacets(null, value);

      row.setDefaultName(node.name);
      row.setCell(manager.colFacets, facets);
      row.setCell(manager.colDeviceFacets, facets);
      row.setCell(manager.colPointId, BString.make(node.toPointId()));
    }

    protected Node makeNode(BFoxSession session)
    {
      // Needs manager.new because LearnNode is an inner class of the manager.
      return manager.new LearnNode(session);
    }

    @Override
    public boolean isExisting(Object dis, BComponent comp)
    {
      LearnNode node = (LearnNode)dis;
      if (comp instanceof BControlPoint && ((BControlPoint)comp).getProxyExt() instanceof BNiagaraProxyExt)
      {
        BControlPoint pt = (BControlPoint)comp;
        BNiagaraProxyExt ext = (BNiagaraProxyExt)pt.getProxyExt();
        return ext.getPointId().equals(node.toPointId());
      }
      return false;
    }

    private final BNiagaraPointManager manager;
  } // Learn

// Model
  static class Model extends PointModel
  {

    /**
     * Supplies the database columns and the types offered for new points.
     */
    Model(BNiagaraPointManager manager, BNiagaraPointManager mgr)
    {
      super(mgr);
      this.manager = manager;
    }

    protected MgrColumn[] makeColumns() { return manager.cols; }

    /**
     * Offers the boolean, numeric, enum and string point types.
     */
    public MgrTypeInfo[] getNewTypes()
    {
      ArrayList list = new ArrayList();
      addBooleanPointTypes(list, false);
      addNumericPointTypes(list, false);
      addEnumPointTypes(list, false);
      addStringPointTypes(list, false);
      return (MgrTypeInfo[])list.toArray(new MgrTypeInfo[list.size()]);
    }

    /**
     * Moves all rows into the first row's add container with one Mark, then writes display names
     * into that container's displayNames map.
     */
    public CommandArtifact addInstances(MgrEditRow[] rows, Context cx) throws Exception
    {
      // Do default add and then set displayName property afterwards
      String[] names = new String[rows.length];
      BComponent[] values = new BComponent[rows.length];
      for(int i=0; i<rows.length; ++i)
      {
        names[i]  = rows[i].getName();
        values[i] = rows[i].getTarget();
      }

      // add the new points all at once
      Mark mark = new Mark(values, names);
      BComponent container = rows[0].getEdit().getAddContainer();
      mark.moveTo(container, null);

      // update displayName
      BNameMap map = (BNameMap)container.get("displayNames");
      for(int i=0; i<rows.length; ++i)
      {
        Object discoveredPoint = rows[i].getDiscovery();
        BFormat displayName = null;
        // Manually created rows take the name from their cell, while discovered rows take it from
        // their node.
        if (discoveredPoint == null)
          displayName = (BFormat)rows[i].getCell(manager.colDisplayName);
        else
          displayName  = ((LearnNode)discoveredPoint).displayName;
        // don't set defaults in map
        if (displayName == null || displayName.equals(BFormat.DEFAULT)) continue;
        // Adds an empty map on the first non-default name; later names extend the local copy,
        // which is written back once after the loop.
        if (map == null) container.add("displayNames", map= BNameMap.NULL);
        map = BNameMap.make(map, names[i], displayName);
      }

      // write back the updated display names map
      if (map != null) container.set("displayNames", map);

      return null;
    }

    private final BNiagaraPointManager manager;
  } // Model
}
