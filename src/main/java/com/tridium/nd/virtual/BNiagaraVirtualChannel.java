package com.tridium.nd.virtual;

import com.tridium.fox.message.FoxBoolean;
import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.message.FoxString;
import com.tridium.fox.message.FoxTuple;
import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.session.InvalidCommandException;
import com.tridium.fox.sys.BFoxChannel;
import com.tridium.nv.BNiagaraVirtualComponent;
import com.tridium.nv.BNiagaraVirtualGateway;
import com.tridium.nv.BSlotInfo;
import com.tridium.nv.NiagaraVirtualUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.naming.BatchResolve;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.Array;
import javax.baja.security.BPermissions;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BAction;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.BTopic;
import javax.baja.sys.BValue;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.BNameMap;
import javax.baja.util.BWsAnnotation;
import javax.baja.virtual.BVirtualComponent;
import javax.baja.virtual.BVirtualGateway;
import javax.baja.virtual.VirtualPath;

/**
 * BNiagaraVirtualChannel represents a fox channel for supporting fox queries
 * for proxying Niagara Framework remote devices into local Niagara Driver.
 *
 */
public final class BNiagaraVirtualChannel extends BFoxChannel
{
  /**
   * Server-side dispatch. Only the full and the partial discovery commands are served on this
   * channel; any other command raises InvalidCommandException.
   */
  @Override
  public FoxResponse process(FoxRequest request) throws Throwable {
    String command = request.command;
    if (command == DISCOVER) return discover(request);
    if (command == DISCOVER_PARTIAL) return discoverPartial(request);
    throw new InvalidCommandException(command);
  }

  /**
   * Client side of full discovery. The ord goes out as text, and each "cp" tuple of the reply
   * becomes one BSlotInfo, in reply order. An empty reply yields an empty array.
   */
  public synchronized BSlotInfo[] discover(BOrd ord) throws Exception
  {
    // build and send request
    FoxRequest req = makeRequest(DISCOVER);
    req.add(DISCOVER_ORD, ord.toString());
    if (isTraceOn()) { trace("c:" + DISCOVER); req.dump(); }
    FoxResponse resp = sendSync(req);

    // decode response to slot infos
    FoxTuple[] tuples = resp.list(DISCOVER_COMP);
    Array slotInfoArray = new Array(BSlotInfo.class);
    for (int i = 0; i < tuples.length; ++i)
      slotInfoArray.add(decodeFoxMessageToSlotInfo((FoxMessage)tuples[i]));

    // The Array was created for BSlotInfo.class, which is what lets the trimmed result be cast to
    // BSlotInfo[].
    return (BSlotInfo[])slotInfoArray.trim();
  }

  /**
   * For passed in ord, resolve its component and return a fox message for
   * each of its properties, or for the root virtual component if the
   * component is a virtual gateway.
   */
  private FoxResponse discover(FoxRequest request) throws Exception
  {
    FoxResponse resp = new FoxResponse(request);

    BOrd ord = BOrd.make(request.getString(DISCOVER_ORD));

    // fetch server's underlying source for ORD; if it is a virtual
    // gateway we will use it to get its virtual space
    BObject obj = ord.get(Sys.getStation());
    // A target that is not a component gets a reply with no messages rather than an error.
    if (obj instanceof BComponent)
    {
      // prevent unadaptation race conditions while we
      // decode db and encode the response queue slot infos
      synchronized(obj)
      {
        BComponent comp = (BComponent)obj;
        // Slots are loaded before permissions are checked and properties walked, so the walk sees
        // the full set of properties.
        comp.loadSlots();
        
        BPermissions permissions = getPermissionsFor(comp);
        // Without operator read on the component the reply is empty.
        if (permissions.hasOperatorRead()) {
          // A gateway is reported only through the root of its virtual space, as one message; its
          // own properties are not sent.
          if (comp instanceof BVirtualGateway) {
            BComponentSpace space = ((BVirtualGateway)comp).getVirtualSpace();
            if (space != null)
            {
              BVirtualComponent vComp = (BVirtualComponent)space.getRootComponent();
              if (vComp != null)
              {
                FoxMessage fm = encodeRootVirtualComponentToFoxMessage(vComp);
                if (fm != null)
                  resp.add(fm);
              }
            }
          } else {
            // find the BNameMap of display names, if any
            BNameMap nameMap = null;
            Property p =  comp.getProperty("displayNames");
            if ((p != null) && (p.getType().is(BNameMap.TYPE)))
              nameMap = (BNameMap)comp.get(p);
  
            // walk comp's properties and load each into a fox msg; add to
            // response if not null (null means we skipped slot for any reason)
            SlotCursor c = comp.getProperties();
            while (c.next()) {
              Property prop = c.property();
              // A name with characters illegal in a virtual path is logged and left out, and the
              // rest of the properties are still sent.
              if (NiagaraVirtualUtil.hasIllegalVirtualPathChars(prop.getName())) {
                StringBuffer buff = new StringBuffer();
                String ordStr = comp.getNavOrd().toString();
                buff.append("Cannot add Niagara Virtual: ").append(ordStr);
                // Avoids a doubled slash when the nav ord already ends in "/".
                if (!ordStr.endsWith("/"))
                  buff.append("/");
                // The name is unescaped in the log so the offending character shows as typed.
                buff.append(prop.getName()).append(" - ").append("Slot name '").append(SlotPath.unescape(prop.getName())).append("' has illegal virtual characters (/|:$)");
                log.message(buff.toString());
              } else {
                // Full discovery passes true, so default values are sent; partial discovery passes
                // false.
                FoxMessage fm = encodePropertyToFoxMessage(comp, c.property(),  NiagaraVirtualUtil.toSlotOrd(ord, comp, c.property().getName()), nameMap, true);
                if (fm != null)
                  resp.add(fm);
              }
            }
          }
        }
      }
    }
    
    if (isTraceOn()) { trace("s:" + DISCOVER); resp.dump(); }
    return resp;
  }

  /**
   * Client side of partial discovery. The root ord is sent once and every virtual ord is added
   * under the same "o" key. Each reply tuple becomes a PartialSlotInfo keyed by the slot ord the
   * server put in it.
   */
  public synchronized BNiagaraVirtualGateway.PartialSlotInfo[] discoverPartial(BOrd rootOrd, BOrd[] vOrds) throws Exception
  {
    Array infoArray = new Array(BNiagaraVirtualGateway.PartialSlotInfo.class);

    // build and send request
    FoxRequest req = makeRequest(DISCOVER_PARTIAL);
    req.add(DISCOVER_ROOT_ORD, rootOrd.toString());
    for (int i = 0; i < vOrds.length; i++)
      req.add(DISCOVER_ORD, vOrds[i].toString());
    if (isTraceOn()) { trace("c:" + DISCOVER_PARTIAL); req.dump(); }
    FoxResponse resp = sendSync(req);

    // decode response to slot infos
    FoxTuple[] tuples = resp.list(DISCOVER_COMP);
    for (int i = 0; i < tuples.length; ++i) {
      FoxMessage message = (FoxMessage)tuples[i];
      BSlotInfo info = decodeFoxMessageToSlotInfo(message);
      infoArray.add(new BNiagaraVirtualGateway.PartialSlotInfo(info.getSlotOrd(), info));
    }

    return (BNiagaraVirtualGateway.PartialSlotInfo[])infoArray.trim();
  }

  /**
   * For passed in list of virtual ords, map each to a server ord, resolve
   * them in a batch and return a fox message for each resolved property
   * or root virtual component, in the order received.
   */
  private FoxResponse discoverPartial(FoxRequest request) throws Exception
  {
    FoxResponse resp = new FoxResponse(request);

    BOrd rootOrd = BOrd.make(request.getString(DISCOVER_ROOT_ORD));
    // The root must resolve to a BComponent; otherwise the cast throws and no reply is built.
    BComponent root = (BComponent)BOrd.make(request.getString(DISCOVER_ROOT_ORD)).get(Sys.getStation());
    String[] vOrdStrs = request.listStrings(DISCOVER_ORD);
    Array ordArray = new Array(BOrd.class);
    for (int i = 0; i < vOrdStrs.length; i++) {
      BOrd ord = NiagaraVirtualUtil.fromClientVirtualToServerOrd(rootOrd, root, new VirtualPath(vOrdStrs[i].substring(8)));
      // Virtual ords that map to no server ord are dropped, so the reply can hold fewer entries
      // than were requested.
      if (!ord.isNull())
        ordArray.add(ord);
    }

    BOrd[] ords = (BOrd[])ordArray.trim();
    // With nothing to resolve, the reply goes out empty and the batch is skipped.
    if (ords.length == 0) return resp;

    // resolve each ord in batch
    BatchResolve batch = new BatchResolve(ords);
    // All ords are resolved in one batch, and each target is read back by the same index as its
    // ord.
    batch.resolve(Sys.getStation());
    Map messageMap = new LinkedHashMap();
    for (int i = 0; i < ords.length; i++) {
      try {
        // get component, 
        OrdTarget target = batch.getTarget(i);
        BComponent comp = target.getComponent();
        if (comp != null) {

          // get underlying Property from target if it is a Property
          Property p = null;
          if (target.getSlotInComponent() != null) {
            // A target that is a slot but not a property, such as an action, is skipped.
            if (!target.getSlotInComponent().isProperty())
              continue;
            p = target.getSlotInComponent().asProperty();
          }
          // if Property is null, use Component as Property within its parent Component
          if (p == null) {
            BComponent parent = (BComponent)comp.getParent();
            if (parent != null) {
              p = comp.getPropertyInParent();
              comp = parent;
            }
          }

          // prevent unadaptation race conditions while we
          // decode db and encode the response queue slot infos
          synchronized(comp) {
            BPermissions permissions = getPermissionsFor(comp);
            if (permissions.hasOperatorRead()) {
              FoxMessage fm = null;

              // is this the root BVirtualComponent of its space
              if ((p == null) && (comp instanceof BVirtualComponent) && (comp.getComponentSpace() != null) && (comp.getComponentSpace().getRootComponent() == comp))
              {
                fm = encodeRootVirtualComponentToFoxMessage((BVirtualComponent)comp);
              }
              else
              {
                // if the Property and component are valid, extract Property from component
                if ((comp != null) && (p != null)) {
                  // find the BNameMap of display names, if any
                  BNameMap nameMap = null;
                  Property q =  comp.getProperty("displayNames");
                  if ((q != null) && (q.getType().is(BNameMap.TYPE)))
                    nameMap = (BNameMap)comp.get(q);

                  // False here means no default value is sent for partial discovery.
                  fm = encodePropertyToFoxMessage(comp, p, ords[i], nameMap, false);
                }
              }
              if (fm != null)
                messageMap.put(fm.getString(DISCOVER_ORD), fm);
            }
          }
        }
      }
      catch (Exception exc) {}  // if we can't resolve the ord just ignore
    }
    // put resolved components in order we received them
    Iterator it = messageMap.keySet().iterator();
    while (it.hasNext()) {
      String ordStr = (String)it.next();
      resp.add((FoxMessage)messageMap.get(ordStr));
    }

    if (isTraceOn()) { trace("s:" + DISCOVER_PARTIAL); resp.dump(); }
    return resp;
  }

  /**
   * Returns null for any slot that must not be sent: no operator read on the value, hidden, the
   * display names map itself, or a link, topic, action or ws annotation. Callers drop nulls.
   */
  private FoxMessage encodePropertyToFoxMessage(BComponent comp, Property prop, BOrd ord, BNameMap nameMap, boolean encodeDefaultValue) throws Exception {
    BValue val = comp.get(prop);
    BPermissions permissions = getPermissionsFor(val);
    if (!permissions.hasOperatorRead())
      return null;

    // skip if slot is hidden
    if (Flags.isHidden(comp, prop))
      return null;

    // skip the display names map itself
    String name = prop.getName();
    Type type = val.getType();

    if (name.equals("displayNames") && type.is(BNameMap.TYPE))
      return null;

    // skip link, topic, action, ws annotations
    if (type.is(BWsAnnotation.TYPE) ||
        type.is(BLink.TYPE) ||
        type.is(BTopic.TYPE) ||
        type.is(BAction.TYPE))
    {
      return null;
    }

    FoxMessage fm = new FoxMessage(DISCOVER_COMP);

    String displayName = null;
    boolean isComponent = false;

    if (nameMap != null) {
      BFormat f = nameMap.get(name);
      if (f != null)
        displayName = f.encodeToString();
    }

    // Components carry no facets, flags or default value. The decoder reads flags and facets only
    // when the is-component flag is false, so the two must stay in step.
    if (type.is(BComponent.TYPE)) {
      isComponent = true;
    } else {
      fm.add(DISCOVER_FACETS, comp.getSlotFacets(prop).encodeToString());
      fm.add(DISCOVER_CONFIG_FLAGS, comp.getFlags(prop));
      if (encodeDefaultValue) {
        fm.add(DISCOVER_DEFAULT_VALUE, ValueDocEncoder.marshal(val));
      }
    }

    fm.add(DISCOVER_NAME, name);
    fm.add(DISCOVER_IS_COMPONENT, isComponent);
    fm.add(DISCOVER_ORD, ord.toString());

    if (isComponent &&
        type.is(BNiagaraVirtualComponent.TYPE))
    {
      // the type for niagara special virtuals is NiagaraVirtual
      BNiagaraVirtualComponent vComp = (BNiagaraVirtualComponent)val;
      // The type sent is the type spec from the virtual comp info, not the proxy's own type.
      fm.add(DISCOVER_TYPE, vComp.getNiagaraVirtualCompInfo().getTypeSpec());
      // For a Niagara virtual child, frozen comes only from the "nVirtualFroz" facet, defaulting
      // to false. Other slots fall back to the slot's own frozen state.
      fm.add(DISCOVER_IS_FROZEN, comp.getSlotFacets(prop).getb("nVirtualFroz", false));
      fm.add(DISCOVER_IS_NIAGARA_VIRTUAL, true);
    } else {
      fm.add(DISCOVER_TYPE, type.getTypeSpec().toString());
      fm.add(DISCOVER_IS_FROZEN, comp.getSlotFacets(prop).getb("nVirtualFroz", prop.isFrozen()));
      // Any slot whose owner is a Niagara virtual component is marked Niagara virtual, even when
      // the slot is a plain value.
      fm.add(DISCOVER_IS_NIAGARA_VIRTUAL, comp instanceof BNiagaraVirtualComponent);
    }

    if (displayName != null)
      fm.add(DISCOVER_DISPLAY_NAME, displayName);

    return fm;
  }
  
  /**
   * The root of a virtual space is always named "virtual" and never frozen. Its ord is built from
   * a null base and an empty slot name.
   */
  private FoxMessage encodeRootVirtualComponentToFoxMessage(BVirtualComponent vComp)
  {
    BPermissions permissions = getPermissionsFor(vComp);
    if (!permissions.hasOperatorRead()) return null;
    
    FoxMessage fm = new FoxMessage(DISCOVER_COMP);
    fm.add(DISCOVER_NAME, "virtual");
    fm.add(DISCOVER_IS_COMPONENT, true);
    fm.add(DISCOVER_ORD, NiagaraVirtualUtil.toSlotOrd(BOrd.NULL, vComp, "").toString());
    fm.add(DISCOVER_TYPE, vComp.getType().getTypeSpec().toString());
    fm.add(DISCOVER_IS_FROZEN, false);
    fm.add(DISCOVER_IS_NIAGARA_VIRTUAL, vComp instanceof BNiagaraVirtualComponent);
    return fm;
  }

  /**
   * Create BSlotInfo from fox message.
   */
  private BSlotInfo decodeFoxMessageToSlotInfo(FoxMessage m) throws Exception {
    // Name, frozen, component and type are read without a check; the remaining fields are
    // optional.
    BSlotInfo slotInfo = new BSlotInfo();

    slotInfo.setSlotName(m.getString(DISCOVER_NAME));
    slotInfo.setIsFrozen(m.getBoolean(DISCOVER_IS_FROZEN));
    slotInfo.setIsComponent(m.getBoolean(DISCOVER_IS_COMPONENT));
    slotInfo.setTypeSpec(m.getString(DISCOVER_TYPE));

    if (!slotInfo.getIsComponent()) {
      // Flags from the message are OR-ed onto the flags the new BSlotInfo already has, so those
      // are kept.
      slotInfo.setSlotFlags(slotInfo.getSlotFlags() | m.getInt(DISCOVER_CONFIG_FLAGS));
      slotInfo.setFacets((BFacets)BFacets.DEFAULT.decodeFromString(m.getString(DISCOVER_FACETS)));
    }
    FoxTuple displayName = m.getOptional(DISCOVER_DISPLAY_NAME);
    if (displayName != null)
      slotInfo.setSlotDisplayName(BFormat.make(((FoxString)displayName).value));
    FoxTuple discoverOrd = m.getOptional(DISCOVER_ORD);
    if (discoverOrd != null)
      slotInfo.setSlotOrd(BOrd.make(((FoxString)discoverOrd).value));
    FoxTuple niagaraVirtualSlot = m.getOptional(DISCOVER_IS_NIAGARA_VIRTUAL);
    if (niagaraVirtualSlot != null)
      slotInfo.setIsNiagaraVirtual(((FoxBoolean)niagaraVirtualSlot).value);
    FoxTuple defaultValueTuple = m.getOptional(DISCOVER_DEFAULT_VALUE);
    if (defaultValueTuple != null)
      try {
        // A default value that fails to unmarshal is left unset, and the slot info is still
        // returned.
        slotInfo.setDefaultValue(ValueDocDecoder.unmarshal(((FoxString)defaultValueTuple).value));
      }
      catch(Exception exc) {}  // if there is an exception do nothing

    return slotInfo;
  }


//////////////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraVirtualChannel.class);

//////////////////////////////////////////////////////////////////////////
// Construction
//////////////////////////////////////////////////////////////////////////

  public BNiagaraVirtualChannel()
  {
    super(CHANNEL_NAME);
  }
  
/////////////////////////////////////////////////////////////////
// Attributes
/////////////////////////////////////////////////////////////////

  public static final String CHANNEL_NAME = "niagaraVirtual";

  // fox message ids
  private static final String DISCOVER             = "disc"; 
  /**
   * Both ends of the channel must use these same keys; changing one breaks decoding on the other
   * side.
   */
  private static final String DISCOVER_ORD         = "o";
  private static final String DISCOVER_ROOT_ORD    = "r";
  private static final String DISCOVER_COMP        = "cp";
  private static final String DISCOVER_NAME        = "n";
  private static final String DISCOVER_DISPLAY_NAME = "d";
  private static final String DISCOVER_FACETS      = "a";
  private static final String DISCOVER_CONFIG_FLAGS = "c";
  private static final String DISCOVER_TYPE        = "t";
  private static final String DISCOVER_IS_COMPONENT = "i";
  private static final String DISCOVER_IS_FROZEN   = "f";
  private static final String DISCOVER_IS_NIAGARA_VIRTUAL  = "nv";
  private static final String DISCOVER_DEFAULT_VALUE = "dv";
  private static final String DISCOVER_PARTIAL     = "discPl"; 

  private static final Log log = Log.getLog("fox.niagaraVirtual");

}
