/*
 * Tracks one point subscription on the server side and turns the point's current value into reply
 * messages. The constructor reads the message id, ord, type code and send intervals from a
 * request. init then resolves the ord against the station, checks read permission, builds the
 * first reply through update and, only if that reply has no "err", registers the entry with the
 * channel's server worker. After that the worker calls sendUpdate to decide when to resend and
 * update to rebuild the message. The static actionsToMessage and messageToActions encode a
 * component's actions as "action" tuples and rebuild virtual actions from those tuples.
 */
package com.tridium.nd.point;

import com.tridium.fox.message.FoxBoolean;
import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.message.FoxString;
import com.tridium.fox.message.FoxTuple;
import com.tridium.fox.sys.spy.FoxLog;
import com.tridium.nv.point.BVirtualAction;

import javax.baja.io.ValueDocEncoder;
import javax.baja.naming.BOrd;
import javax.baja.naming.NullOrdException;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.UnresolvedException;
import javax.baja.security.BPermissions;
import javax.baja.status.BIStatus;
import javax.baja.status.BIStatusValue;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIBoolean;
import javax.baja.sys.BIEnum;
import javax.baja.sys.BINumeric;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.BNameMap;

/**
 * ServerEntry is the server side record of a subscribed point.
 */
public class ServerEntry
  implements Comparable
{

  public final int messageId;
  public final String type;
  public final String pointId;
  /**
   * Both intervals are added to lastSent and compared with Clock.ticks() values in sendUpdate, so
   * they share the units of Clock.ticks().
   */
  public int minSendTime;
  public int maxSendTime;
  /**
   * init sets subTime and lastSent to the same tick, and lastSentToString reports "onSub" while
   * the two still match.
   */
  public long subTime;
  public long lastSent;
  public BComponent component;
  /**
   * Property path from component down to the subscribed value; null means the component itself is
   * the target.
   */
  public Property[] path;
  public BPermissions permissions;
  /**
   * Set by the worker's property events and cleared once the worker has sent an update.
   */
  public boolean changed;
  /**
   * Taken from "fetchActions" and cleared after the first update that includes the actions, so
   * actions go out at most once per request.
   */
  public boolean sendActions;

////////////////////////////////////////////////////////////////
// Init
////////////////////////////////////////////////////////////////  

  public FoxMessage init(BPointChannel p)
  {
    FoxMessage msg = new FoxMessage("pt");
    msg.add("mid", messageId);
    try
    {
      try
      {
        // Ord failures are reported as an "err" reply and the entry is never subscribed.
        OrdTarget target = BOrd.make(pointId).resolve(Sys.getStation());
        component = target.getComponent();
        path = target.getPropertyPathInComponent();
      }
      catch(NullOrdException e) { msg.add("err", "Null ord: " + pointId); return msg; }
      catch(UnresolvedException e) { msg.add("err", "Unresolved ord: " + pointId); return msg; }

      // validate permissions
      permissions = p.getPermissionsFor(component);
      // Reading the point requires at least operator read on the resolved component.
      if (!permissions.hasOperatorRead()) { msg.add("err", "Invalid permissions"); return msg; }
    }
    catch(Throwable e) { p.log.error("Cannot init: " + pointId, e); msg.add("err", e.toString()); return msg; }
  
    // update builds a fresh message and adds "mid" again, so the one built above only carries
    // early errors.
    msg = update(p.log);
    lastSent = subTime = Clock.ticks();
  
    // if we had an error on first update, don't add to worker
    boolean noErr = false;
    // A failed first update, such as an unresolved path or a type mismatch, keeps the entry out of
    // the worker.
    if (msg.getString("err", null) == null) noErr = true;
  
    // subscribe to changes
    if (noErr) p.getServerWorker().sub(this);

    return msg;
  }

////////////////////////////////////////////////////////////////
// Update
////////////////////////////////////////////////////////////////  

  public boolean sendUpdate(long now)
  {
    // first check if is time for a forced update
    long maxTicks = this.lastSent + this.maxSendTime;
    // The forced and unmounted checks come before the changed check, so an idle point still
    // resends: with lastSent 1000 and maxSendTime 5000, now 6001 forces a send.
    if (now > maxTicks) return true;
  
    // if component was removed, force update
    if (!this.component.isMounted()) return true;
  
    // if no change, skip it
    if (!this.changed) return false;
  
    // if changed and passed min time, send it
    long minTicks = this.lastSent + this.minSendTime;
    // A change is held back until minSendTime has passed: with lastSent 1000 and minSendTime 500,
    // now 1400 gives minTicks 1500, so nothing is sent yet.
    if (minTicks > now) return false;
    return true;
  }
  
  public FoxMessage update(FoxLog log)
  {
    FoxMessage msg = new FoxMessage("pt");
    msg.add("mid", messageId);

    try
    {
      // make sure still mounted
      if (!component.isMounted()) { msg.add("err", "Component removed"); return msg; }

      // validate target
      BValue target = component;
      // The path is walked again on each update, so a slot removed after init yields "Unresolved
      // path" instead of a stale value.
      if (path != null)
      {
        for(int i = 0; i < path.length; ++i)
        {
          BValue child = ((BComplex)target).get(path[i]);
          if (child == null) { msg.add("err", "Unresolved path"); return msg; }
          target = child;
        }
      }

      // marshal target
      targetToMessage(type, target, msg);
      
      // if any actions to send
      if (sendActions)
      {
        // Actions ride along in the same reply, and the flag is cleared so later updates omit
        // them.
        msg.add(actionsToMessage(component, permissions, log, false));
        sendActions = false;
      }
    }
    catch(Exception e)
    {
      log.error("update", e);
      msg.add("err", e.toString());
    }
    
    return msg;
  }

  static public FoxMessage targetToMessage(String type, BObject target, FoxMessage msg)
  {
    try
    {
      try
      {
        // The first character of the type code picks the encoding: boolean, numeric, enum ordinal,
        // value document, or a string taken from the status value or toString. An empty code
        // throws here and is reported as a type mismatch.
        switch(type.charAt(0))
        {
          case 'b': msg.add("v", ((BIBoolean)target).getBoolean()); break;
          case 'n': msg.add("v", ((BINumeric)target).getNumeric()); break;
          case 'e': msg.add("v", ((BIEnum)target).getEnum().getOrdinal()); break;
          case 'v':
             if (target instanceof BComponent)  
                 System.out.println( "Error: target to message is a component: " + target.getType());
             msg.add("v", ValueDocEncoder.marshal((BValue)target)); break;
          default:
            String str;
            if (target instanceof BIStatusValue) str = ((BIStatusValue)target).getStatusValue().getValueValue().toString(null);
            else str = target.toString(null);
            msg.add("v", str);
        }
      } 
      catch(Exception e)
      {
        // A failed cast returns without adding "s", so a mismatch reply carries no status.
        msg.add("err", "Type mismatch " + type + " != " + target.getType());
        return msg;
      }

      // status
      BStatus status = BStatus.ok;
      if (target instanceof BIStatus) status = ((BIStatus)target).getStatus();
      msg.add("s", status.encodeToString());
    } 
    catch(Exception e)
    {
      msg.add("err", "Internal error " + e);
    }
    
    return msg;
  }

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////  

  static public BVirtualAction[] messageToActions(FoxMessage msg, FoxLog log)
  {
    try
    {
      // Builds one virtual action per "action" tuple. Missing optional fields fall back to an
      // empty display, null types, flags 0 and BFacets.NULL.
      FoxTuple[] list = msg.list("action");
      BVirtualAction[] actions = new BVirtualAction[list.length];

      for(int i=0; i<actions.length; ++i)
      {
        FoxMessage action = (FoxMessage)list[i];
        String name = action.getString("name");
        String display = "";
        FoxTuple displayTuple = action.getOptional("display");
        if (displayTuple != null)
            display = ((FoxString)displayTuple).value;
        String paramType = action.getString("param", null);
        String returnType = action.getString("return", null);
        String flags = action.getString("flags", null);
        String facets = action.getString("facets", null);

        Type param = null;
        if (paramType != null) param = Sys.getType(paramType);

        Type ret = null;
        if (returnType != null) ret = Sys.getType(returnType);

        int f = 0;
        if (flags != null) f = Flags.decodeFromString(flags);

        BFacets slotFacets = BFacets.NULL;
        if (facets != null) slotFacets = BFacets.make(facets);

//  custom extension to set virtual frozen
        FoxTuple froz = action.getOptional("frozen");
        // The optional "frozen" boolean is carried as an extra slot facet on the rebuilt action.
        if (froz != null)
        {
          String LFROZ = "nVirtualFroz";
          boolean isFrozen = ((FoxBoolean)froz).value;
          slotFacets = BFacets.make(slotFacets, LFROZ, BBoolean.make(isFrozen));
        }
        
        actions[i] = new BVirtualAction(name, display, ret, param, f, slotFacets);
      }

      return actions;
    }
    catch(Exception e)
    {
      log.error("messageToActions", e);
      // Any bad tuple discards the whole list, and the caller receives an empty array.
      return new BVirtualAction[0];
    }
  }

  static public FoxMessage actionsToMessage(BComponent comp, BPermissions perm, FoxLog log, boolean virtual)
  {
    FoxMessage msg = new FoxMessage("actions");
    try
    {
      Action[] actions = comp.getActionsArray();
      for(int i=0; i<actions.length; ++i)
      {
        // skip hidden actions
        Action a = actions[i];
        // Hidden actions are skipped. Operator actions need operator invoke, and every other
        // action needs admin invoke.
        if (Flags.isHidden(comp, a)) continue;

        // permissions
        boolean ok = false;
        if (Flags.isOperator(comp, a)) ok = perm.hasOperatorInvoke();
        else                           ok = perm.hasAdminInvoke();
        if (!ok) continue;

        Type param = a.getParameterType();
        Type ret = a.getReturnType();
        int flags = comp.getFlags(a);
        BFacets slotFacets = comp.getSlotFacets(a);

        FoxMessage action = new FoxMessage("action");
        action.add("name", a.getName());
        action.add("flags", Flags.encodeToString(flags));
        if (param != null) action.add("param", param.toString());
        if (ret != null) action.add("return", ret.toString());
        if (!slotFacets.isNull()) action.add("facets", slotFacets.encodeToString());

        // if call was made from a virtual gateway
        if (virtual)
        {
          String LFROZ = "nVirtualFroz";
          boolean isFrozen = a.isFrozen();
          action.add("frozen", slotFacets.getb(LFROZ, isFrozen));
          Property nameMapProperty = comp.getProperty("displayNames");
          if (nameMapProperty != null && (nameMapProperty.getType().is(BNameMap.TYPE)))
          {
            BNameMap nameMap = (BNameMap)comp.get(nameMapProperty);
            BFormat display = nameMap.get(a.getName());
            if (display != null)
              action.add("display", display.encodeToString());
          }
        }
        else
        {
          String display = comp.getDisplayName(a, null);
          action.add("display", display);
        }
        msg.add(action);
      }

      return msg;
    }
    catch(Exception e) { log.error("actionsToMessage", e); }
    return msg;
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public ServerEntry(FoxMessage msg)
    throws Exception
  {
    // The type code is interned; targetToMessage only reads its first character.
    this.messageId   = msg.getInt("mid");
    this.pointId     = msg.getString("pid");
    this.type        = msg.getString("t").intern();
    this.minSendTime = msg.getInt("minSend");
    this.maxSendTime = msg.getInt("maxSend");
    this.sendActions = msg.getBoolean("fetchActions", false);
  }

////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////  

  public String toString()
  {
    return "[" + messageId + "] " + pointId;
  }

  public String pathToString()
  {
    // Property names are joined with '/', and a null path gives an empty string.
    if (path == null) return "";
    StringBuffer s = new StringBuffer();
    for(int i = 0; i < path.length; ++i)
    {
      if (i > 0) s.append('/');
      s.append(path[i].getName());
    }
    return s.toString();
  }

  public String lastSentToString()
  {
    if (lastSent == subTime) return "onSub";
    else return BRelTime.toString(Clock.ticks() - lastSent);
  }

  public String subscribeDurationToString()
  {
    return BRelTime.toString(Clock.ticks() - subTime);
  }

  /**
   * Orders entries by messageId using comparisons instead of subtraction, so large ids cannot
   * overflow the result.
   */
  public int compareTo(Object o)
  {
    int x = ((ServerEntry)o).messageId;
    if (x == this.messageId) return 0;
    if (this.messageId < x) return -1;
    return 1;
  }

}
