/*
 * Shows a workbench view of a Niagara network's system-definition topology as a tree of stations,
 * backed by a provider session opened when the network is loaded. doLoadValue opens the session,
 * fills the tree with supervisor roots followed by the local station, builds a bottom pane of
 * buttons and a services text area, and registers the view with the network's workers so run keeps
 * repainting and refreshing. Tree nodes load their subordinate stations lazily through the same
 * session. The commands connect to a station, test engagement, print routes, or invoke a tunneling
 * action on a remote station's local-station component.
 */
package com.tridium.nd.ui.sysdef;

import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.sysdef.BLocalSysDefStation;
import com.tridium.nd.sysdef.BProviderStation;
import com.tridium.nd.sysdef.ProviderSession;
import com.tridium.workbench.shell.BNiagaraWbShell;

import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.nd.BINiagaraStation;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.SortUtil;
import javax.baja.nre.util.TextUtil;
import javax.baja.security.BICredentials;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BMenu;
import javax.baja.ui.BTextField;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.HyperlinkInfo;
import javax.baja.ui.commands.InvokeActionCommand;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BTextEditorPane;
import javax.baja.ui.tree.BTree;
import javax.baja.ui.tree.TreeController;
import javax.baja.ui.tree.TreeModel;
import javax.baja.ui.tree.TreeNode;
import javax.baja.ui.tree.TreeSubject;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.view.BWbView;

public class BSysDefNetwork
  extends BWbView
  implements Runnable
{  
  private BNiagaraNetwork network = null;
  /**
   * Opened in doLoadValue and read by the tree nodes and every command; closed in deactivated and
   * stopped.
   */
  private ProviderSession sysdef = null;
  BTree tree = new BTree();
  /**
   * Created in the constructor, so it already exists when doLoadValue calls loadTree to add roots.
   */
  Model model;
  Node localNode;

  public void updateDetails() { invoke(updateDetails, null, null); }  

  protected void doLoadValue(BObject value, Context context)
    throws Exception
  {
    super.doLoadValue(value, context);
    network = (BNiagaraNetwork) value;
    // The session must be created before loadTree, which reads every station through it.
    sysdef = network.getSysDefProvider().createSession("SysDefNetwork", context);

    BEdgePane view = new BEdgePane();

    loadTree();

    view.setCenter(new BBorderPane(tree, BBorder.inset, BInsets.DEFAULT));
    
//  Stats pane
    BGridPane statsPane = new BGridPane(4);
    startStation = new BTextField("Start");
    targetStation = new BTextField("Target");
    statsPane.add(null, new BButton(new ConnectCommand()));
    statsPane.add(null, startStation);
    statsPane.add(null, targetStation);
    statsPane.add(null, new BButton(new FindCommand()));
    statsPane.add(null, new BButton(new EngageTestCommand()));

    // set bottom (stats and commands)
    BEdgePane bottom = new BEdgePane();
    bottom.setTop(statsPane);
    stationServices = new BTextEditorPane("", 5, 80, false);
    bottom.setBottom(stationServices);
    view.setBottom(bottom);
    setContent(view);
  
    // From here the network's workers call run until the view is saved, deactivated or stopped,
    // each of which unregisters it.
    network.getWorkers().register(this, 1000);
  }
  
  BTextField startStation;
  BTextField targetStation;
  BTextEditorPane stationServices;

  protected BObject doSaveValue(BObject value, Context cx)
    throws CannotSaveException, Exception
  {
    if (network != null)
    {
      // Stops the periodic refresh before the value is handed back for saving.
      network.getWorkers().unregister(this);
    }
    return super.doSaveValue(value, cx);
  }

  public void deactivated()
  {
    // The null checks cover a view that never had a value loaded, where neither the session nor
    // the worker registration exists.
    if (sysdef != null) sysdef.close();
    if (network != null) network.getWorkers().unregister(this);
    super.deactivated();
  }

  public void stopped()
    throws Exception
  {
    if (sysdef != null) sysdef.close();
    if (network != null) network.getWorkers().unregister(this);
    super.stopped();
  }

  /**
   * Repainting makes every visible node rebuild its label, so tunneling settings shown in the tree
   * track the stations' current values.
   */
  public void run()
  {
    tree.repaint();
    updateServices();
  }
  
  void updateServices()
  {
    // With no selection the loop is skipped and the text area is cleared.
    Node selected = (Node) tree.getSelection().getNode();
    StringBuffer sb = new StringBuffer();

    if (selected != null)
    {
      BProviderStation ps = (BProviderStation) sysdef.getStation(selected.station);
      Object[] serviceTypes = ps.getServiceTypes().trim();
      SortUtil.sort(serviceTypes);
      int len = (serviceTypes != null) ? serviceTypes.length : 0;
      for(int index = 0; index < len; index++)
      {
        sb.append(((BTypeSpec) serviceTypes[index]).getTypeName()).append("; ");
        // A newline follows the entries at index 4, 8, 12 and so on; with 10 service types the
        // lines hold 5, 4 and 1 names, each followed by "; ".
        if (index > 0 && (index % 4 == 0)) sb.append("\n");
      }
    }
    stationServices.setText(sb.toString());
  }

  private final void loadTree()
  {
    BProviderStation local = (BProviderStation) sysdef.getLocalStation();

    // Supervisors become roots first and the local station is added last, which FindCommand relies
    // on when it picks a default start.
    BINiagaraStation[] supervisors = sysdef.getSupervisors(local);

    for(int i=0; i<supervisors.length; i++)
    {
      model.addRoot(new SupervisorNode(model, null, (BProviderStation) supervisors[i]));
    }

    model.addRoot(localNode = new Node(model, null, local.getStationName()));
  }

  /**
   * Runs as the updateDetails action, which the constructor links to the tree's actionPerformed
   * event.
   */
  public void doUpdateDetails()
  {
    Node selected = (Node) tree.getSelection().getNode();
    if (selected == null)
    {
      System.out.println("None selected.");
    }
    else
    {
      System.out.println("Selected: " + selected.station);
      updateServices();
    }
  }
  


  class Model
    extends TreeModel
  {
    /**
     * Holds Node instances in the order addRoot was called; getRoot indexes into that order.
     */
    Array roots;

    public TreeNode getRoot(int index)
    {
      return (TreeNode) roots.get(index);
    }
    
    public int getRootCount()
    {
      return roots.size();
    }
    
    public void addRoot(Node root)
    {
      roots.add(root);
    }
    
    Model()
    {
      super();
      initRoots();
    }
    
    private final void initRoots()
    {
      roots = new Array(Node.class);
    }
  }

  class Node
    extends TreeNode
  {
    String station;
    /**
     * Null until load first runs; after that the children are cached and not fetched again for
     * this node.
     */
    TreeNode subordinates[];

    public TreeNode getChild(int index)
    {
      load();
      return subordinates[index];
    }

    public int getChildCount()
    {
      load();
      return subordinates.length;
    }

    public BImage getIcon()
    {
      return BImage.make(BIcon.std("device.png"));
    }

    /**
     * The label is built fresh on each call from the session's station data; a star follows
     * foxTunnel when onlyTunnelKnownStations has ordinal 0, and follows httpTunnel when
     * proxyAuthenticationWhenTunneling has ordinal 0.
     */
    public String getText()
    {
      StringBuffer sb = new StringBuffer();
      sb.append(station);
      BProviderStation ps = (BProviderStation) sysdef.getStation(station);
      sb.append("    -    foxTunnel: ").append(ps.getFoxTunneling());
      if (ps.getOnlyTunnelKnownStations().getOrdinal() == 0) sb.append("*");
      sb.append(", httpTunnel: ").append(ps.getHttpTunneling());
      if (ps.getProxyAuthenticationWhenTunneling().getOrdinal() == 0) sb.append("*");
      return sb.toString();
    }

    public boolean hasChildren()
    {
      // Reports children before load has asked the session for them, so nothing is fetched until
      // the node is expanded or counted.
      return true;
    }
    
    protected void load()
    {
      if (subordinates == null)
      {
        System.out.println("Load: " + station);
        // Each subordinate becomes a plain Node under this one, so it can in turn load its own
        // subordinates.
        BINiagaraStation[] subs = sysdef.getSubordinates(sysdef.getStation(station));
        subordinates = new TreeNode[subs.length];
        for (int i = 0; i < subs.length; i++)
        {
          subordinates[i] = new Node(getModel(), this, subs[i].getStationName());
        }
      }
    }
    
    public Node(TreeModel model, TreeNode parent, String station)
    {
      super(model, parent);
      this.station = station;
      this.subordinates = null;
    }
   

  }

  class SupervisorNode
    extends Node
  {
    /**
     * Supervisor roots report no children, so they appear as leaves even though they inherit the
     * lazy loading of Node.
     */
    public boolean hasChildren() {return false;}
    
    public SupervisorNode(TreeModel model, TreeNode parent, BProviderStation station)
    {
      super(model, parent, station.getStationName());
    }
  }
  
  class Controller
    extends TreeController
  {
    /**
     * Extends the default popup, or a fresh menu when there is none, with one LocalStationCommand
     * per local sysdef station tunneling action plus a connect entry; each command is bound to the
     * node that is active when the menu is built.
     */
    protected BMenu makePopup(TreeSubject s)
    {
      BMenu popupMenu = super.makePopup(s);
      if (popupMenu == null) popupMenu = new BMenu();
      popupMenu.add(null, new LocalStationCommand(s.getActiveNode(), BLocalSysDefStation.changeAllTunneling));
      popupMenu.add(null, new LocalStationCommand(s.getActiveNode(), BLocalSysDefStation.changeFoxTunneling));
      popupMenu.add(null, new LocalStationCommand(s.getActiveNode(), BLocalSysDefStation.changeHttpTunneling));
      popupMenu.add(null, new LocalStationCommand(s.getActiveNode(), BLocalSysDefStation.changeOnlyTunnelKnownStations));
      popupMenu.add(null, new LocalStationCommand(s.getActiveNode(), BLocalSysDefStation.changeProxyAuthenticationWhenTunneling));
      popupMenu.add(null, new ConnectCommand());
      return popupMenu;
    }    
  }
  
 
  public BSysDefNetwork()
    { 
      super();
      // Single selection keeps getSelection().getNode() meaning one station for the commands and
      // for doUpdateDetails.
      tree.setMultipleSelection(false);
      tree.setController(new Controller());      
      tree.setModel(model = new Model());
      // Clicking a tree item fires actionPerformed, which invokes the updateDetails action and so
      // doUpdateDetails.
      linkTo(tree, BTree.actionPerformed, updateDetails);
    }
    
  static BImage foxTunnelIcon = BImage.make(BIcon.std("foxTunnel.png"));
  
  class ConnectCommand extends Command
  {
    public CommandArtifact doInvoke() throws Exception
    {
      Node selected = (Node) tree.getSelection().getNode();
      if (selected != null)
      {
        BFoxSession sourceSession = sysdef.getFoxSession(sysdef.getStation(selected.station));
        BOrd ord = sourceSession.getNavOrd();

        BNiagaraWbShell shell = (BNiagaraWbShell) getWbShell();
        // The session is opened only outside applet or Web Start shells and only when it is not
        // already connected, using a copy of the network session's credentials.
        if ( !shell.isApplet() &&
             !shell.isWebStart() &&
             !sourceSession.isConnected())
        {
          try
          {
          // create copy of credentials
            BFoxSession fs = (BFoxSession)network.getSession();
            BICredentials credentials = (BICredentials)((BComplex)fs.getCredentials()).newCopy(true);
            shell.resolve(ord, credentials);
          }
          catch (Throwable e)
          {
            // Reports the cause of an UnresolvedException rather than the wrapper, shows the error
            // dialog and ends the command.
            if (e instanceof UnresolvedException) e = e.getCause();
            String msg = lex.getText("mgr.connect.cannotConnect", new Object[]{selected.station, ord});
            BDialog.error(BSysDefNetwork.this, BDialog.TITLE_ERROR, msg, e);
            return null;
          }
        // make sure we're really connected
          if (!sourceSession.isConnected())
            throw new IllegalStateException();
        }

      // pivot in place
        if (sourceSession != null)
          shell.hyperlink(new HyperlinkInfo(BOrd.make(ord, "station:|slot:/")));
      }
      return null;
    }
 
    public ConnectCommand() 
    { 
      super(BSysDefNetwork.this, "Connect");
      icon = foxTunnelIcon;
    }
    
  }

  class EngageTestCommand extends Command
  {
    public CommandArtifact doInvoke() throws Exception
    {
      Node selected = (Node) tree.getSelection().getNode();
      if (selected != null)
      {
        BINiagaraStation nStation = sysdef.getStation(selected.station);
        // Engages and at once disengages under the name "test", printing in between whether the
        // station reports itself engaged.
        nStation.engageNoRetry("test");
        System.out.println(nStation.getStationName() + " engaged " + nStation.isEngaged("test"));
        nStation.disengage("test");
      }
      return null;
    }
 
    public EngageTestCommand() 
    { 
      super(BSysDefNetwork.this, "Engage/Disengage");
      icon = foxTunnelIcon;
    }
    
  }
  
  class FindCommand extends Command
  {
    public CommandArtifact doInvoke() throws Exception
    {
      // With an empty start field the last root is used, which loadTree always adds as the local
      // station.
      String start = startStation.getText().length() == 0 ? 
                     ((Node) model.getRoot(model.getRootCount() - 1)).station :
                     startStation.getText();
      // Each route comes back as an array of names and is printed joined with commas.
      String[][] routes = sysdef.getRoutes(start, targetStation.getText());
      System.out.println("Routes from: " + start + " to " + targetStation.getText());
      for(int i=0; i<routes.length; i++)
        System.out.println("  Route " + i + ": " + TextUtil.join(routes[i], ','));
      return null;
    }
    
    public FindCommand()
    { 
      super(BSysDefNetwork.this, "Find");
    }
  }
  
  class LocalStationCommand
    extends Command
  {
    /**
     * Fixed when the popup is built, together with the node it acts on.
     */
    Action action;
    Node selection;
    
    public CommandArtifact doInvoke() throws Exception
    {
      BFoxSession sourceSession = sysdef.getFoxSession(sysdef.getStation(selection.station));
      BFoxClientConnection.Interest interest = null;
      BOrd ord = sourceSession.getNavOrd();

      BNiagaraWbShell shell = (BNiagaraWbShell) getWbShell();
      // Connection and interest are set up only when the session is not yet connected; an existing
      // connection is used as it is and never disengaged here.
      if (!sourceSession.isConnected())
      {
        try
        {
        // bind client connection
          if ( shell.isApplet() || shell.isWebStart() )  
            sourceSession.getConnection().setCheckBrandCompatibility(false);
          // create copy of credentials
          BFoxSession fs = (BFoxSession)network.getSession();
          BICredentials credentials = (BICredentials)((BComplex)fs.getCredentials()).newCopy(true);
          shell.resolve(ord, credentials);
        }
        catch (Throwable e)
        {
      
          if (e instanceof UnresolvedException) e = e.getCause();
          String msg = lex.getText("mgr.connect.cannotConnect", new Object[]{selection.station, ord});
          BDialog.error(BSysDefNetwork.this, BDialog.TITLE_ERROR, msg, e);
          return null;
        }

      // make sure we're really connected
        if (!sourceSession.isConnected())
          throw new IllegalStateException();
  
        // Builds an interest name from the action name, the station and the current time, such as
        // SysDefAction_<action>_<station>_<time>, and engages the connection under it.
        StringBuffer sb = new StringBuffer();
        sb.append("SysDefAction_").append(action.getName()).append("_");
        sb.append(selection.station).append("_");
        sb.append(BAbsTime.now().encodeToString());
        interest = new BFoxClientConnection.StringInterest(sb.toString());
        sourceSession.getConnection().engageNoRetry(interest);
      }
      
      try
      {
        // Looks up the NiagaraNetwork service inside the remote station through the session, then
        // its localStation slot, and leases that component before invoking the action on it.
        BOrd networkOrd = BOrd.make("service:niagaraDriver:NiagaraNetwork");
        BNiagaraNetwork network = (BNiagaraNetwork) networkOrd.get(sourceSession);
        BOrd compOrd = BOrd.make(network.getSlotPathOrd(), "slot:localStation");
        BComponent comp = (BComponent) compOrd.get(network);
        comp.lease();
        InvokeActionCommand cmd = new InvokeActionCommand(BSysDefNetwork.this, comp, action);
        return cmd.doInvoke();
      }
      finally
      {
        // Disengages only an interest this call engaged, and does so even when the lookup or the
        // action throws.
        if(interest != null) sourceSession.getConnection().disengage(interest);
      }
    }
    
    public LocalStationCommand(TreeNode _node,  Action _action)
    {
      // The action's default display name becomes the menu label.
      super(BSysDefNetwork.this, _action.getDefaultDisplayName(null));
      action = _action;
      selection = (Node) _node;
    }
  }
  
  /**
   * Supplies the cannotConnect message, formatted with the station name and its ord.
   */
  static Lexicon lex = Lexicon.make(BSysDefNetwork.class);


/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //////////////////////////////////////////////////////////////////
  // Action "updateDetails"
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>updateDetails</code> action.
   * @see com.tridium.nd.ui.sysdef.BSysDefNetwork#updateDetails()
   */
  public static final Action updateDetails = newAction(0, null);
  
  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BSysDefNetwork.class);
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
