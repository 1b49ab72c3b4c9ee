/*
 * Runs the "usersync" Fox channel, which copies user records between two Niagara endpoints. Every
 * operation comes as a pair. The client-side method builds a FoxRequest, sends it with sendSync
 * and throws through checkStatus unless the reply status is "ok". The server-side overload,
 * reached through process(), builds the FoxResponse. Users move as UserStatus triples (name,
 * prototype, version) in "u" messages, or as a marshalled BComponent batch in the "bog" string.
 * The server side checks the station's BNiagaraUserDeviceExt status and its syncIn/syncOut flags
 * before changing or returning users.
 */
package com.tridium.nd.user;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.message.FoxString;
import com.tridium.fox.message.FoxTuple;
import com.tridium.fox.session.FoxCircuit;
import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.session.InvalidCommandException;
import com.tridium.fox.sys.BFoxChannel;
import com.tridium.fox.sys.BFoxConnection;
import com.tridium.fox.sys.NiagaraStation;
import com.tridium.nd.BNiagaraStation;

import java.io.IOException;

import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.log.Log;
import javax.baja.nre.util.Array;
import javax.baja.sys.BComponent;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.Version;

/**
 * BUserSyncChannel manages the protocol for syncing between the work bench
 * client and the niagara station.
 *
 */
public class BUserSyncChannel
  extends BFoxChannel
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BUserSyncChannel.class);
  public BUserSyncChannel() { super("usersync"); }
  public static Log log = Log.getLog("niagara.users");


////////////////////////////////////////////////////////////////
// Process
////////////////////////////////////////////////////////////////

  public FoxResponse process(FoxRequest req)
    throws Exception
  {
    // Dispatches each incoming request to its server-side handler by command name. Any other name
    // raises InvalidCommandException.
    String command = req.command;
    if (command == "startSync")             return startSync(req);
    if (command == "endSync")               return endSync(req);
    if (command == "getUserStatus")         return getUserStatus(req);
    if (command == "getOutOfSync")          return getOutOfSync(req);
    if (command == "updateUsers")           return updateUsers(req);
    if (command == "updateUsersFromServer") return updateUsersFromServer(req);

    else throw new InvalidCommandException(command);
  }

  
////////////////////////////////////////////////////////////////
// BFoxChannel
////////////////////////////////////////////////////////////////

  public void circuitOpened(FoxCircuit circuit)
    throws Exception
  {
    // The channel only answers requests, so every circuit is rejected.
    String command = circuit.command;
    throw new InvalidCommandException(command);
  }

  /**
   * Gates one-way password hashing by the remote version. For example, 3.5.400 and 3.6.400 pass,
   * 3.5.399 fails, 3.7.100 passes, and any 3.8+ or 4+ passes. Below 3.5, and a null version (after
   * a warning), fail.
   */
  private final boolean supportsPasswordHashing(Version v)
  {
    if (v == null)
    {
      log.warning("Could not determine remote baja version (app.hello)");
      return false;
    }
    int major = v.major(), minor = v.minor(), build = v.build();
    if (major < 3) return false;
    if (major == 3)
    {
      if (minor <= 4) return false;
      if (minor == 5) return (build>=400);
      if (minor == 6) return (build>=400);
      if (minor == 7) return (build>=100);
      if (minor >= 8) return true;
    }
    if (major > 3) return true;
    return false;
  }
  

  private final Version getServerBajaVersion()
    throws Exception
  {
    return getServerConnection().getRemoteVersion();
  }

  private final Version getClientBajaVersion()
    throws Exception
  {
    return getClientConnection().getRemoteVersion();
  }

  private final boolean serverSupportsPasswordHashing()
    throws Exception
  {
    return supportsPasswordHashing(getServerBajaVersion());
  }

  private final boolean clientSupportsPasswordHashing()
    throws Exception
  {
    return supportsPasswordHashing(getClientBajaVersion());
  }

////////////////////////////////////////////////////////////////
// Util
////////////////////////////////////////////////////////////////

  public BNiagaraUserDeviceExt getUserDeviceExt()
  {
    // Returns null when the connection has no parent station. The server handlers dereference this
    // result directly.
    BFoxConnection conn = getConnection();
    NiagaraStation station = conn.getParentStation();
    if (station == null)  return null;

    return ((BNiagaraStation)station).getUsers();
  }

  public void checkStatus(FoxResponse resp)
    throws Exception
  {
    // Any status other than "ok" becomes a UserSyncException carrying the reply's "msg".
    String rc = resp.getString("status");
    if (!rc.equals("ok"))
      throw new UserSyncException(resp.getString("msg"));
  }

////////////////////////////////////////////////////////////////
// Start Sync
////////////////////////////////////////////////////////////////

    /**
     * Protocol
     *  REQ> com::startSync
     *   p: outgoing  -- true syncing out, else syncing in
     *
     *  RES> com::null
     *   p: status [ ok | error ]
     *   p: msg    [ error message ]
     */

  public void startSync(boolean outgoing)
    throws Exception
  {
    if (log.isTraceOn()) log.trace("client.startSync: outgoing=" + outgoing);

    // Prepare the request start sync message
    FoxRequest req = makeRequest("startSync");
    // An outgoing sync is refused locally before anything is sent if the client connection's
    // remote version lacks password hashing.
    if(outgoing && (!clientSupportsPasswordHashing()))
    {
      throw new Exception("one-way password hashing support mismatch");
    }
    req.add("outgoing", outgoing);
    FoxResponse resp = sendSync(req);
    checkStatus(resp);
  }

  public FoxResponse startSync(FoxRequest req)
    throws Exception
  {
    boolean outgoing = req.getBoolean("outgoing");
    if (log.isTraceOn()) log.trace("server.startSync: outgoing=" + outgoing);

    FoxResponse resp = new FoxResponse(req);

    BNiagaraUserDeviceExt ext = getUserDeviceExt();
    // The checks run in order, so the first failing one sets the message. Incoming sync needs
    // hashing on the server side. outgoing=true is checked against getSyncInEnabled and reported
    // as "syncOut is disabled". outgoing=false is checked against getSyncOutEnabled and reported
    // as "syncIn is disabled". A disabled extension status is reported only when every direction
    // check passes.
    if(!outgoing && (!serverSupportsPasswordHashing()))
    {
      resp.add("status", "error");
      resp.add("msg", "one-way password hashing support mismatch");
    }
    else if (outgoing && (!ext.getSyncInEnabled()))
    {
      resp.add("status", "error");
      resp.add("msg", "syncOut is disabled.");      
    }  
    else if (!outgoing && (!ext.getSyncOutEnabled()))
    {
      resp.add("status", "error");
      resp.add("msg", "syncIn is disabled.");      
    }
    else if (ext.getStatus().isDisabled())
    {
      resp.add("status", "error");
      resp.add("msg", "User synchronization is disabled."); 
    }
    else
      resp.add("status", "ok");

    return resp;
  }

////////////////////////////////////////////////////////////////
// End Sync
////////////////////////////////////////////////////////////////

    /**
     * Protocol
     *  REQ> com::endSync
     *
     *  RES> com::null
     *   p: status [ ok | error ]
     *   p: msg    [ error message ]
     */

  public void endSync()
    throws Exception
  {
    FoxRequest req = makeRequest("endSync");
    FoxResponse resp = sendSync(req);
    checkStatus(resp);
  }

  public FoxResponse endSync(FoxRequest req)
    throws Exception
  {
    FoxResponse resp = new FoxResponse(req);

    BNiagaraUserDeviceExt ext = getUserDeviceExt();
    // syncComplete is only called while the extension status is not disabled. Otherwise the client
    // gets an error reply.
    if (ext.getStatus().isDisabled())
    {
      resp.add("status", "error");
      resp.add("msg", "User synchronization is disabled."); 
    }
    else
    {
      ext.syncComplete();
      resp.add("status", "ok"); 
    }

    return resp;
  }

////////////////////////////////////////////////////////////////
// Get User Status
////////////////////////////////////////////////////////////////

    /**
     * Protocol
     *  REQ> com::getUserStatus
     *   p: pex1
     *   p: pex2
     *   p: ...
     *
     *  RES> com::null
     *   u: uex1
     *   u: uex2
     *   u: ...
     */

  public UserStatus[] getUserStatus(String[] protoNames)
    throws Exception
  {
    FoxRequest req = makeRequest("getUserStatus");
    for(int i=0; i<protoNames.length; i++)
      req.add("p", protoNames[i]);

    FoxResponse resp = sendSync(req);
    checkStatus(resp);

    // A reply with no "u" entries gives an empty array rather than null.
    FoxTuple[] result = resp.list("u");
    if(result == null)
    {
      return new UserStatus[0];
    }
   
    UserStatus[] users = new UserStatus[result.length];
    for (int i = 0; i < users.length; i++)
    {
      FoxMessage msg = (FoxMessage)result[i]; 
      users[i] = new UserStatus(msg.getString("n"), msg.getString("p"), msg.getString("v"));
    }

    return users;
  }

  public FoxResponse getUserStatus(FoxRequest req)
    throws IOException
  {
    // Each "p" entry must be a FoxString holding a prototype name. No status or sync flag is
    // checked before the extension is asked.
    FoxTuple[] inProtos = req.list("p");
    String[] protoNames = new String[inProtos.length];
    for(int i=0; i<inProtos.length; i++)
    {
      protoNames[i] = ((FoxString)inProtos[i]).value;
    }

    BNiagaraUserDeviceExt deviceExt = getUserDeviceExt();
    UserStatus[] users = deviceExt.getUserStatus(protoNames);

    FoxResponse resp = new FoxResponse(req);
    resp.add("status", "ok");

    for(int i=0; i<users.length; i++)
    {
      FoxMessage user = new FoxMessage("u"); // UserStatus
      user.add("n", users[i].getUserName());
      user.add("p", users[i].getPrototypeName());
      user.add("v", users[i].getVersion());
      resp.add(user);
    }

    return resp;
  }

////////////////////////////////////////////////////////////////
// Get Out Of Sync
////////////////////////////////////////////////////////////////

    /**
     * Protocol
     *  REQ> com::getOutOfSync
     *   u: user status1
     *   u: user status2
     *   u: ...
     *
     *  RES> com::null
     *   p: status [ ok | error ]
     *   p: msg    [ error message ]
     *   u: user status1 -- out of date
     *   u: user status2 -- out of date
     *   u: ...
     */

  public UserStatus[] getOutOfSync(UserStatus[] localUsers)
    throws Exception
  {
    FoxRequest req = makeRequest("getOutOfSync");
    for (int i = 0; i < localUsers.length; i++)
    {
      FoxMessage user = new FoxMessage("u"); 
      user.add("n", localUsers[i].getUserName());
      user.add("p", localUsers[i].getPrototypeName());
      user.add("v", localUsers[i].getVersion());
      req.add(user);
    }
    FoxResponse resp = sendSync(req);
    checkStatus(resp);
    // Only users the server reports as out of date come back. A null list means none.
    FoxTuple[] result = resp.list("u");
    if(result == null)
    {
      return new UserStatus[0];
    }
    UserStatus[] outOfDate = new UserStatus[result.length];
    for (int i = 0; i < outOfDate.length; i++)
    {
      FoxMessage msg = (FoxMessage)result[i]; 
      outOfDate[i] = new UserStatus(msg.getString("n"), msg.getString("p"), msg.getString("v"));
    }

    return outOfDate;
  }

  public FoxResponse getOutOfSync(FoxRequest req)
    throws IOException
  {
    try
    {
      // Rebuilds the caller's UserStatus triples from the "n", "p" and "v" fields of each "u"
      // message.
      FoxTuple[] remoteStatus = req.list("u");
      UserStatus[] remoteUsers = new UserStatus[remoteStatus.length];
      for(int i=0; i<remoteStatus.length; i++)
      {
        FoxMessage status = (FoxMessage)remoteStatus[i];
        String userName = status.getString("n");
        String prototypeName = status.getString("p");
        String version = status.getString("v");
        remoteUsers[i] = new UserStatus(userName, prototypeName, version);
      }

      BNiagaraUserDeviceExt deviceExt = getUserDeviceExt();
      UserStatus[] outOfSync = deviceExt.getOutOfSync(remoteUsers);

      FoxResponse resp = new FoxResponse(req);
      resp.add("status", "ok");
      
      for(int i=0; i<outOfSync.length; i++)
      {
        FoxMessage user = new FoxMessage("u");
        user.add("n", outOfSync[i].getUserName());
        user.add("p", outOfSync[i].getPrototypeName());
        user.add("v", outOfSync[i].getVersion());
        resp.add(user);
      }

      return resp;
    }
    catch(UserSyncException ex)
    {
      log.error("Error", ex);
      FoxResponse resp = new FoxResponse(req);
      resp.add("status", "error");
      resp.add("msg", ex.getMessage());
      return resp;
    }
  }

////////////////////////////////////////////////////////////////
// Update Users
////////////////////////////////////////////////////////////////

    /**
     * Protocol
     *  REQ> com::updateUsers
     *   p: bog   [ batch of users ]
     *
     *  RES> com::null
     *   p: status [ ok | error ]
     *   p: msg    [ error message ]
     */

  public void updateUsers(BUser[] users)
    throws Exception
  { 
    // Each user is copied into one batch component under its own name, so the whole set goes as a
    // single marshalled "bog" string.
    BComponent batch = new BComponent();
    for(int i=0; i<users.length; i++)
      batch.add(users[i].getName(), users[i].newCopy());
    if (log.isTraceOn())
    {
      for(int i=0; i<users.length; i++)
        log.trace("sending update for: " + users[i].getName());
    }

    FoxRequest req = makeRequest("updateUsers");
    req.add("bog", ValueDocEncoder.marshal(batch));

    FoxResponse resp = sendSync(req);
    checkStatus(resp);

    String rc = resp.getString("status");
    if(rc.equals("ok") == false)
    {
      throw new UserSyncException(resp.getString("msg"));
    }
  }

  public FoxResponse updateUsers(FoxRequest req)
    throws Exception
  {
    String msg;
    log.trace("update users");

    BUserService userService =
      (BUserService)Sys.getService(BUserService.TYPE);
    BNiagaraUserDeviceExt deviceExt = getUserDeviceExt();

    // A disabled extension is refused before the sync-in flag is checked. Both refusals return
    // before the batch is decoded.
    if (deviceExt.getStatus().isDisabled())
    {
      FoxResponse resp = new FoxResponse(req);
      resp.add("status", "error");
      resp.add("msg", "User synchronization is disabled.");
      return resp;
    }
    if (!deviceExt.getSyncInEnabled())
    {
      FoxResponse resp = new FoxResponse(req);
      resp.add("status", "error");
      resp.add("msg", "syncOut is disabled.");
      return resp;
    }

    msg = req.getString("bog");
    if (log.isTraceOn())  log.trace("users to update:\n" + msg);

    BComponent batch = (BComponent)ValueDocDecoder.unmarshal(msg);

    // Users are collected first, so removing slots from the batch does not disturb the cursor
    // walking them.
    Array users = new Array(BUser.class);
    for (SlotCursor c = batch.getProperties(); c.next(BUser.class); )
      users.add(c.get());

    for(int i=0; i<users.size(); i++)
    {
      BUser syncUser = (BUser)users.get(i);
      String userName = syncUser.getName();
      // Detaches each user from the decoded batch before handing it to syncUser under the same
      // name.
      batch.remove(userName);
      deviceExt.syncUser(userName, syncUser);
    }

    FoxResponse resp = new FoxResponse(req);
    resp.add("status", "ok");

    return resp;
  }

////////////////////////////////////////////////////////////////
// Update Users From Server
////////////////////////////////////////////////////////////////

    /**
     * Protocol
     *  REQ> com::updateUsersFromServer
     *   u: user status1
     *   u: user status2
     *   u: ...
     *
     *  RES> com::null
     *   p: status [ ok | error ]
     *   p: msg    [ error message ]
     *   p: bog    [ batch of users ]
     */

  public void updateUsersFromServer(UserStatus[] outOfSync)
    throws Exception
  {
    BNiagaraUserDeviceExt deviceExt = getUserDeviceExt();

    FoxRequest req = makeRequest("updateUsersFromServer");
    for (int i = 0; i < outOfSync.length; i++)
    {
      FoxMessage user = new FoxMessage("u"); 
      user.add("n", outOfSync[i].getUserName());
      user.add("p", outOfSync[i].getPrototypeName());
      user.add("v", outOfSync[i].getVersion());
      req.add(user);
    }
    FoxResponse resp = sendSync(req);
    checkStatus(resp);
    // The server returns the requested users as a marshalled batch. They are applied locally just
    // as updateUsers applies them on the server.
    String msg = resp.getString("bog");
    if (log.isTraceOn())  log.trace("users to update:\n" + msg);

    BComponent batch = (BComponent)ValueDocDecoder.unmarshal(msg);


    Array users = new Array(BUser.class);
    for (SlotCursor c = batch.getProperties(); c.next(BUser.class); )
      users.add(c.get());

    for(int i=0; i<users.size(); i++)
    {
      BUser syncUser = (BUser)users.get(i);
      String userName = syncUser.getName();
      batch.remove(userName);
      deviceExt.syncUser(userName, syncUser);
    }

  }


  public FoxResponse updateUsersFromServer(FoxRequest req)
    throws Exception
  {
    log.trace("update request");
    FoxTuple[] tuples = req.list("u");
    UserStatus[] users = new UserStatus[tuples.length];
    for(int i=0; i<tuples.length; i++)
    {
      FoxMessage status = (FoxMessage)tuples[i];
      String userName = status.getString("n");
      String prototypeName = status.getString("p");
      String version = status.getString("v");
      users[i] = new UserStatus(userName, prototypeName, version);
    }
    BUserService userService =
      (BUserService)Sys.getService(BUserService.TYPE);
    BNiagaraUserDeviceExt deviceExt = getUserDeviceExt();

    if (deviceExt.getStatus().isDisabled())
    {
      FoxResponse resp = new FoxResponse(req);
      resp.add("status", "error");
      resp.add("msg", "User synchronization is disabled.");
      return resp;
    }
    if (!deviceExt.getSyncOutEnabled())
    {
      FoxResponse resp = new FoxResponse(req);
      resp.add("status", "error");
      resp.add("msg", "syncIn is disabled.");
      return resp;
    }

    // Names the user service does not know are skipped, so the batch may hold fewer users than
    // were asked for.
    BComponent batch = new BComponent();

    for(int i=0; i<users.length; i++)
    {
      BUser user = (BUser)userService.get(users[i].getUserName());
      if ( user != null)
        batch.add(user.getName(), user.newCopy());
    }

    FoxResponse resp = new FoxResponse(req);
    resp.add("status", "ok");
    resp.add("bog", ValueDocEncoder.marshal(batch));

    return resp;
  }

}
