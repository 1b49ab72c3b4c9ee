/*
 * Workbench manager view for the stations of a Niagara network. It creates bound model,
 * controller, learn and state helpers. The controller starts a station discovery job, and when the
 * job completes, the learn helper copies its results into learn rows. A host-name/host-address
 * toggle pair reformats those rows, and a static flag carries the last choice to the next manager.
 * The state helper keeps the last discovery rows so they reappear when the view is restored. Popup
 * menus add open-station commands, and dropping fox sessions creates new station rows.
 */
package com.tridium.nd.ui;

import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.fox.sys.BFoxConnection;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.fox.sys.BLearnStation;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.workbench.job.BJobBar;

import javax.baja.driver.BDevice;
import javax.baja.driver.BIDeviceFolder;
import javax.baja.driver.ui.device.BDeviceManager;
import javax.baja.driver.ui.device.DeviceController;
import javax.baja.driver.ui.device.DeviceExtsColumn;
import javax.baja.driver.ui.device.DeviceState;
import javax.baja.gx.BImage;
import javax.baja.job.BJob;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.Array;
import javax.baja.registry.TypeInfo;
import javax.baja.space.Mark;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.ui.BMenu;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.HyperlinkInfo;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.ToggleCommandGroup;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.transfer.TransferContext;
import javax.baja.ui.transfer.TransferFormat;
import javax.baja.ui.treetable.TreeTableSubject;
import javax.baja.util.Lexicon;
import javax.baja.workbench.component.table.ComponentTableSubject;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.BLearnTable;
import javax.baja.workbench.mgr.BMgrTable;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrEdit;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrState;
import javax.baja.workbench.mgr.MgrTypeInfo;

public class BStationManager extends BDeviceManager {

  public static final javax.baja.sys.Type TYPE = Sys.loadType(BStationManager.class);
  public javax.baja.sys.Type getType() { return TYPE; }

  /**
   * The toggle fields are initialized before this body runs, so they are non-null here. With no
   * earlier choice in this VM the static flag is false, so host address is selected.
   */
  public BStationManager()
  {
  // Restore last toggle
    boolean lastUseHostName = BStationManager.lastUseHostName;

  // Setup host name/address toggles
    HostToggle toggleGroup = new HostToggle(this);
    // Both toggles join one group, so selecting either one is reported through
    // HostToggle.selected.
    toggleGroup.add(useHostName);
    toggleGroup.add(useHostAddress);
    if (lastUseHostName)
      useHostName.setSelected(true);
    else
      useHostAddress.setSelected(true);
  }

  protected MgrModel makeModel()
  {
    // Each helper receives this manager twice: once for its superclass constructor, and once as a
    // typed reference for reaching the columns, toggles and network.
    return new Model(this, this);
  }

  protected MgrController makeController()
  {
    return new Controller(this, this);
  }

  protected MgrLearn makeLearn()
  {
    return new Learn(this, this);
  }

  protected MgrState makeState()
  {
    return new State();
  }

////////////////////////////////////////////////////////////////
// Folder API
////////////////////////////////////////////////////////////////

  public BNiagaraNetwork getNetwork() { return (BNiagaraNetwork)getCurrentValue(); }

////////////////////////////////////////////////////////////////
// UI
////////////////////////////////////////////////////////////////

  public void doLoadValue(BObject value, Context cx)
  {
    // A failed network lookup is swallowed and leaves network at its previous value, null on first
    // load; OpenStationCommand falls back to getNetwork in that case.
    super.doLoadValue(value, cx);
    this.folder = (BIDeviceFolder)value;
    try
    {
      this.network = (BNiagaraNetwork)folder.getNetwork();
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Each discovered child is replaced by a copy, so the learn rows do not share objects with the
   * job. The host form is applied before updateRoots so the rows display correctly at once, and
   * lastLearn is stored for State to save.
   */
  private void updateDiscoveryRows(BComponent job)
  {
  // copy children from job into roots for learn mode
    BLearnStation[] rows = (BLearnStation[])job.getChildren(BLearnStation.class);
    for (int i = 0; i < rows.length; ++i)
      rows[i] = (BLearnStation)rows[i].newCopy();
    learnRowsInvariant(rows);
    lastLearn = rows;
    getLearn().updateRoots(rows);
  }

  /**
   * Applies the current host name / host address choice
   * to every learn row.
   */
  public void learnRowsInvariant(Object[] rows)
  {
    // The toggle is read once for the whole pass; every element must be a BLearnStation or the
    // cast fails.
    boolean useHostName = this.useHostName.isSelected();
    for (int i = 0; i < rows.length; ++i)
    {
      BLearnStation row = (BLearnStation)rows[i];
      row.invariant(useHostName);
    }
  }

////////////////////////////////////////////////////////////////
// State
////////////////////////////////////////////////////////////////

  static class State
    extends DeviceState
  {
    /**
     * Copies the manager's last discovery rows into this state so they survive navigating away.
     */
    protected void saveForOrd(BAbstractManager m)
    {
      super.saveForOrd(m);
      BStationManager manager = (BStationManager)m;
      lastLearn = manager.lastLearn;
    }

    protected void restoreForOrd(BAbstractManager m)
    {
      super.restoreForOrd(m);
      BStationManager manager = (BStationManager)m;
      // Skipped when no discovery has run, which leaves the learn roots as the superclass restored
      // them.
      if (lastLearn != null)
      {
        manager.lastLearn = lastLearn;
        manager.getLearn().updateRoots(lastLearn);
      }
    }

    BLearnStation[] lastLearn;
  }

////////////////////////////////////////////////////////////////
// Model
////////////////////////////////////////////////////////////////

  static class Model extends StationModel
  {
    /**
     * Both arguments are the same manager; only the superclass needs the untyped use.
     */
    Model(BStationManager stationManager, BStationManager manager)
    {
      super(manager);
      this.stationManager = stationManager;
    }

    public MgrTypeInfo[] getNewTypes()
    {
      // BNiagaraStation is the only type offered for new rows, and Learn.toTypes reuses this.
      return MgrTypeInfo.makeArray(BNiagaraStation.TYPE);
    }


  /**
   * Returns a subscribe depth of 1 (one).
   */
    public int getSubscribeDepth()
    {
      return 1;
    }

    protected MgrColumn[] makeColumns()
    {
      // The manager's cols array, followed by any mix-in columns that appendMixInColumns adds for
      // BNiagaraStation.
      return appendMixInColumns(stationManager.cols, BNiagaraStation.TYPE);
    }

    private final BStationManager stationManager;
  }

////////////////////////////////////////////////////////////////
// Controller
////////////////////////////////////////////////////////////////

  static class Controller
    extends DeviceController
  {
    Controller(BStationManager stationManager, BStationManager mgr)
    {
      super(mgr);
      this.stationManager = stationManager;
      // ORs the bit value 8 into the command's existing flags and keeps the other bits.
      allDescendants.setFlags(allDescendants.getFlags() | 8);
    }

    public CommandArtifact doDiscover(Context cx)
      throws Exception
    {
      super.doDiscover(cx);
      // The learn helper tracks the submitted job and later calls jobComplete, which fills the
      // learn rows. No artifact is returned.
      this.stationManager.getLearn().setJob(this.stationManager.network.submitStationDiscoveryJob());
      return null;
    }

    public BMenu makePopup(BLearnTable table, TreeTableSubject subject, BMenu menu)
    {
      menu = super.makePopup(table, subject, menu);
      // Open commands are added only for a single selection: one direct command and one tunnelling
      // command.
      if (subject.size() == 1)
      {
        BLearnStation station = (BLearnStation)subject.get(0);
        menu.add(null, new BSeparator());
        menu.add(null, new OpenStationCommand(this.stationManager, getManager(), station, null, false));
        menu.add(null, new OpenStationCommand(this.stationManager, getManager(), station, null, true));
      }
      return menu;
    }

    public BMenu makePopup(BMgrTable table, ComponentTableSubject subject, BMenu menu)
    {
      menu = super.makePopup(table, subject, menu);
      // The database table can hold components other than stations, so the type is checked before
      // casting.
      if ((subject.size() == 1) && (subject.get(0) instanceof BNiagaraStation))
      {
        BNiagaraStation station = (BNiagaraStation)subject.get(0);
        menu.add(null, new BSeparator());
        menu.add(null, new OpenStationCommand(this.stationManager, getManager(), station, null, false));
        menu.add(null, new OpenStationCommand(this.stationManager, getManager(), station, null, true));
      }
      return menu;
    }

    public BMenu makeOptionsMenu(BLearnTable table, BMenu menu)
    {
      // The host toggles are appended without calling the superclass, so their selection state is
      // shared with every menu built this way.
      menu.add(null, new BSeparator());
      menu.add(null, this.stationManager.useHostName);
      menu.add(null, this.stationManager.useHostAddress);
      return menu;
    }

    public CommandArtifact drop(BMgrTable table, TransferContext cx)
      throws Exception
    {
    // check drop for all BFoxSessions
      try
      {
        Mark data = (Mark)cx.getEnvelope().getData(TransferFormat.mark);
        BObject[] objects = data.getValues();
        // An empty drop starts with false, so nothing is created from it. Any non-session value,
        // for example two sessions plus one folder, also sends the drop to super.drop.
        boolean allSessions = objects.length > 0;
        for (int i = 0; i < objects.length; ++i)
        {
          if (!(objects[i] instanceof BFoxSession))
          {
            allSessions = false;
            break;
          }
        }

        if (allSessions)
        {
          // All new stations go into one edit labelled like the add command and are invoked
          // together. Each station takes its address from the session host's absolute ord and its
          // port from the session; it takes the session's station name when one is known.
          MgrEdit edit = new MgrEdit(getManager(), add.getLabel());
          for (int i = 0; i < objects.length; ++i)
          {
            BFoxSession session = (BFoxSession)objects[i];
            BNiagaraStation station = new BNiagaraStation();
            station.setAddress(session.getHost().getAbsoluteOrd());
            station.getClientConnection().setPort(session.getPort());
            MgrEditRow row = new MgrEditRow(station, null, null);
            edit.addRow(row);
            if (session.getStationName() != null)
              row.setName(session.getStationName());
          }
          return edit.invoke(null);
        }
      }
      catch (Exception e)
      {
      }

      return super.drop(table, cx);
    }

    protected MgrController.IMgrCommand[] makeCommands()
    {
      // Instantiates every concrete registered subtype of BStationMgrCommand. Only those active
      // for this manager are wrapped, and they are appended after the base commands.
      TypeInfo[] infos = Sys.getRegistry().getConcreteTypes(BStationMgrCommand.TYPE.getTypeInfo());
      Array cmdArray = new Array(javax.baja.workbench.mgr.MgrController.IMgrCommand.class);
      for (int i = 0; i < infos.length; ++i)
      {
        BStationMgrCommand stationCmd = (BStationMgrCommand)infos[i].getInstance();
        if (stationCmd.isCommandActive(this.stationManager))
          cmdArray.add(stationCmd.makeCommand(this.stationManager));
      }
      return append(super.makeCommands(),
                    (MgrController.IMgrCommand[])cmdArray.trim());
    }

    public void updateCommands()
    {
      // Station commands recompute their enabled state first, then the base commands update.
      MgrController.IMgrCommand[] cmds = getCommands();
      for (int i = 0; i < cmds.length; ++i)
      {
        if (cmds[i] instanceof BStationMgrCommand.Cmd)
        {
          BStationMgrCommand.Cmd stationCmd = (BStationMgrCommand.Cmd)cmds[i];
          stationCmd.updateCommand();
        }
      }
      super.updateCommands();
    }

    private final BStationManager stationManager;
  }

////////////////////////////////////////////////////////////////
// Host Toggle
////////////////////////////////////////////////////////////////

  static class HostToggle extends ToggleCommandGroup
  {
    HostToggle(BStationManager stationManager)
    {
      this.stationManager = stationManager;
    }

    protected void selected(ToggleCommand command)
    {
      // The static flag is shared by all managers, so the next new manager starts with this
      // choice.
      lastUseHostName = (command == stationManager.useHostName);
      MgrLearn learn = stationManager.getLearn();
      // The learn helper may not exist yet, and before any discovery there are no roots; either
      // case only records the choice.
      if (learn == null)
        return;
      Object[] rows = stationManager.getLearn().getRoots();
      if (rows == null)
        return;
      stationManager.learnRowsInvariant(rows);
      // Repainting is needed because the rows are changed in place rather than replaced.
      learn.getTable().repaint();
    }

    private final BStationManager stationManager;
  }

////////////////////////////////////////////////////////////////
// Learn
////////////////////////////////////////////////////////////////

  static class Learn extends NiagaraLearn
  {
    Learn(BStationManager stationManager, BStationManager mgr)
    {
      super(mgr);
      this.stationManager = stationManager;
    }

    public BWidget makeJobBar()  { return new BJobBar(); }

    // Build columns from the properties of BLearnStation
    protected MgrColumn[] makeColumns()
    {
      // get the properties for the learn station
      Property[] props = (new BLearnStation()).getPropertiesArray();

      // construct MgrColumns for each of the props
      MgrColumn[] cols = new MgrColumn[props.length];
      // One column per BLearnStation property, in property order.
      for (int i = 0; i < props.length; i++)
      {
        Property prop = props[i];
        int propFlags = prop.getDefaultFlags();
        int colFlags = 0;
        // properties without the summary flag start unseen
        if ((propFlags & Flags.SUMMARY) == 0)
          colFlags |= MgrColumn.UNSEEN;

        cols[i] = new MgrColumn.Prop(props[i], colFlags);
      }

      return cols;
    }

    /**
     * Any discovered row may be matched against any database component.
     */
    public boolean isMatchable(Object dis, BComponent db)  { return true; }

    public BImage getIcon(Object dis)
    {
      BLearnStation learn = (BLearnStation)dis;
      // The scheme is compared ignoring case; only "foxs" gets the lock-badged icon.
      if (learn.getScheme().equalsIgnoreCase("foxs"))
        return secureStationIcon;
      return stationIcon;
    }

    public MgrTypeInfo[] toTypes(Object dis)
    {
      return stationManager.getModel().getNewTypes();
    }

    public void toRow(Object dis, MgrEditRow row)
      throws Exception
    {
      BLearnStation learn = (BLearnStation)dis;
      // The host text follows the toggle at the moment the row is made and becomes an "ip:" ord.
      // The port is copied as is, and use-foxs is true only for the scheme "foxs".
      String host = stationManager.useHostName.isSelected() ? learn.getHostName()
                                                              : learn.getHostAddress();
      row.setName(learn.getStationName());
      row.setCell(stationManager.colAddress, BOrd.make("ip:" + host));
      row.setCell(stationManager.colFoxPort, BInteger.make(learn.getFoxPort()));
      row.setCell(stationManager.colUseFoxs, learn.getScheme().equalsIgnoreCase("foxs")
                  ? BBoolean.TRUE : BBoolean.FALSE);
    }

    public boolean isExisting(Object dis, BComponent comp)
    {
      BLearnStation learn = (BLearnStation)dis;
      // A row exists when its station name equals the component name exactly, including case.
      // Non-station components never match.
      if (comp instanceof BNiagaraStation)
      {
        BNiagaraStation station = (BNiagaraStation)comp;
        return learn.getStationName().equals(station.getName());
      }
      return false;
    }

    public void jobComplete(BJob job)
    {
      // The superclass finishes first, then the job's children become the new learn rows.
      super.jobComplete(job);
      stationManager.updateDiscoveryRows(job);
    }

    private final BStationManager stationManager;
  }

////////////////////////////////////////////////////////////////
// OpenStationCommand
////////////////////////////////////////////////////////////////

  static class OpenStationCommand
    extends Command
  {
    OpenStationCommand(BStationManager stationManager, BWidget owner, BNiagaraStation station, BMouseEvent event, boolean tunnel)
    {
      // Connection details are captured when the menu is built, so later edits to the station do
      // not change this command. The tunnel flag picks the lexicon key.
      super(owner, stationManager.lex.module, tunnel ? "stationManager.openStationTunnel" : "stationManager.openStation");
      this.stationManager = stationManager;
      this.stationName = station.getName();
      this.host = station.getAddress();
      this.port = station.getClientConnection().getPort();
      this.useFoxs = station.getClientConnection().getUseFoxs();
      this.event = event;
      this.tunnel = tunnel;
    }

    OpenStationCommand(BStationManager stationManager, BWidget owner, BLearnStation station, BMouseEvent event, boolean tunnel)
    {
      super(owner, stationManager.lex.module, tunnel ? "stationManager.openStationTunnel" : "stationManager.openStation");
      this.stationManager = stationManager;
      // The host form is fixed by the toggle at construction, not when the command is invoked.
      String host = stationManager.useHostName.isSelected() ? station.getHostName()
                                                              : station.getHostAddress();
      this.stationName = station.getStationName();
      this.host = BOrd.make("ip:" + host);
      this.port = station.getFoxPort();
      this.useFoxs = false;
      if (station.getScheme().equalsIgnoreCase("foxs"))
        this.useFoxs = true;
      this.event = event;
      this.tunnel = tunnel;
    }

    public CommandArtifact doInvoke()
      throws Exception
    {
      Learn learn = (Learn)stationManager.getLearn();
      // fall back to the current value if no network was resolved on load
      BNiagaraNetwork net=(stationManager.network != null) ? stationManager.network : stationManager.getNetwork();
      // A null session opens nothing; otherwise the workbench hyperlinks to the session's nav ord,
      // carrying the mouse event.
      BFoxSession session = learn.connect(this.stationName, this.host, this.port, this.useFoxs, net, this.tunnel);
      if(session != null)
        stationManager.getWbShell().hyperlink(new HyperlinkInfo(session.getNavOrd(), this.event));
      return null;
    }

    private final BStationManager stationManager;
    String stationName;
    BOrd host;
    int port;
    boolean useFoxs, tunnel;
    BMouseEvent event;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  final Lexicon lex = Lexicon.make(BStationManager.class);
  /**
   * Localized labels for the fox port, use-foxs, and connection-state path columns.
   */
  final String lexFoxPort = lex.getText("stationManager.foxPort");
  final String lexUseFoxs = lex.getText("stationManager.useFoxs");
  final String lexClientConn = lex.getText("stationManager.clientConn");
  final String lexServerConn = lex.getText("stationManager.serverConn");

  MgrColumn colPath = new MgrColumn.Path(2);               // 0
  MgrColumn colName = new MgrColumn.Name();                // 1
  MgrColumn colType = new MgrColumn.Type(2);               // 2
  MgrColumn colDeviceExts = new DeviceExtsColumn(new BNiagaraStation());
  MgrColumn colAddress = new MgrColumn.Prop(BNiagaraStation.address, 1);          // 4
  MgrColumn colFoxPort = new MgrColumn.PropPath(lexFoxPort,
                                                new Property[]{ BNiagaraStation.clientConnection, BFoxClientConnection.port },
                                                3);
  MgrColumn colUseFoxs = new MgrColumn.PropPath(lexUseFoxs,
                                                new Property[]{ BNiagaraStation.clientConnection, BFoxClientConnection.useFoxs },
                                                3);
  MgrColumn colHostModel = new MgrColumn.Prop(BNiagaraStation.hostModel);
  MgrColumn colVersion = new MgrColumn.Prop(BNiagaraStation.version);
  MgrColumn colUser = new MgrColumn.PropPath(new Property[] { BNiagaraStation.clientConnection, BFoxClientConnection.username }, 3);
  MgrColumn colPass = new MgrColumn.PropPath(new Property[] { BNiagaraStation.clientConnection, BFoxClientConnection.password }, 3);
  MgrColumn colStatus = new MgrColumn.Prop(BDevice.status);
  MgrColumn colEnabled = new MgrColumn.Prop(BDevice.enabled, 3);
  MgrColumn colHealth = new MgrColumn.Prop(BDevice.health, 0);
  MgrColumn colFaultCause = new MgrColumn.Prop(BDevice.faultCause, 2);
  MgrColumn colClientConn = new MgrColumn.PropPath(lexClientConn, new Property[]{ BNiagaraStation.clientConnection, BFoxConnection.state }, 0);
  MgrColumn colServerConn = new MgrColumn.PropPath(lexServerConn, new Property[]{ BNiagaraStation.serverConnection, BFoxConnection.state }, 0);
  MgrColumn colVirtualsEnabled = new MgrColumn.Prop(BNiagaraStation.virtualsEnabled, 1);

  /**
   * This order becomes the model's column order; Model.makeColumns appends mix-in columns after
   * it.
   */
  MgrColumn[] cols = new MgrColumn[]
  {
    colPath, colName, colType, colDeviceExts, colAddress, colFoxPort, colUseFoxs, 
    colHostModel, colVersion, colUser, colPass, colStatus, colEnabled, colHealth, 
    colFaultCause, colClientConn, colServerConn, colVirtualsEnabled
  };

  /**
   * Set by doLoadValue; network is reached through the folder.
   */
  BIDeviceFolder folder;
  BNiagaraNetwork network;
  /**
   * Latest copied discovery rows, saved and restored by State.
   */
  BLearnStation[] lastLearn;

  /**
   * Labels are literal strings rather than lexicon entries.
   */
  ToggleCommand useHostName = new ToggleCommand(this, "Use Host Name");
  ToggleCommand useHostAddress = new ToggleCommand(this, "Use Host Address");

  /**
   * Icons are static and shared by all manager instances.
   */
  static BImage stationIcon = BImage.make("module://icons/x16/device.png");
  static BImage secureStationIcon = BImage.make(BIcon.make(BIcon.std("device.png"),
                                                           BIcon.std("badges/lock.png")));
  /**
   * Remembers the last host-form choice for the whole VM; false selects host address.
   */
  static boolean lastUseHostName = false;
}
