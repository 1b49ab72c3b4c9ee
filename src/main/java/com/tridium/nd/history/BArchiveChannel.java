/*
 * Serves and sends the two commands of the "archive" channel, which create or reconfigure a
 * history in a station's history database. On the client side, createHistory(BHistoryConfig) and
 * updateConfig(BHistoryConfig) marshal the config to XML and send it synchronously. An
 * unsuccessful reply becomes a HistoryException. On the server side, process routes each request
 * to the matching handler. Both handlers decode the config, pass it through the network's history
 * policies, check admin-write permission and refuse when an enabled import of the same history
 * exists. They then append the connection's station to the config's source list and write to the
 * database.
 */
package com.tridium.nd.history;

import com.tridium.fox.session.FoxCircuit;
import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.session.InvalidCommandException;
import com.tridium.fox.sys.BFoxChannel;
import com.tridium.fox.sys.NiagaraStation;
import com.tridium.history.db.BLocalHistoryDatabase;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;

import javax.baja.driver.util.BDescriptor;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.history.HistoryException;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComplex;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BArchiveChannel is the fox channel used to create and
 * reconfigure histories on a remote station.
 *
 */
public class BArchiveChannel
     extends BFoxChannel{

/*-
class BArchiveChannel
{
  properties
  {
  }
}
-*/


//////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////

  public BArchiveChannel()
  {
    // BNiagaraHistoryDeviceExt looks this channel up under the same "archive" name, so the two
    // strings must stay equal.
    super("archive");
  }

//////////////////////////////////////////////////////////////////
// Server
//////////////////////////////////////////////////////////////////

  /**
   * Dispatch an incoming request by its command.
   */
  public FoxResponse process(FoxRequest req)
    throws Exception
  {
    // Only the two command constants are served; anything else raises InvalidCommandException.
    if (req.command == COMMAND_CREATE_HISTORY) return createHistory(req);
    if (req.command == COMMAND_UPDATE_CONFIG) return updateConfig(req);
    throw new InvalidCommandException(req.command);
  }

//////////////////////////////////////////////////////////////////
// FoxChannel
//////////////////////////////////////////////////////////////////

  /**
   * Called when a circut is opened; no circuits are supported.
   */
  public void circuitOpened(FoxCircuit circuit)
    throws Exception
  {
    // The channel works only in request/response mode, so every attempt to open a circuit is
    // refused.
    throw new InvalidCommandException(circuit.command);
  }

//////////////////////////////////////////////////////////////////
// Client
//////////////////////////////////////////////////////////////////

  public void createHistory(BHistoryConfig c)
    throws Exception
  {
    // The config travels as a value document under the key "xml", which the server handler reads
    // back with ValueDocDecoder.
    FoxRequest req = makeRequest(COMMAND_CREATE_HISTORY);
    req.add("xml", ValueDocEncoder.marshal(c));
    FoxResponse res = sendSync(req);
    // A missing "success" key counts as failure. The "importAlreadyExists" flag lets the caller
    // tell an import conflict apart from a permission or database failure.
    if (!res.getBoolean("success", false))
    {
      if (res.getBoolean("importAlreadyExists", false)) throw new HistoryException("Active import already exists for history: " + c.getId());
      else throw new HistoryException("Cannot create history: " + c.getId());
    }
  }

  /**
   * CREATE_HISTORY
   */
  public FoxResponse createHistory(FoxRequest req)
    throws Exception
  {
    // get service, db and network
    BHistoryService s = (BHistoryService)Sys.getService(BHistoryService.TYPE);
    BHistoryDatabase db = s.getDatabase();
    BNiagaraNetwork nn = (BNiagaraNetwork) Sys.getService(BNiagaraNetwork.TYPE);

    // decode
    String xml = req.getString("xml", null);
    BHistoryConfig c = (BHistoryConfig)ValueDocDecoder.unmarshal(xml);
    
    // The decoded config is replaced by what the network's history policies make of it, so the
    // stored history follows this station's policies.
    c = nn.getHistoryPolicies().makeConfig(c);

    // create response
    FoxResponse res = new FoxResponse(req);

    // check permissions
    if (!getPermissionsFor(db).hasAdminWrite())
    {
      // Permission is checked against the whole database here, while updateConfig checks the
      // single history id. A refusal answers success=false without the import flag.
      res.add("success", false);
      return res;
    }
    
    // If an enabled import on the connection's station maps to the same id, the request is refused
    // with importAlreadyExists set, so the client reports that cause.
    if (activeHistoryImportExists(c.getId())) { 
      res.add("success", false);
      res.add("importAlreadyExists", true);
      return res;
    }

    // The station's ord is added to the source list only after both checks pass, so refused
    // requests never reach this step.
    c = updateSource(nn, c);

    // add
    try
    {
      db.createHistory(c);
      // Success is read back with db.exists rather than assumed, so a createHistory call that
      // returns without creating the history still reports failure.
      res.add("success", db.exists(c.getId()));
    }
    catch(Exception e)
    {
      // The exception is only printed here; the client sees a plain failure and throws "Cannot
      // create history".
      e.printStackTrace();
      res.add("success", false);
    }
    return res;
  }

  public void updateConfig(BHistoryConfig c)
    throws Exception
  {
    FoxRequest req = makeRequest(COMMAND_UPDATE_CONFIG);
    req.add("xml", ValueDocEncoder.marshal(c));
    FoxResponse res = sendSync(req);
    if (!res.getBoolean("success", false))
    {
      if (res.getBoolean("importAlreadyExists", false)) throw new HistoryException("Active import already exists for history: " + c.getId());
      else throw new HistoryException("Cannot reconfigure history: " + c.getId());
    }
  }
  
  /**
   * UPDATE_CONFIG
   */
  public FoxResponse updateConfig(FoxRequest req)
    throws Exception
  {
    // get service, db and network
    BHistoryService s = (BHistoryService)Sys.getService(BHistoryService.TYPE);
    BHistoryDatabase db = s.getDatabase();
    BNiagaraNetwork nn = (BNiagaraNetwork) Sys.getService(BNiagaraNetwork.TYPE);

    // decode
    String xml = req.getString("xml", null);
    BHistoryConfig c = (BHistoryConfig)ValueDocDecoder.unmarshal(xml);
    
    c = nn.getHistoryPolicies().makeConfig(c);

    FoxResponse res = new FoxResponse(req);
    
    
    // check permissions
    if (!BLocalHistoryDatabase.getPermissionsForId(db, c.getId(), getSessionContext()).hasAdminWrite())
    {
      res.add("success", false);
      return res;
    }
    
    if (activeHistoryImportExists(c.getId())) { 
      res.add("success", false);
      res.add("importAlreadyExists", true);
      return res;
    }

    c = updateSource(nn, c);

    // reconfigure
    try
    {
      db.reconfigureHistory(c);
      // Here db.exists only shows that the id is still present after reconfiguring. The
      // reconfigured content itself is not checked.
      res.add("success", db.exists(c.getId()));
    }
    catch(Exception e)
    {
      e.printStackTrace();
      res.add("success", false);
    }
    return res;
  }
  
  /**
   * Walks up from this channel's parent to the nearest BNiagaraStation ancestor; with none found,
   * the config comes back unchanged. Example: source [a] with station ord b becomes [a, b], while
   * [a, b] stays as it is, so repeated updates through the same station don't grow the list. Any
   * exception is printed, and the config is returned as far as it was changed.
   */
  private final BHistoryConfig updateSource(BNiagaraNetwork nn, BHistoryConfig c)
  {
    try {
      BNiagaraStation stn = null;
      BComplex node; 
      for (node = getParent(); node != null; node = node.getParent())
      {
        if (node instanceof BNiagaraStation)
        {
          stn = (BNiagaraStation)node;
          break;
        }
      }
      if (stn != null)
      {
        BOrd ord = getSourceOrd(stn);
        BOrdList src = c.getSource();
        // add the source item if none exists
        if (src.size() < 1) {
          c.setSource(BOrdList.make(ord));
        } else {
          // append this station unless it already is the last source item
          BOrd lastItem = src.get(src.size() - 1);
          if (!lastItem.equals(ord)) {
            BOrdList newSrc = BOrdList.add(src, ord);
            c.setSource(newSrc);
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return c;
  }
  
  /**
   * Builds the session ord of the station's component space followed by the station's slot path.
   * When the space or its session ord is null, it falls back to the slot path alone.
   */
  private final BOrd getSourceOrd(BNiagaraStation stn)
  {
    BComponentSpace cs = stn.getComponentSpace();
    if (cs == null) { return stn.getSlotPathOrd(); }

    BOrd base = cs.getOrdInSession();
    if (base == null) { return stn.getSlotPathOrd(); }

    return BOrd.make(base, stn.getSlotPathOrd());
  }
  
  /**
   * Returns true only when the connection's parent station is a BNiagaraStation whose history
   * extension holds an import that is enabled and not disabled, and whose id, resolved with that
   * station's name, equals id. Every missing piece on the way yields false.
   */
  private final boolean activeHistoryImportExists(BHistoryId id)
  {
    if (id == null || getConnection() == null) { return false; }        
    NiagaraStation parent = getConnection().getParentStation();
    if (parent == null || !(parent instanceof BNiagaraStation)) { return false; }
    
    String stationName = parent.getStationName();
    
    BNiagaraHistoryDeviceExt histories = ((BNiagaraStation) parent).getHistories();
    if (histories == null) { return false; }

    BDescriptor[] descriptors = histories.getDescriptors();
    if (descriptors == null) { return false; }
    
    for (int j = 0; j < descriptors.length; ++j)
    {
      if (descriptors[j] instanceof BNiagaraHistoryImport
          && descriptors[j].getEnabled()
          && !descriptors[j].isDisabled())
      {
        BNiagaraHistoryImport imp = (BNiagaraHistoryImport)descriptors[j];
        BHistoryId bhi = imp.getHistoryId();
        // The import's id is resolved with the station name through fromShorthand before
        // comparing, so that a shorthand import id can match the id carried by the request.
        if (bhi.fromShorthand(stationName).equals(id))
        {
          return true;
        }
      }
    }
    
    return false;
  }

//////////////////////////////////////////////////////////////////
// Constants
//////////////////////////////////////////////////////////////////

  /** Command for creating a new history: 'createHistory'. */
  final static String COMMAND_CREATE_HISTORY = "createHistory";

  /** Command for updating history configuration: 'updateConfig'. */
  final static String COMMAND_UPDATE_CONFIG = "updateConfig";

// BEGIN GENERATED TYPE INFO - DO NOT MODIFY BETWEEN START AND END!
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
public Type getType() { return TYPE; }
public static final javax.baja.sys.Type TYPE = Sys.loadType(BArchiveChannel.class);
// END GENERATED TYPE INFO - DO NOT MODIFY BETWEEN START AND END!

}
