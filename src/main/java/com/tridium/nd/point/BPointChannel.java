/*
 * Carries point subscriptions, value updates, action queries and invocations, and property writes
 * between a client station and a server station over one Fox channel. Each client-side public
 * method builds a request with makeRequest and usually sends it with sendSync. On the receiving
 * side, process maps the command string to a private handler that resolves the target by ord,
 * checks the session's permissions and returns a FoxResponse. Subscriptions are keyed by message
 * id ("mid"): the client sends one "pt" message per proxy extension, the server builds a
 * ServerEntry for each, and later "change" pushes are matched back to subscribed extensions by
 * that id and decoded by refreshValue. The station, network and point device ext are all reached
 * by casting the connection's parent to BNiagaraStation.
 */
package com.tridium.nd.point;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.message.FoxTuple;
import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.session.InvalidCommandException;
import com.tridium.fox.sys.BFoxChannel;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nv.BNiagaraVirtualComponent;
import com.tridium.nv.point.BSubscriptionState;
import com.tridium.nv.point.BVirtualAction;
import com.tridium.nv.point.INiagaraProxyExt;
import com.tridium.nv.point.IProxyActionParent;

import java.util.ArrayList;

import javax.baja.control.util.BOverride;
import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.util.IntHashMap;
import javax.baja.security.BPermissions;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.ActionInvokeException;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/////////////////////////////////////////////////////////////////////
/////////////////////////////////////////////////////////////////////

/**
  * <code>BPointChannel</code> wraps the "point"
  * channel used for exchanging point data between
  * client and server stations.  See BNiagaraPointDeviceExt
  * for more information.
  *
  */
public class BPointChannel
  extends BFoxChannel
{
  /**
   * Registers under the channel name "point"; ClientWorker looks the channel up in the
   * connection's channel list by this same name and type.
   */
  public BPointChannel() {super("point");}

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BPointChannel.class);
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Channel API
////////////////////////////////////////////////////////////////

  public final BNiagaraPointDeviceExt getPoints()  
  {
    // Any failure while walking from connection to station to point device ext yields null instead
    // of an exception, so callers must be prepared for null.
    try
    {
      return ((BNiagaraStation)getConnection().getParent()).getPoints();
    }
    catch(Exception e) {return null;}
  }

  /**
   * Same lookup path as getPoints, but failures propagate; the server worker is a field of the
   * point device ext.
   */
  public final ServerWorker getServerWorker() 
  {
    return ((BNiagaraStation)getConnection().getParent()).getPoints().serverWorker;
  }

  private final BNiagaraNetwork getNiagaraNetwork() 
  {
    return((BNiagaraStation)getConnection().getParent()).getNiagaraNetwork();
  }

  /**
   * Unknown commands raise InvalidCommandException; "change" is the only command here that a
   * client-side peer receives, pushed by the server through sendChange.
   */
  public FoxResponse process(FoxRequest req) throws Exception
  {
    String cmd = req.command;
    if (cmd == "sub")          return subscribe(req);
    if (cmd == "unsub")        return unsubscribe(req);       
    if (cmd == "change")       return change(req);
    if (cmd == "getActionDefault")  return getActionDefault(req);
    if (cmd == "invoke")            return invoke(req);
    if (cmd == "getActions")        return getActions(req);
    if (cmd == "write")             return write(req);
    throw new InvalidCommandException(cmd);
  }
  
////////////////////////////////////////////////////////////////
// Subscriptions
////////////////////////////////////////////////////////////////

///////////////////////////////////////////////////////////////////////////
// CLIENT SIDE : subscribe(ArrayList)
///////////////////////////////////////////////////////////////////////////

  public synchronized void subscribe(ArrayList exts) throws Exception
  {
    // Everything from building the batch to reading replies is guarded, so a failure anywhere puts
    // the whole batch back through unsubscribe before rethrowing.
    try
    {    
      // if we have any points, load up request
      BNiagaraTuningPolicy defaultPolicy = (BNiagaraTuningPolicy)getNiagaraNetwork().getTuningPolicies().getDefaultPolicy();
      FoxRequest req = makeRequest("sub");
      for(int i=0; i<exts.size(); ++i)
      {
        INiagaraProxyExt ext = (INiagaraProxyExt)exts.get(i);
        
        BNiagaraTuningPolicy tp;
        // Only BNiagaraProxyExt carries its own tuning policy; any other INiagaraProxyExt uses the
        // network's default policy.
        if(ext instanceof BNiagaraProxyExt)
          tp = ((BNiagaraProxyExt)ext).getNiagaraTuningPolicy(); 
        else
          tp = defaultPolicy;
          
        FoxMessage msg = new FoxMessage("pt");
        msg.add("mid", ext.getMessageId());
        msg.add("pid", ext.getPointId());
        msg.add("t",   ext.getPointType());
        // Update times travel as int milliseconds; a 5 second minimum update time is sent as 5000.
        msg.add("minSend", (int)tp.getMinUpdateTime().getMillis());
        msg.add("maxSend", (int)tp.getMaxUpdateTime().getMillis());
        // The flag is added only when true; subscribed() then reads an optional "actions" field
        // from the reply.
        if (ext.isActionFetchRequired()) 
          msg.add("fetchActions", true);
        req.add(msg);
      }

      // send and process response      
      FoxResponse resp = sendSync(req);
      
      // read response for subscribed
      if (isTraceOn()) { trace("c:sub"); resp.dump(); }
      // Replies are paired with extensions by position, so the i-th "pt" reply belongs to the i-th
      // extension in exts; subscribed() confirms this through the message id.
      FoxTuple[] respExts = resp.list("pt");
      for(int i=0; i<respExts.length; ++i)
      {
        INiagaraProxyExt ext = (INiagaraProxyExt)exts.get(i);
        FoxMessage respExt = (FoxMessage)respExts[i];        
        // A failure for one point is logged and does not stop the others or trigger the batch-wide
        // unsubscribe below.
        try
        {
          subscribed(ext, respExt);
        }
        catch(Throwable e) { log.error("subscribe", e); }
      }
    }

    // on failure, unsubscribe so that all the points
    // get back in the unsubscribed state
    catch(Exception e)                                       
    {
      // Best effort only: an error from the cleanup unsubscribe is swallowed so the original
      // exception is what the caller sees.
      try{unsubscribe(exts);}catch(Exception ex){}
      throw e;
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // CLIENT SIDE : subscribed(INiagaraProxyExt,FoxMessage)
  ///////////////////////////////////////////////////////////////////////////

  private final void subscribed(INiagaraProxyExt ext, FoxMessage resp)
    throws Exception
  {
    // Rejects a reply whose mid differs from the extension's, which would mean the positional
    // pairing in subscribe(ArrayList) is off.
    if (ext.getMessageId() != resp.getInt("mid"))
      throw new IllegalStateException("messageId mismatch");
    // The initial value, or subscription error, is applied before any action list is updated.
    refreshValue(ext, resp);
    FoxMessage actions = (FoxMessage)resp.getOptional("actions");
    if (actions != null)
      ext.updateActions(ServerEntry.messageToActions(actions, log));
  }

  ///////////////////////////////////////////////////////////////////////////
  // SERVER SIDE : subscribe(FoxRequest)
  ///////////////////////////////////////////////////////////////////////////

  private final FoxResponse subscribe(FoxRequest req)
    throws Exception
  {
    // iterate thru sub messages
    FoxTuple[] src = req.list("pt");
    if (isTraceOn()) { trace("s:sub"); req.dump(); }
    FoxResponse resp = new FoxResponse(req);
    for(int i=0; i<src.length; ++i)
    {
      FoxMessage in = (FoxMessage)src[i];
      // Each "pt" message becomes one ServerEntry whose init result is appended in request order,
      // which keeps the client's positional pairing valid.
      ServerEntry entry = new ServerEntry(in);
      resp.add(entry.init(this));
    }
    return resp;
  }

////////////////////////////////////////////////////////////////
// Unsubscribe
////////////////////////////////////////////////////////////////

  ///////////////////////////////////////////////////////////////////////////
  // CLIENT SIDE : unsubscribe(ArrayList<INiagaraProxyExt|Integer>)
  ///////////////////////////////////////////////////////////////////////////

  public synchronized void unsubscribe(ArrayList extsOrIds)
    throws Exception
  {
    // if we have any points, load up request
    FoxRequest req = makeRequest("unsub");
    // Entries may be proxy extensions or Integer message ids; an entry of any other type throws
    // ClassCastException from the cast.
    for(int i=0; i<extsOrIds.size(); ++i)
    {
      FoxMessage msg = new FoxMessage("pt");
      Object extOrId = extsOrIds.get(i);
      if (extOrId instanceof INiagaraProxyExt)
        msg.add("mid", ((INiagaraProxyExt)extOrId).getMessageId());
      else
        msg.add("mid", ((Integer)extOrId).intValue());
      req.add(msg);
    }

    // send request
    if (isTraceOn()) { trace("c:unsub"); req.dump(); }
    // The response carries nothing needed here; only a thrown exception signals failure.
    sendSync(req);
  }

  ///////////////////////////////////////////////////////////////////////////
  // SERVER SIDE : unsubscribe(FoxRequest)
  ///////////////////////////////////////////////////////////////////////////

  private final FoxResponse unsubscribe(FoxRequest req)
    throws Exception
  {
    // iterate thru unsub messages
    FoxTuple[] src = req.list("pt");
    // Each message is handled independently because unsubscribePoint logs its own errors instead
    // of throwing.
    for(int i=0; i<src.length; ++i)
    {
      FoxMessage in = (FoxMessage)src[i];
      unsubscribePoint(in);
    }
    return new FoxResponse(req);
  }

  private final void unsubscribePoint(FoxMessage in)
  {
    try
    {
      int messageId = in.getInt("mid");
      if (isTraceOn()) trace("s:unsub " + messageId);
      // The server worker tracks subscriptions by message id, so the mid alone identifies the
      // entry to drop.
      getServerWorker().unsub(messageId);      
    }
    catch (Exception e) 
    {
      log.error("unsubscribePoint", e);
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // SERVER SIDE : sendChange(FoxRequest)
  ///////////////////////////////////////////////////////////////////////////

  public void sendChange(FoxRequest req) throws Exception
  {
    // Sent asynchronously, so the server does not wait for the client's change handler, which
    // returns no response.
    sendAsync(req);
  }

////////////////////////////////////////////////////////////////
// Point Updates
////////////////////////////////////////////////////////////////

  ///////////////////////////////////////////////////////////////////////////
  // CLIENT SIDE : change(FoxRequest)
  ///////////////////////////////////////////////////////////////////////////

  public FoxResponse change(FoxRequest req) throws Exception
  {
    /*
      1) turn into an intHashMap based on message id
      2) iterate thru all local INiagaraProxyExt's
      3) for all subscribed, use message id to
         look for point update message
    */
    // step 1: turn into IntMap
    FoxTuple[] pts = req.list("pt");
    // Keyed by message id; if the same mid appears twice, the later message replaces the earlier
    // one.
    IntHashMap map = new IntHashMap();
    for(int i=0; i<pts.length; ++i)
    {
      FoxMessage pt = (FoxMessage)pts[i];
      map.put(pt.getInt("mid"), pt);
    }

      // step 2: iterate thru extensions
      INiagaraProxyExt[] proxyExts = getPoints().getProxyExtensions();
      // Only extensions in the subscribed state take updates; messages for pending, unsubscribed
      // or unknown ids are ignored.
      for(int i=0; i<proxyExts.length; ++i)
      {
        // step 3: check update message
        if (proxyExts[i].getSubscriptionState() == BSubscriptionState.subscribed)
        {
          FoxMessage msg = (FoxMessage)map.get(proxyExts[i].getMessageId());
          if (msg != null)
          {
            // A decoding failure for one point is logged so the remaining points in the batch
            // still update.
            try {refreshValue(proxyExts[i], msg); } catch(Throwable tx) { log.error("refreshValue", tx); } 
          }
        }
      }

    // Null response, matching the one-way sendAsync used by sendChange.
    return null;
  }
  
  
  void refreshValue(INiagaraProxyExt ext, FoxMessage msg)    
    throws Exception
  {
    // if this point has a subscription error, set it and return
    String error = msg.getString("err", null);
    // Called on every update, so a null "err" clears any earlier error before the value is
    // decoded.
    ext.setSubscriptionError(error);
    if (error != null) return;
        
    // decode point value based on point type
    String type = ext.getPointType();
    BValue value;
    // Point type codes select the decoding: "b" boolean, "n" float numeric, "e" enum ordinal
    // wrapped in a BDynamicEnum, "v" a value document, anything else a string.
    if (type == "b")
      value = new BStatusBoolean(msg.getBoolean("v"));
    else if (type == "n")
      value = new BStatusNumeric(msg.getFloat("v"));
    else if (type == "e")
      value =  new BStatusEnum(BDynamicEnum.make(msg.getInt("v")));
    else if (type == "v")
      value = ValueDocDecoder.unmarshal(msg.getString("v"));
    else
      value = new BStatusString(msg.getString("v"));

    // try to read status from message, otherwise its ok
    if (value instanceof BStatusValue)
    {
      // Status defaults to the encoded string "0" when "s" is absent; a "v" value that is not a
      // BStatusValue gets no status applied.
      BStatus status = (BStatus)BStatus.DEFAULT.decodeFromString(msg.getString("s", "0"));
      ((BStatusValue)value).setStatus(status);
    }

    // Reaching this call means the update decoded without error; earlier exceptions skip it.
    ext.readValueOk(value);  
  }

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  ///////////////////////////////////////////////////////////////////////////
  // CLIENT SIDE : getActionDefault(IProxyActionParent,BVirtualAction)
  ///////////////////////////////////////////////////////////////////////////

  public BValue getActionDefault(IProxyActionParent ext, BVirtualAction action)
    throws Exception
  {
    // make request
    FoxRequest req = makeRequest("getActionDefault");
    // The point is addressed by its id and the action by its proxy action name, matching what the
    // server handler reads.
    req.add("pid", ext.getPointId());
    req.add("name", action.getProxyActionName());

    // send request
    if(isTraceOn()) { trace("c:getActionDefault"); req.dump(); }
    FoxResponse resp = sendSync(req);

    // decode default
    BValue def = null;
    // No "default" field means the action has no parameter default, and null is returned.
    String defStr = resp.getString("default", null);
    if (defStr != null)
    {
      def = ValueDocDecoder.unmarshal(defStr);
      // The maximum override duration travels as a separate field and is written onto the decoded
      // BOverride afterwards.
      if (def != null && def instanceof BOverride)
      {
        // decode maxOverrideDuration
        String maxDurStr = resp.getString("maxOverrideDuration", null);
        if (maxDurStr != null)
        {
          BOverride override = (BOverride)def;
          override.setMaxOverrideDuration((BRelTime)BRelTime.DEFAULT.decodeFromString(maxDurStr));
        }
      }
    }
    return def;
  }

  ///////////////////////////////////////////////////////////////////////////
  // SERVER SIDE : getActionDefault(FoxRequest)
  ///////////////////////////////////////////////////////////////////////////

  private final FoxResponse getActionDefault(FoxRequest req)
    throws Exception
  {
    // decode request 
    String pointId = req.getString("pid");
    String name = req.getString("name");

    // resolve component
    OrdTarget t = BOrd.make(pointId).resolve(Sys.getStation());
    // A resolved ord without a component is rejected as unresolved.
    BComponent target = t.getComponent();
    if (target == null) throw new UnresolvedException(pointId);    

    // check permissions
    if (!getPermissionsFor(target).hasOperatorRead()) throw new Exception("Invalid permissions to read Action default");

    // find action
    Action action = target.getAction(name);
    // Operator read permission has already been checked at this point, before the action is looked
    // up.
    if (action == null) throw new UnresolvedException("No action " + name);

    // get action default value
    BValue def = target.getActionParameterDefault(action);

    // pack up value
    FoxResponse resp = new FoxResponse(req);
    // A null default is signalled by leaving out the "default" field entirely.
    if (def != null)
    {
      resp.add("default", ValueDocEncoder.marshal(def));

      if (def instanceof BOverride)
      {
        BOverride override = (BOverride)def;
        // The duration is sent only when it differs from BRelTime.DEFAULT; otherwise the client
        // keeps the value as decoded.
        if (!override.getMaxOverrideDuration().equals(BRelTime.DEFAULT))
          resp.add("maxOverrideDuration",
                   override.getMaxOverrideDuration().encodeToString());
      }
    }

    if (isTraceOn()) { trace("s:getActionDefault"); resp.dump(); }
    return resp;
  }

  ///////////////////////////////////////////////////////////////////////////
  // CLIENT SIDE : invoke(IProxyActionParent,BVirtualAction,BValue)
  ///////////////////////////////////////////////////////////////////////////

  public BValue invoke(IProxyActionParent ext,
                       BVirtualAction action, 
                       BValue arg)
    throws Exception
  {
    // Delegates with the extension's point id as the ord and the proxy action name as the action
    // name.
    return invoke(ext.getPointId(), action.getProxyActionName(), arg);
  }

  ///////////////////////////////////////////////////////////////////////////
  // CLIENT SIDE : invoke(String,String,BValue)
  ///////////////////////////////////////////////////////////////////////////

  public BValue invoke(String ord, String actionName, BValue arg)
    throws Exception
  {
    // make request
    FoxRequest req = makeRequest("invoke");
    req.add("pid", ord);
    req.add("name", actionName);
    // A null argument is omitted, and the server then invokes the action with a null argument.
    if (arg != null)
      req.add("arg", ValueDocEncoder.marshal(arg));

    // send request
    if(isTraceOn()) { trace("c:invoke"); req.dump(); }
    FoxResponse resp = sendSync(req);

    // decode return value
    BValue result = null;
    // Absence of a "return" field means the action returned null.
    String resultStr = resp.getString("return", null);
    if (resultStr != null)
      result = ValueDocDecoder.unmarshal(resultStr);
    return result;
  }

  ///////////////////////////////////////////////////////////////////////////
  // SERVER SIDE : invoke(FoxRequest)
  ///////////////////////////////////////////////////////////////////////////

  private final FoxResponse invoke(FoxRequest req)
    throws Exception
  {
    // decode request 
    String pointId = req.getString("pid");
    String name = req.getString("name");
    // Optional; null when the client sent no argument.
    String argStr = req.getString("arg", null);

    // resolve component
    OrdTarget t = BOrd.make(pointId).resolve(Sys.getStation());
    BComponent target = t.getComponent();
    if (target == null) throw new UnresolvedException(pointId);

    // find action
    Action action = target.getAction(name);
    if (action == null) throw new UnresolvedException("No action " + name);

    // check permissions
    BPermissions permissions = getPermissionsFor(target);
    // Actions flagged OPERATOR need operator invoke permission; every other action needs admin
    // invoke permission.
    boolean canInvoke = (target.getFlags(action) & Flags.OPERATOR) != 0 ?
      permissions.hasOperatorInvoke() : permissions.hasAdminInvoke();
    if (!canInvoke) throw new Exception("Invalid permissions to invoke Action");

    // decode argument
    BValue arg = null;
    if (argStr != null)
      arg = ValueDocDecoder.unmarshal(argStr);

    // do invocation
    BValue result = null;
    try
    {
      // Runs under the session's context, so the invocation is attributed to the remote user.
      result = target.invoke(action, arg, getSessionContext());
    }
    catch (ActionInvokeException e)   
    {
      // The ActionInvokeException wrapper is dropped and its cause rethrown, so the error reported
      // is the one the action itself raised.
      throw (Exception)e.getCause();
    }

    // pack up return value
    FoxResponse resp = new FoxResponse(req);
    // A null result produces no "return" field, which the client decodes back to null.
    if (result != null)
      resp.add("return", ValueDocEncoder.marshal(result));

    if (isTraceOn()) { trace("s:invoke"); resp.dump(); }
    return resp;
  }

  ///////////////////////////////////////////////////////////////////////////
  // CLIENT SIDE : getActions(IProxyActionParent)
  ///////////////////////////////////////////////////////////////////////////

  public BVirtualAction[] getActions(IProxyActionParent proxyActionParent)
    throws Exception
  {
    // make request
    FoxRequest req = makeRequest("getActions");
    req.add("pid", proxyActionParent.getPointId());
    // Always asks for the virtual form of the action list.
    req.add("virtual", true);

    // send request
    if(isTraceOn()) { trace("c:getActions"); req.dump(); }
    FoxResponse resp = sendSync(req);
                                                       
    // decode action list
    FoxMessage fm = (FoxMessage)resp.get("actions");        
    // "actions" is read as a required field here, unlike the optional read in subscribed().
    return ServerEntry.messageToActions(fm, log);
  }

  ///////////////////////////////////////////////////////////////////////////
  // SERVER SIDE : getActions(FoxRequest)
  ///////////////////////////////////////////////////////////////////////////

  public FoxResponse getActions(FoxRequest req) throws Exception
  {
    FoxResponse resp = new FoxResponse(req);
    BOrd ord  = BOrd.make(req.getString("pid"));
    // The ord is resolved against the local station and cast to BComponent.
    BComponent comp = (BComponent)ord.get(Sys.getStation());
    BPermissions permissions = getPermissionsFor(comp);
  
    // Operator read permission is required just to list actions.
    if(!permissions.hasOperatorRead()) throw new Exception("Invalid permissions to read Actions");
    // let virtual components refresh their actions first
    if (comp instanceof BNiagaraVirtualComponent)
   ((BNiagaraVirtualComponent)comp).niagaraVirtualCompCheckActions();
    // Passed through to ServerEntry.actionsToMessage along with the session's permissions.
    boolean virtual = req.getBoolean("virtual"); 
    resp.add(ServerEntry.actionsToMessage(comp, permissions, log, virtual));      
    return resp;
  }
  
////////////////////////////////////////////////////////////////
// Generic Actions
////////////////////////////////////////////////////////////////

  ///////////////////////////////////////////////////////////////////////////
  // CLIENT SIDE : write(BOrd,String,BValue)
  ///////////////////////////////////////////////////////////////////////////

  public void write(BOrd ord, String name, BValue val) throws Exception
  {
    FoxRequest req = makeRequest("write");
    // The ord is sent in string form and rebuilt with BOrd.make on the server.
    req.add("pid", ord.toString());
    req.add("name", name);
    // The value is marshalled as a value document and unmarshalled before being set.
    req.add("val", ValueDocEncoder.marshal(val));
    if (isTraceOn()) { trace("c:write"); req.dump(); }
    // The response is ignored; failures on the server arrive as an exception.
    sendSync(req);
  }

  ///////////////////////////////////////////////////////////////////////////
  // SERVER SIDE : write(FoxRequest)
  ///////////////////////////////////////////////////////////////////////////
  private final FoxResponse write(FoxRequest req) throws Exception
  {
    // request
    FoxResponse resp = new FoxResponse(req);
    BOrd ord  = BOrd.make(req.getString("pid"));
    // This handler resolves the ord with the channel as its base, while the other handlers resolve
    // against Sys.getStation().
    BComponent comp = (BComponent)ord.get(this);
    String name = req.getString("name");
    // A missing property name, or one the component does not have, is reported as unresolved
    // before any permission check.
    if (name == null) throw new UnresolvedException("No Property name decoded");
    Property p =  comp.getProperty(name);
    if (p == null) throw new UnresolvedException("Invalid Property name");
    BPermissions permissions = getPermissionsFor(comp);
    // Same rule as invoke: OPERATOR-flagged properties need operator write permission, all others
    // need admin write permission.
    boolean canWrite = (comp.getFlags(p) & Flags.OPERATOR) != 0 ?
      permissions.hasOperatorWrite() : permissions.hasAdminWrite();
    if (!canWrite) throw new Exception("Invalid permissions to write Property");
    BValue val = ValueDocDecoder.unmarshal(req.getString("val"));
    // Set under the session context, so the change is attributed to the remote user.
    comp.set(p, val, getSessionContext());
    return resp;
  }  
}
