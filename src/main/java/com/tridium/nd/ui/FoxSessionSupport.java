package com.tridium.nd.ui;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.fox.sys.BLearnStation;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.workbench.auth.AuthUtil;
import com.tridium.workbench.shell.BNiagaraWbShell;

import java.util.Arrays;

import javax.baja.naming.BHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.security.AuthenticationException;
import javax.baja.security.BICredentials;
import javax.baja.sys.BComplex;
import javax.baja.ui.BDialog;
import javax.baja.util.Lexicon;
import javax.baja.workbench.mgr.BAbstractManager;

/**
 * FoxSessionSupport encapsulates connection logic with a station.
 */
public class FoxSessionSupport
{

  /**
   * Constructor
   */
  public FoxSessionSupport(BAbstractManager manager, BFoxSession targetSession)
  {
    // targetSession may be null; connect() then shows an error dialog and fwConnect() throws.
    this.manager = manager;
    this.targetSession = targetSession;
  }

  /**
   * Return the target session.
   */
  public BFoxSession getTargetSession() { return targetSession; }
  
  /**
   * Convenience to call connect() with the station's address info.
   */
  public BFoxSession connect(BNiagaraStation s)
  {
    // The station is leased before its address and client connection are read.
    s.lease(1);
    return connect(s.getName(), s.getAddress(),
                   s.getClientConnection().getPort(),
                   s.getClientConnection().getUseFoxs());
  }  
  
  public BFoxSession connect(BLearnStation s)
  {
    boolean useFoxs = false;
    if (s.getScheme().equalsIgnoreCase("foxs"))
      useFoxs = true;
    
    return connect(s.getStationName(), BOrd.make("ip:" + s.getHostAddress()), s.getFoxPort(), useFoxs);
  }

  /**
   * Connect to the given station, or return existing session if
   * already connected.  Return null on error.
   */
  public BFoxSession connect(String stationName, BOrd host, int foxPort, boolean useFoxs)
  {
    // A null tunnel chain means a direct session. Only sessions whose chain is also null are
    // reused.
    return connect(stationName, host, foxPort, useFoxs, (String[])null);
  }

  public BFoxSession connect(String stationName, BOrd host, int foxPort, boolean useFoxs, String[] tunnelAuthorities)
  {
    BFoxSession sourceSession = null;
    
    if (targetSession == null)
    {
      BDialog.error(manager, lex.getText("mgr.connect.noTargetSession"));
      return null;
    }
    
    // see if we already have a connection
    BFoxSession[] sessions = BFoxSession.list();
    // A session is reused only if both the station name and the tunnel chain match. Arrays.equals
    // treats two nulls as equal, so direct and tunnelled sessions to one station stay apart.
    for(int i=0; i<sessions.length; ++i)
      if ((stationName.equals(sessions[i].getStationName())) &&
          (Arrays.equals(tunnelAuthorities, sessions[i].getTunnelAuthorities())))
      {
        sourceSession = sessions[i];
        break;
      }
    
    // if we don't have one, create
    if (sourceSession == null)
    {
      // The ord must resolve to a BHost, or this cast throws.
      BHost hostInstance = (BHost) host.get();
      sourceSession = BFoxSession.make(stationName, hostInstance, foxPort, useFoxs, tunnelAuthorities);
    }
    
    // if we don't have a connection, then ask user through
    // workbench gui to request authentication
    if (!sourceSession.isConnected())
    {
      // The session is opened by resolving its nav ord through the workbench shell, so any login
      // prompt uses the shell's flow.
      BOrd ord = sourceSession.getNavOrd();
      BNiagaraWbShell shell = (BNiagaraWbShell)manager.getWbShell();
      try
      {
        // Make a copy of the user's credentials,
        // in case the user has use driver credentials selected.
        BICredentials credentials = (BICredentials) ((BComplex) targetSession.getCredentials()).newCopy(true);
        shell.resolve(ord, credentials);
      }
      catch(Throwable e)
      {
        Throwable e1 = e;
        // The cause of an UnresolvedException is shown, so the dialog reports the underlying
        // failure.
        if (e1 instanceof UnresolvedException) e1 = e1.getCause();
        String msg;
        // Applet and Web Start shells get a generic message without the station name or ord.
        if (shell.isApplet() || shell.isWebStart())
        {
          msg = lex.getText("mgr.connect.cannotConnect.applet");
        }
        else
        {
          msg = lex.getText("mgr.connect.cannotConnect", new Object[] { stationName, ord });
        }
        BDialog.error(manager, BDialog.TITLE_ERROR, msg, e1);
        return null;
      }
    }

    // now validate we have a connection (should never be false)
    if (!sourceSession.isConnected())
      throw new IllegalStateException();
    
    // validate the target station is who we really wanted
    // (do this every time, if user happened to use IP,
    // then we could connection to different station)
    if (!stationName.equals(sourceSession.getStationName()))
    { 
      BDialog.error(manager, lex.getText("mgr.connect.mismatchStationName",
        new Object[] { host, sourceSession.getStationName(), stationName }));
      return null;
    }
      
    return sourceSession;
  }  
  
  /**
   * Open session using fw() based off our network's session.
   */
  public BFoxSession fwConnect(BNiagaraStation s)
    throws Exception
  {
    // The chain is extended with "stationName:port" from the station's client connection. For
    // example, station "B" on port 1911 behind a network session with chain ["A:1911"] gives
    // ["A:1911", "B:1911"].
    s.lease(1);
    String stationName = s.getStationName();
    BNiagaraNetwork net = s.getNiagaraNetwork();
    BFoxSession networkSession = (BFoxSession) net.getSession();
    String[] tunnelAuthorities = networkSession.getTunnelAuthorities();

    StringBuffer tunnelHost = new StringBuffer();
    tunnelHost.append(stationName);
    tunnelHost.append(":" + s.getClientConnection().getPort());
    String authority = tunnelHost.toString();
    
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

    // The network session's own host and port are the first hop, so the new session runs through
    // it.
    BOrd proxyHost = networkSession.getHost().getNavOrd();
    int proxyPort = networkSession.getPort();

    return fwConnect(stationName, proxyHost, proxyPort, networkSession.getUseFoxs(), tunnelAuthorities);
  }
  
  BFoxSession fwConnect(String stationName, BOrd host, int foxPort, boolean useFoxs, String[] tunnelAuthorities)
    throws Exception
  {
    // Unlike connect(), errors here are thrown rather than shown in a dialog.
    if (targetSession == null)
      throw new IllegalStateException(lex.getText("mgr.connect.noTargetSession"));
      
    // resolve our target host
    BHost hostInstance = (BHost) host.get();
    
    // create session
    BFoxSession sourceSession;
    
    // useFoxs selects one of two fw codes; both receive the same station, host, port and chain.
    if (useFoxs)
    {
      sourceSession = (BFoxSession)
        targetSession.fw(806, 
          stationName, hostInstance, new Integer(foxPort), tunnelAuthorities);
    }
    else
    {
      sourceSession = (BFoxSession)
        targetSession.fw(802, 
          stationName, hostInstance, new Integer(foxPort), tunnelAuthorities); 
    }

    BNiagaraWbShell shell = (BNiagaraWbShell)manager.getWbShell();
    // The brand compatibility check is switched off only under applet or Web Start shells.
    if((shell.isApplet()) || (shell.isWebStart()))
      sourceSession.getConnection().setCheckBrandCompatibility(false);

    // Make a copy of the user's credentials,
    // in case the user has use driver credentials selected.
    BICredentials credentials = (BICredentials) ((BComplex) targetSession.getCredentials()).newCopy(true);
    sourceSession.setCredentials(credentials);
    
    // open our session
    Exception e = null;
    boolean connected = false;
    boolean loginFailure = false;
    // On an AuthenticationException the user is challenged. Accepting loops again with
    // loginFailure set, and cancelling returns null. Any other exception is kept and ends the
    // loop.
    while(!connected)
    {
      try { sourceSession.connect(); }
      catch(AuthenticationException ae)
      {
        if (AuthUtil.challenge(shell, ae, loginFailure))
        {
          loginFailure = true;   // do it again
          continue;
        }
        else return null;  // cancelled
      }
      catch(Exception ex) { e = ex; }
      
      connected = true;
    }

    // if an error connecting, then try making sure session is closed
    if (e != null)
    {
      // Disconnect errors are ignored so the original connect exception is the one rethrown.
      try { sourceSession.disconnect(); }
      catch(Exception ex) {}
      throw e;
    }
    
    // validate
    if (!sourceSession.isConnected())
      throw new IllegalStateException();

    // validate the target station is who we really wanted
    if (!stationName.equals(sourceSession.getStationName()))
    { 
      // A session to the wrong station is disconnected before the exception, so it is not left
      // open.
      try { sourceSession.disconnect(); } catch(Exception e2) { e2.printStackTrace(); }
      throw new IllegalStateException(lex.getText("mgr.connect.mismatchStationName",
        new Object[] { host, sourceSession.getStationName(), stationName }));
    }
      
    return sourceSession;
  }

    /**
     * Return the fw connection type associated with the session of the given connection
     * @param session session of which to return the fw connection type
     * @return fw connection type. -1 if there is an error.
     */
    public static int getFwConnectionType(BFoxSession session)
    {
        // Stays -1 for a null session, for a result that is not an Integer, and for any throwable.
        int fwConnType = -1;
        try
        {
            if (session != null)
            {
                Object val = session.getConnection().fw(803, null, null, null, null);
                if (val instanceof Integer)
                    fwConnType = ((Integer) val).intValue();
            }
        }
        catch(Throwable e) { }
        
        return fwConnType;
                    
    }

  static Lexicon lex = Lexicon.make(FoxSessionSupport.class);

  BAbstractManager manager;
  BFoxSession targetSession;
}
