package com.tridium.nd.ui;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.fox.sys.BLearnStation;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.workbench.bql.builder.BBqlQueryBuilder;

import javax.baja.collection.BITable;
import javax.baja.collection.ColumnList;
import javax.baja.gx.BImage;
import javax.baja.naming.BHost;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BStation;
import javax.baja.ui.BWidget;
import javax.baja.util.BTypeSpec;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrLearn;

/**
 * NiagaraLearn manages discovering of remote stations.
 *
 */
public abstract class NiagaraLearn
  extends MgrLearn
{

  /**
   * Column special flag: unescape the cell value as a slot path.
   */
  public static final int UNESCAPE = 1;

  public NiagaraLearn(BAbstractManager manager)
  {
    super(manager);
  }

  /**
   * Return the target component.
   */
  public BComponent getTarget() { return target; }
  
  /**
   * Return the default session being managed.
   */
  public BFoxSession getTargetSession() { return sessionSupport == null ? null : sessionSupport.getTargetSession(); }

  /**
   * Create our job bar.  Return null by default here.
   */
  protected BWidget makeJobBar() { return null; }
  
  /**
   * Load the target component.
   */
  public void load(BComponent target)
  {
    // A target whose session is not a BFoxSession still gets support with a null target session,
    // so every connect() fails with the no-target dialog instead of a NullPointerException.
    super.load(target);
    this.target = target;
    
    // session support uses the target session
    BISession session = target.getSession();
    if (session instanceof BFoxSession)
      sessionSupport = new FoxSessionSupport(getManager(), (BFoxSession)session);
    else
      sessionSupport = new FoxSessionSupport(getManager(), null);
  }
  
  /**
   * Convenience to call connect() with the station's address info.
   */
  public BFoxSession connect(BNiagaraStation s)
  {
    s.lease(1);
    // Uses getStationName(), the value that session reuse and the station name check compare
    // against.
    return sessionSupport.connect(s.getStationName(), s.getAddress(),
                                  s.getClientConnection().getPort(),
                                  s.getClientConnection().getUseFoxs());
  }  
  
  /**
   * Convenience to call connect() with the station's address info.
   */
  public BFoxSession connect(BNiagaraStation s, boolean tunnel)
  {
    s.lease(1);
    return connect(s.getStationName(), s.getAddress(),
                   s.getClientConnection().getPort(),
                   s.getClientConnection().getUseFoxs(),
                   s.getNiagaraNetwork(), tunnel);
  }  
  
  public BFoxSession connect(BLearnStation s, boolean useHostName)
  {
    // useHostName chooses between the learned host name and the learned address in the "ip:" ord.
    String host = useHostName ? s.getHostName() : s.getHostAddress();
    boolean useFoxs = false;
    if (s.getScheme().equalsIgnoreCase("foxs"))
      useFoxs = true;
    
    return sessionSupport.connect(s.getStationName(), BOrd.make("ip:" + host), s.getFoxPort(), useFoxs);
  }  
  
  /**
   * Connect to the given station, or return existing session if
   * already connected.  Return null if not found or error.
   */
  public BFoxSession connect(String stationName, BOrd host, int foxPort, boolean useFoxs)
  {
    return sessionSupport.connect(stationName, host, foxPort, useFoxs);
  }

  public BFoxSession connect(String stationName, BOrd host, int foxPort, boolean useFoxs, String[] tunnelAuthorities)
  {
    return sessionSupport.connect(stationName, host, foxPort, useFoxs, tunnelAuthorities);
  }
  
  /**
   * Connect to the given station, optionally tunneling through
   * our network's session.
   */
  BFoxSession connect(String stationName, BOrd host, int port, boolean useFoxs, BNiagaraNetwork net, boolean tunnel)
  {
    if (!tunnel)
      return connect(stationName, host, port, useFoxs);
    
    // build tunneled connection 
    BFoxSession networkSession = (BFoxSession) net.getSession();
    String[] tunnelAuthorities = networkSession.getTunnelAuthorities();
    StringBuffer tunnelHost = new StringBuffer();
    
    // lease the fox service because we need to use it below
    net.getFoxService().lease();
    // With only known stations tunnelled, the authority uses the station name. Otherwise it uses
    // the resolved host name.
    if(net.getFoxService().getOnlyTunnelKnownStations())
        tunnelHost.append(stationName);
    else
    {    
        String ipAddr = ((BHost) host.get()).getHostname();
        
        if (ipAddr.indexOf(':') != ipAddr.lastIndexOf(':') && 
            !ipAddr.startsWith("[") && !ipAddr.endsWith("]"))
          tunnelHost.append("[").append(ipAddr).append("]");
        else
          tunnelHost.append(ipAddr);
    }
    
    tunnelHost.append(":" + port);
    String authority = tunnelHost.toString();
    
    // The new hop is appended to any chain the network session already has; a null chain starts a
    // one-element chain.
    if (tunnelAuthorities == null)
    {
      tunnelAuthorities = new String[]{authority};
    }
    else
    {
      int len = tunnelAuthorities.length;
      String[] temp = new String[len + 1];
      System.arraycopy(tunnelAuthorities, 0, temp, 0, len);
      temp[len] = authority;
      tunnelAuthorities = temp;
    }
    BOrd proxyHost = networkSession.getHost().getNavOrd();
    int proxyPort = networkSession.getPort();
    
    // The proxy is the network session's own host, port and foxs setting, with the extended chain.
    return connect(stationName, proxyHost, proxyPort, networkSession.getUseFoxs(), tunnelAuthorities);     
  }

  /**
   * Clear existing table and perform query using a BQL query.
   * Filter type is used as the base of the query.
   */
  public void bqlDiscover(BFoxSession session, BTypeSpec filterType)
    throws Exception
  {
    // The query is built only once. Later calls start the builder from the last accepted query and
    // ignore filterType.
    if (bqlQuery == null)
    {
      String projection = getBqlProjection();
      bqlQuery = BOrd.make("station:|slot:/|bql:select " + projection + " from " + filterType);
    }

    BComponentSpace space = (BComponentSpace) session.getNavChild("station");
    BStation station = (BStation)space.getRootComponent();
    BBqlQueryBuilder builder = new BBqlQueryBuilder(station, bqlQuery, false);
    BOrd bql = builder.open(getManager());
    // A null result leaves both the table and the stored query unchanged.
    if (bql == null) return;
    // The query is stored relative to the session so it can be run against any session passed
    // later.
    bqlQuery = bql.relativizeToSession();

    BITable table = (BITable)bqlQuery.get(session);
    updateTable(session, table);
  }

  // format colums as bql project
  public String getBqlProjection()
  {
    StringBuffer s = new StringBuffer();

    // columns
    MgrColumn[] cols = getColumns();
    // Projection order must match getColumns(), because Column.get indexes cells by column
    // position. Every column must be a NiagaraLearn.Column.
    for(int i=0; i<cols.length; ++i)
    {
      if (i>0) s.append(",");
      Column col = (Column) cols[i];
      s.append(col.projection);
    }

    // plus include icon name
    s.append(",icon");

    return s.toString();
  }

  /**
   * Get icon for node.
   */
  public BImage getIcon(Object node) { return ((Node)node).getIcon(); }

  /**
   * Return true if node has children.
   */
  public boolean hasChildren(Object node) { return ((Node)node).hasChildren(); }

  /**
   * Return array of child nodes, or an array of length zero
   * if we don't support children browsing.
   */
  public Object[] getChildren(Object node) { return ((Node)node).getChildren(); }

  /**
   * Update the table with new results.
   */
  public void updateTable(BFoxSession session, BITable table)
  {
    // bql
    this.lastLearn = table;
    // One root per table row, filled from that row index, and the roots replace the previous ones.
    Node[] roots = new Node[table.size()];
    for(int i=0; i<roots.length; ++i)
    {
      roots[i] = makeNode(session);
      roots[i].update(table, i);
    }
    updateRoots(roots);
  }

  /**
   * Make a new node for updateTable() to initialize.
   * By default return a new Node instance.
   */
  protected Node makeNode(BFoxSession session)
  {
    return new Node(session);
  }

  BComponent target;
  FoxSessionSupport sessionSupport;

  BOrd bqlQuery;
  BITable lastLearn;

////////////////////////////////////////////////////////////////
// Column
////////////////////////////////////////////////////////////////

  static public class Column
    extends MgrColumn
  {
    public Column(String displayName, String projection)
    {
      this(displayName, projection, 0, 0);
    }

    public Column(String displayName, String projection, int flags)
    {
      this(displayName, projection, flags, 0);
    }

    public Column(String displayName, String projection, int flags, int special)
    {
      super(displayName, flags);
      this.projection = projection;
      this.special = special;
    }

    public int getColumnIndex()
    {
      // The index is looked up by identity on first use and then cached. A column not in the learn
      // columns throws.
      if (colIndex == -1)
      {
        MgrColumn[] cols = getManager().getLearn().getColumns();
        for(int i=0; i<cols.length; ++i)
        {
          if (cols[i] == this)
          {
            colIndex = i;
            break;
          }
        }
        if (colIndex == -1) throw new IllegalStateException("Column not in manager.getDiscoveryColumns()");
      }
      return colIndex;
    }

    public Object get(Object discovery)
    {
      Object cell = ((Node)discovery).cells[getColumnIndex()];
      // UNESCAPE returns the cell's string form unescaped as a slot path; otherwise the raw cell
      // value is returned.
      if ((special & UNESCAPE) != 0) return SlotPath.unescape(cell.toString());
      return cell;
    }

    public final String projection;

    int colIndex = -1;
    int special;
  }

////////////////////////////////////////////////////////////////
// Node
////////////////////////////////////////////////////////////////

  /**
   * Node is used to represent a leaf in the MgrTableModel.
   * NiagaraLearn use a BITable to store all the information for
   * the model, so Node just caches the BITable row's values.
   * Subclasses of NiagaraLearn may subclass Node to add additional
   * caches (such as an achor).
   */
  static public class Node
  {

    public Node(BFoxSession session)
    {
      this.session = session;
    }

    /**
     * Return the row's icon.
     */
    public BImage getIcon() { return icon; }

    /**
     * Get value for the specified column.
     */
    public Object get(MgrColumn col) { return ((Column)col).get(this); }

    /**
     * Return true if we have children nodes.
     * By default this method returns false.
     */
    public boolean hasChildren() { return false; }

    /**
     * Get children nodes.  Return an array of length 0 if no children.
     * By default this method returns an array of length 0.
     */
    public Node[] getChildren() { return new Node[0]; }

    /**
     * Initialize from the given row in the specified table.
     */
    public void update(BITable table, int rowIndex)
    {
      ColumnList cols = table.getColumns();
      // The final table column is the icon, so cells holds one fewer entry. Three table columns
      // give two cells, and the icon comes from the third.
      cells = new BObject[cols.size() - 1];
      for(int c=0; c<cells.length; ++c)
        cells[c] = table.get(rowIndex, cols.get(c));
      // The icon is made from the string form of the last column's value.
      icon = BImage.make(table.get(rowIndex, cols.get(cols.size()-1)).toString());
    }

    /**
     * The FoxSession used to load this node.
     */
    public BFoxSession session;

    /**
     * The icon specified by the BITable.
     */
    public BImage icon;

    /**
     * The cells of the node, which are a cache of the row
     * values in the BITable (except for the last table column
     * representing the icon ord).
     */
    public BObject[] cells;

  }
}
