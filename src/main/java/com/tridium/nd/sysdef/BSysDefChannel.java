package com.tridium.nd.sysdef;

import com.tridium.fox.encoding.BogCodec;
import com.tridium.fox.encoding.DecoderFactory;
import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.FoxCircuit;
import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.session.InvalidCommandException;
import com.tridium.fox.sys.BFoxChannel;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;

import java.io.IOException;

import javax.baja.log.Log;
import javax.baja.nd.BINiagaraStation;
import javax.baja.nd.BStationRole;
import javax.baja.nd.SysDefSession;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.IntHashMap;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BNameList;
import javax.baja.util.BTypeSpec;

/**
 * BSysDefChannel models both the client and the server side of the SysDef fox channel.
 */
public class BSysDefChannel extends BFoxChannel {

    /*-  static members -*/
    public static final Type TYPE = Sys.loadType(BSysDefChannel.class);
    public static final String CHANNEL = "sysdef";
    private static final Log slog = Log.getLog("niagara.sysdef");

    private static final String
        SERVICES    = "services",
        CLOSE_SESSION    = "close",
        CHANGE_ROLE = "role",
        GET_STATION      = "gs",
        SYNC_TO_SUB      = "toSub",
        PERSIST         = "persist",
        SYNC_TO_SUP      = "toSup",
        GET_ROLES       = "getRoles";


    /*-  instance members -*/
    private IntHashMap sessionReg;
    private int nextId;
    public StringBuffer lastSync;

    /*-  type methods -*/
    public Type getType() { return TYPE; }

    /**
     * @y.override
     * Dispatch a synchronous request to its server side handler.
     */
    public FoxResponse process(FoxRequest req) throws Throwable {
        String command = req.command;

        // "persist" is never a top-level command here. Persist requests arrive only nested in
        // "toSub" or as messages on a "toSup" circuit.
        if(command.equals(SERVICES)) return getServiceTypes(req);
        else if(command.equals(CHANGE_ROLE))return changeRole(req);
        else if (command.equals(CLOSE_SESSION)) return closeSession(req);
        else if (command.equals(GET_STATION)) return getStation(req);
        else if (command.equals(SYNC_TO_SUB)) return syncToSubordinate(req);
        else throw new InvalidCommandException(command);
    }

    /**
     * @y.override
     * Process an asynchronous client circuit opening.
     * 2 types currently handled (supported):
     * 1: getRoles
     * 2: syncToSup
     */
    public void circuitOpened(FoxCircuit circuit) throws Throwable {
        String command = circuit.command;

        if (command.equals(GET_ROLES)) getStations(circuit);
        else if (command.equals(SYNC_TO_SUP)) syncToSupervisor(circuit);
        else throw new InvalidCommandException(command);
    }

    //////////////////////////////////////////////////////////////////////////
    // Utility Methods
    //////////////////////////////////////////////////////////////////////////

    /**
     * @y.override
     * Method that checks the status of the reply message.  Will throw exception if
     * status == "error", logs a warning for any other status than "ok".
     * @param resp message to check for status.
     */
    protected void checkStatus(FoxMessage resp)
      throws Exception
    {
        String rc = resp.getString("status");
        // Any status other than "ok" or "error" is logged with its msg and does not stop the
        // caller.
        if(!rc.equals("ok")) {
            if (rc.equals("error"))
                throw new SysDefException(resp.getString("msg"));
            else
                slog.warning(resp.getString("msg"));//status must be warn.
        }
    }

    /**
     * @y.override
     * decode a FoxMessage into a BProviderStation.
     */
    protected BProviderStation decodeStation(FoxMessage msg)
      throws Exception {
        return (BProviderStation)DecoderFactory.decode(msg, "station", null);
    }

    /**
     * Close a session that was created for this request and mark the
     * response as an error carrying the exception message.
     */
    protected void handleServerException(ProviderSession session, FoxMessage resp, Throwable t) {

        // Only sessions created by this request are closed. A session the client already held
        // stays open after an error. wasCreated is only ever added together with sessionId, which
        // is why a missing id is treated as an illegal state.
        if(session != null && resp.getBoolean("wasCreated", false)) {

            int sessionId;
            try {
                sessionId = resp.getInt("sessionId");
            }
            catch(Exception x) {
                throw new IllegalStateException("should have had sessionId.");
            }

            if(isTraceOn())
                trace("Closing piggy-backed session: " + sessionId);
            closeSession(session, sessionId);
        }

        resp.add("status", "error");
        // The message is prefixed with the local station name, e.g. "[Sup]: Missing session id.",
        // so the client can tell which station failed.
        resp.add("msg", "["
                 + Sys.getStation().getStationName()
                 + "]: " + t.getMessage());
    }

    /**
     * Get the Niagara network.
     */
    protected BNiagaraNetwork getNiagaraNetwork() {
        return (BNiagaraNetwork)Sys.getService(BNiagaraNetwork.TYPE);
    }

    /**
     * Return the BNiagaraStation for the this channel
     * @return BNiagaraStation
     */
    protected BNiagaraStation getNiagaraStation() {
        return (BNiagaraStation)getConnection().getParentStation();
    }

    /**
     * Return the SysDef extension for the station of this channel.
     */
    protected BNiagaraSysDefDeviceExt getSysDefExt() {
        BNiagaraStation station = getNiagaraStation();
        // Null when this channel has no parent station.
        return station == null ? null : station.getSysDef();

    }

    /**
     * Get a session name, appending the station name to the front.
     */
    private final String stationSessionName(String sessionName) {
        // For a station named "Sub1", stationSessionName("persist") gives "Sub1:persist".
        return getNiagaraStation().getStationName()
                                 + ':'
                                 + sessionName;
    }

    /**
     * @y.override
     * Fox channel session closed event.  Will warn on that it still had some sessions
     * hanging around and go ahead and close them.
     */
    public void sessionClosed(Throwable cause)
      throws Exception {

        SysDefSession[] sessions = null;
        // The registry is copied and cleared under the lock, and sessions are closed outside it.
        // The warning is logged once, and only if at least one session was still open.
        synchronized(sessionReg) {
            sessions = (SysDefSession[])sessionReg.toArray(new SysDefSession[sessionReg.size()]);
            sessionReg.clear();
        }

        for(int i=0; i<sessions.length; i++) {
            if(i == 0)
                slog.warning("SysDefChannel for session "
                             + getServerConnection().getName()
                             + " is closing with "
                             + sessions.length
                             + " open SysDef sessions. Closing them.", cause);

            try {
                sessions[i].close();
            }
            catch(Exception x) {
                x.printStackTrace();
            }
        }
        super.sessionClosed(cause);
    }

    //////////////////////////////////////////////////////////////////////////
    // Session Methods
    //////////////////////////////////////////////////////////////////////////

    /**
     * Method to set the sessionInfo on a given message.
     */
    private final void setSession(FoxProviderSession session, FoxMessage req) {
        req.add("sessionId", session.getSessionId());
        req.add("sessionName", session.getSessionName());
    }

    /**
     * Method to send the sessionInfo over a circuit.
     * Will automatically create and write the message and read back the session id.
     */
    private final void setSession(FoxProviderSession session, FoxCircuit circuit)
      throws Exception
    {
        // This message and its reply are the first exchange on a circuit; the server side answers
        // it in getSession(FoxCircuit, boolean).
        FoxMessage req = new FoxMessage("session");
        setSession(session, req);

        circuit.writeMessage(req);
        circuit.flush();

        FoxMessage resp = circuit.readMessage();
        assignSessionId(session, resp);
    }

    /**
     * Retrieve a session from the session registry, creating one if allowed.
     */
    private final ProviderSession getSession(FoxMessage req, FoxMessage resp, boolean create)
      throws Exception
    {
        int sessionId = req.getInt("sessionId");
        String sessionName = req.getString("sessionName");

        // -1 means the client holds no session. With create false that is rejected as an error;
        // any other id is looked up and may yield null if it is not registered.
        if(sessionId == FoxProviderSession.SESSION_INIT) {
            if(create) {
                BNiagaraNetwork network = getNiagaraNetwork();
                ProviderSession session =
                    network.getSysDefProvider().createSession("fox_" + sessionName,
                            getServerConnection().getSessionContext());

                sessionId = registerSession(session);

                //piggy-back a session id for the client.
                resp.add("sessionId", sessionId);
                // wasCreated tells handleServerException that this request created the session, so
                // a failure later in the same request closes and unregisters it.
                resp.add("wasCreated", true);

                return session;


            }
            else {
                throw new SysDefException("Invalid fox session id. (" + sessionId + ')');
            }
        }

        return getSession(sessionId);
    }

    /**
     * Get a session, also piggy-back, if necessary.  Uses the first message
     * in the circuit to retrieve sessionId.  Fox channels use the first
     * message to piggy-back parameters and use secondary requests (the 2nd) to
     * retrieve actual information.
     */
    private final ProviderSession getSession(FoxCircuit circuit, boolean create)
      throws Exception {

        //get session request message.
        FoxMessage req = circuit.readMessage();
        FoxMessage resp = new FoxMessage();
        ProviderSession session = null;

        // On failure nothing is written back here; the caller sends the error message after
        // catching the rethrown exception.
        try {
            session = getSession(req, resp, create);
            circuit.writeMessage(resp);
            circuit.flush();
        }
        catch(Exception x) {
            handleServerException(session, resp, x);
            throw x;
        }

        return session;
    }

    /**
     * Method for returning a remote session's ID from a circuit message (should be status=ok).
     */
    private final void assignSessionId(FoxProviderSession session, FoxMessage resp)
        throws Exception {

        int sessionId = resp.getInt("sessionId", FoxProviderSession.SESSION_INIT);

        // A reply without a sessionId is accepted only if the session already has one. A
        // piggy-backed id from the server opens the session under that id.
        if(sessionId == FoxProviderSession.SESSION_INIT) {
            if(session.getSessionId() == FoxProviderSession.SESSION_INIT)
                throw new SysDefException("Missing session id.");
        }
        else {
            session.setOpen(sessionId);
        }
    }

    private final int registerSession(ProviderSession session) {

        // Ids run from 0 to 0x7FFFFFFD and wrap back to 0, so a registered id is never negative
        // and never -1, which clients send to mean "no session yet". For example, when nextId is
        // 0x7FFFFFFD that id is handed out and nextId becomes 0.
        int region = 0x7FFFFFFE;

        synchronized(sessionReg) {

            int id = nextId;
            nextId = (nextId+1)%region;

            // Ids still held by open sessions are skipped after a wrap, so a live session never
            // gets a second registry entry under the same id.
            while(sessionReg.get(id) != null) {
                id = nextId;
                nextId = (nextId+1)%region;
            }

            sessionReg.put(id, session);

            return id;
        }
    }

    private final void unregisterSession(int sessionId) {
        synchronized(sessionReg) {
            sessionReg.remove(sessionId);
        }
    }

    private final ProviderSession getSession(int sessionId) {
        ProviderSession session;
        synchronized(sessionReg) {
            session = (ProviderSession)sessionReg.get(sessionId);
        }
        return session;
    }

    /**
     * @y.implementation
     * Request the server to close the session.  This will set the session closed when
     * the server answers without error.  If a session is already
     * considered closed by the server, it answers with a warning.
     *
     * @param session fox session.
     * @throws Exception
     */
    public void closeSession(FoxProviderSession session)
      throws Exception {

        FoxRequest req = makeRequest(CLOSE_SESSION);
        setSession(session, req);
        FoxResponse resp = sendSync(req);
        checkStatus(resp);
        // Reached only when the server did not answer "error", because checkStatus throws on that.
        session.setClosed();
    }

    private final FoxResponse closeSession(FoxRequest req)
        throws Exception {

        FoxResponse resp = new FoxResponse(req);

        try {
            int sessionId = req.getInt("sessionId");
            // A registered id that is no longer found is answered with "warn" rather than "error".
            // On the client, checkStatus only logs a warning for that, so the session is still
            // marked closed.
            ProviderSession session = getSession(req, resp, false);

            if(session != null) {
                closeSession(session, sessionId);
                resp.add("status", "ok");
            }
            else {
            //if session wasn't found, set status to warn.
                resp.add("status", "warn");
                resp.add("msg", "Session "
                              + sessionId
                              + " was already closed on remote station "
                              + Sys.getStation().getStationName());
            }
        }
        catch(SysDefException sde) {
            handleServerException(null, resp, sde);
        }

        return resp;

    }

    private final void closeSession(ProviderSession session, int sessionId) {
        session.close();
        unregisterSession(sessionId);
    }

    //////////////////////////////////////////////////////////////////////////
    // Station methods
    //////////////////////////////////////////////////////////////////////////

    /**
     * returns the station object with the given station name.
     */
    public BProviderStation getStation(FoxProviderSession session, String stationName)
        throws Exception {

        FoxRequest req = makeRequest(GET_STATION);
        setSession(session, req);
        req.add("stationName", stationName);
        FoxResponse resp = sendSync(req);
        checkStatus(resp);
        assignSessionId(session, resp);
        //decode a profileless BProviderStation
        BProviderStation pStation = decodeStation(resp);
        // The network is not part of the encoded station, so the decoded copy takes the client
        // session's network. An unknown name comes back without a station: null.
        if (pStation != null) pStation.network = session.network;

        return pStation;
    }

    /**
     * Server side of getStation: encodes the named station into the response.
     */
    private final FoxResponse getStation(FoxRequest req) {

        FoxResponse resp = new FoxResponse(req);
        ProviderSession session = null;

        try {
            //method has ability to auto-create session.
            session = getSession(req, resp, true);
            String stationName = req.getString("stationName");

            BProviderStation station = (BProviderStation)session.getStation(stationName);
            BogCodec.add(resp, "station", station, null);
            resp.add("status", "ok");
        }
        catch(Exception x) {
            handleServerException(session, resp, x);
        }

        return resp;
    }

    /**
     * returns the service types of the given station.
     */
    public Array getServiceTypes(FoxProviderSession session, BINiagaraStation station)
        throws Exception {

        FoxRequest req = makeRequest(SERVICES);
        setSession(session, req);

        //add the station name to the message.
        req.add("stationName", station.getStationName());

        FoxResponse resp = sendSync(req);
        checkStatus(resp);
        assignSessionId(session, resp);
        String[] values = resp.listStrings("spec");
        Array result = new Array(BTypeSpec.class);

        for(int i=0; i<values.length; i++)
            result.add(BTypeSpec.make(values[i]));

        return result;
    }

    /**
     * Server side of getServiceTypes: adds one spec per service to the response.
     */
    private final FoxResponse getServiceTypes(FoxRequest req) {

        FoxResponse resp = new FoxResponse(req);
        ProviderSession session = null;

        try {
            //method has ability to auto-create session.
            session = getSession(req, resp, true);
            String stationName = req.getString("stationName");

            // The server builds a station from the name alone to ask for its services.
            BProviderStation station = new BProviderStation(stationName);
            Array services = session.getServices(station);

            for(int i=0; i<services.size(); i++)
                resp.add("spec", services.get(i).toString());

            resp.add("status", "ok");
        }
        catch(Exception x) {
            handleServerException(session, resp, x);
        }

        return resp;
    }

    /**
     * Request the stations that have the given role relative to the given station.
     */
    public BINiagaraStation[] getStations(FoxProviderSession session, BINiagaraStation station, BStationRole role)
        throws Exception
    {
        FoxCircuit circuit = openCircuit(GET_ROLES);

        try {
            setSession(session, circuit);

            FoxMessage req = new FoxMessage("req");
            req.add("stationName", station.getStationName());
            req.add("role", role.getOrdinal());
            circuit.writeMessage(req);
            circuit.flush();

            //receive N number of FoxMessages that represent stations.
            //the server will send an indicator that it has sent all
            //messages.  Formatting of each message will be the same.
            //The EOF boolean indicates last message and will have no
            //further tags.  The size element will indicate how many
            //messages were sent.  This is for validation.

            Array stations = new Array(BINiagaraStation.class);
            FoxMessage current = circuit.readMessage();
            checkStatus(current);

            while(!current.getBoolean("EOF", false)) {
                //decode station from message.
                BProviderStation pStation = decodeStation(current);
                //add to list
                stations.add(pStation);
                //decoded stations need the client's network.
                pStation.network = session.network;
                //increment
                current = circuit.readMessage();
            }

            // The EOF message carries the number of station messages the server sent. A different
            // count means station messages were lost or extra ones arrived.
            if(stations.size() != current.getInt("size"))
                throw new IllegalStateException("Actual size: "
                        + stations.size()
                        + " <> Expected size: "
                        + current.getInt("size"));

            return (BINiagaraStation[])stations.trim();
        }
        finally {
            circuit.close();
        }
    }


    /**
     * @y.implementation
     * Server side async circuit opening for requesting a list of remote stations.
     * Each station is sent to the client in a single message.  A decoded BProviderStation
     * requires a network attribute to be set on it to be valid.  This is set on the client side.
     *
     * Once all stations have been sent, a count of messages is sent along with an
     * EOF tag in a message by itself.  This provides a validation hook for the client
     * to ensure that all stations were received.
     *
     */
    private final void getStations(FoxCircuit circuit) {

        FoxMessage msg = null;
        FoxMessage resp = new FoxMessage();
        ProviderSession session = null;

        try {
            session = getSession(circuit, true);
            msg = circuit.readMessage();

            BProviderStation station = new BProviderStation(msg.getString("stationName"));
            int role = msg.getInt("role");
            BINiagaraStation[] stations = null;

            // Only ordinals 1 and 2 are served; any other role ordinal is answered with an error
            // message.
            switch(role) {
                case BStationRole.SUBORDINATE : stations = session.getSubordinates(station); break;
                case BStationRole.SUPERVISOR : stations = session.getSupervisors(station); break;
                default: throw new IllegalStateException("PEER role not supported.");
            }

            // Each station is its own message with status "ok". The count and EOF follow in a
            // final message with no station.
            for(int i=0; i<stations.length; i++) {
                resp = new FoxMessage();
                resp.add("status", "ok");
                BogCodec.add(resp, "station", (BProviderStation)stations[i], null);
                circuit.writeMessage(resp);
            }

            resp = new FoxMessage();
            resp.add("status", "ok");
            resp.add("size", stations.length);
            resp.add("EOF", true);
            circuit.writeMessage(resp);
            circuit.flush();
        }
        catch(IOException iox) {
        }
        catch(Exception x) {
            handleServerException(null, resp, x);
            try{
                circuit.writeMessage(resp);
                circuit.flush();
            }
            catch(Exception ix) {
                ix.printStackTrace();
            }
        }
    }

    /**
     * Generate a persist request containing the given BProviderStation.
     */
    private final FoxRequest makePersistRequest(BProviderStation station, boolean commit)
      throws Exception {

        FoxRequest req = makeRequest(PERSIST);
        // The receiver's expected role is the opposite of the local role. If the receiver is
        // persisting the station at the other end of its channel, verifyRole compares this against
        // that receiver's own role.
        req.add("role", getSysDefExt().getRole().getOppositeRole().getOrdinal());
        req.add("commit", commit);
        BogCodec.add(req, "station", station, null);

        return req;
    }

    /**
     * Method to convert a persist request message into a class request.
     */
    private final FoxResponse persist(FoxMessage req, ProviderSession session)
      throws Exception {

        FoxResponse resp = new FoxResponse();
        boolean closeSession = false;

        // Without a caller's session, a temporary one named e.g. "Sub1:persist" is created and
        // closed in the finally. Only SysDefException becomes an error reply; any other exception
        // propagates.
        if(session == null) {
            session = getNiagaraNetwork().getSysDefProvider().createSession(stationSessionName("persist"), null);
            closeSession = true;
        }

        try {
            //Decode the message into a profileless station and persist it.
            BStationRole expectedRole = BStationRole.make(req.getInt("role"));
            boolean commit = req.getBoolean("commit");
            BProviderStation station = decodeStation(req);
            BResolveBits outOfDate = persist(station, expectedRole, commit, session );

            if(slog.isTraceOn() && commit)
                slog.trace("Updated " + outOfDate + " for station "
                           + station.getStationName());
            resp.add("bits", outOfDate.getBitmask());
            resp.add("status", "ok");
        }
        catch(SysDefException sde) {
            resp = new FoxResponse();
            resp.add("status", "error");
            resp.add("msg", sde.getMessage());
        }
        finally {
            if(closeSession && session != null)
                session.close();
        }
        return resp;
    }

    /**
     * Special persist method that handles remote station roles.
     */
    private final BResolveBits persist(BProviderStation station, BStationRole role, boolean commit, ProviderSession session)
      throws Exception {

        BNiagaraStation remoteStation = getNiagaraStation();
        BNiagaraNetwork net = getNiagaraNetwork();
        BResolveBits outOfDate = null;

        // The extra role check, reference and network notification apply only when the persisted
        // station is the one at the other end of this channel. Every other station is persisted as
        // is.
        if( remoteStation != null && remoteStation.getStationName().equals(station.getStationName())) {
            verifyRole(role);

            //add as reference
            net.getLocalStation().addRef(station.getStationName(), getSysDefExt().getRole());

            outOfDate = session.persist(station, commit);

            // The local station is told of a network change only on a committed write that changed
            // something while this station holds the subordinate role.
            if(commit && (getSysDefExt().getRole().isSubordinate()) && !outOfDate.equals(BResolveBits.NONE))
                net.getLocalStation().networkChanged();
        }
        else {
            outOfDate = session.persist(station, commit);
        }

        return outOfDate;
    }

    /**
     * Verify that the current role for this station matches the expected role.
     * Throws an exception if current role isn't the expected role.
     */
    private final void verifyRole(BStationRole remoteExpectedRole)
        throws SysDefException {

        BStationRole remoteCurrentRole = getSysDefExt().getRole();

        if(! (remoteExpectedRole.equals(remoteCurrentRole)))
            throw new SysDefException("Expected role for station " +
                    getNiagaraStation().getStationName() + " to be " +
                            remoteExpectedRole + ", but current role is: " +
                                    remoteCurrentRole);
    }

    //////////////////////////////////////////////////////////////////////////
    // Role methods
    //////////////////////////////////////////////////////////////////////////

    /**
     * @y.method
     * Ask the remote station to take the opposite role, then commit the role locally.
     */
    public void changeRole(BStationRole role)
        throws Exception {

        FoxRequest req = makeRequest(CHANGE_ROLE);
        req.add("role", role.getOppositeRole().getOrdinal());

        FoxResponse resp = sendSync(req);//throws
        checkStatus(resp);

        // The local role is committed only after the remote station accepted the opposite role.
        // isClient=true marks this side as the requester for a reciprocated sync.
        commitRole(role, true);
    }

    /**
     * Server side of a role change: checks the extension and commits
     * the requested role on the local station and related extension.
     */
    private final FoxResponse changeRole(FoxRequest req)
        throws Exception {

        FoxResponse resp = new FoxResponse(req);

        try{
            BStationRole toRole = BStationRole.make(req.getInt("role"));

            BNiagaraSysDefDeviceExt ext = getSysDefExt();
            BStationRole prevRole = ext.getRole();

            //check the extension unless the station stays a peer.
            if(! ( toRole.equals( prevRole ) && toRole.equals(BStationRole.peer)) ) {
               checkRoleChange();
            }
            // Supervisor and subordinate cannot swap directly; the station must become a peer first.
            if(!BStationRole.isValidRoleChange(prevRole, toRole))
                throw new SysDefException("Cannot change role of " + getNiagaraStation().getStationName()
                                          + " from " + prevRole + " to " + toRole);

            commitRole(toRole, false);
            resp.add("status", "ok");
        }
        catch(Exception x) {
            handleServerException(null, resp, x);
        }

        return resp;
    }

    /**
     * @y.method
     * Check to see if the extension is in a valid state to change
     * sysdef roles.  Throws exception with optional message if not
     * in a valid state.
     */
    private final void checkRoleChange()
        throws SysDefException {

        if(!getSysDefExt().isOperational())
            throw new SysDefException("SysDef extension not in a valid state to change roles: "
                                                      + getSysDefExt().getStatus());

        if(! getSysDefExt().getRoleManager().isRoleSynced())
                throw new SysDefException("Simultaneous role change detected; cannot change role.");



    }

    /**
     * @y.method
     * Make local commit changes to reflect the NEW role for this
     * station.  This has effects on the the local station and
     * role of the extension.  The reciprocated sync flag is
     * set if this invoker is the role-change requestor.
     */
    private final void commitRole(BStationRole role, boolean isClient) {
        BNiagaraSysDefDeviceExt ext = getSysDefExt();
        BStationRole prevRole = ext.getRole();

        // The reference is removed under the previous role before the new role is set; persist
        // re-adds it under whatever role is current.
        getNiagaraNetwork().getLocalStation().removeRef(getNiagaraStation().getStationName(), prevRole);

        ext.getRoleManager().setActualRole(role);
        ext.getRoleManager().setDesiredRole(role);

        if(isClient)
            ext.getSyncTask().setRequestReciprocatedSync(true);
    }

    //////////////////////////////////////////////////////////////////////////
    // Persist methods
    //////////////////////////////////////////////////////////////////////////

    /**
     * syncs the local station with subordinate station.
     * PROTOCOL: station containing subordinates in station structure
     * are sent.
     */
    public void syncToSubordinate(BSyncTask syncTask)
      throws Exception {

        BProviderStation me = new BProviderStation();
        me.copyFrom(getNiagaraNetwork().getLocalStation());

        // The copy of the local station lists only this channel's station as subordinate and no
        // supervisors.
        me.setSubordinates(BNameList.make(getNiagaraStation().getName()));
        me.setSupervisors( BNameList.DEFAULT);

        FoxRequest req = makeRequest(SYNC_TO_SUB);
        req.add("reciprocateSync", syncTask.getRequestReciprocatedSync());
        req.add("persistReq", makePersistRequest(me, true));

        FoxResponse resp = sendSync(req);
        checkStatus(resp);
    }

    /**
     * Server side of syncToSubordinate: persists the sent station and
     * reciprocates the sync if requested.
     */
    private final FoxResponse syncToSubordinate(FoxRequest req)
        throws Exception {
        FoxResponse resp = new FoxResponse(req);
        boolean reciprocateSync = false;

        try {
            reciprocateSync = req.getBoolean("reciprocateSync");

            //get persist message.
            FoxMessage persist = req.getMessage("persistReq");

            resp = persist(persist, null);
        }
        catch(Exception x) {
            handleServerException(null, resp, x);
        }
        finally {
            // Reciprocation runs in the finally, so it happens even if the persist failed,
            // provided the flag was read first.
            if(reciprocateSync) {
                if(slog.isTraceOn())
                    slog.trace("Reciprocating Sync to station ["
                               + getNiagaraStation().getStationName()
                               + ']');

                getSysDefExt().getSyncTask().execute();
            }
        }

        return resp;
    }

    /**
     * sync with supervisor synchronously.
     */
    public void syncToSupervisor(BSyncTask syncTask)
      throws Exception {

        // lastSync records the subtree walk for tracing, e.g. "(A+ (B)(C[s]))". Here A had a stale
        // network, B was up to date and C's station was stale. "ERROR" is appended when the sync
        // fails.
        lastSync = new StringBuffer();
        BNiagaraNetwork net = getNiagaraNetwork();
        ProviderSession session = null;
        FoxCircuit sync = openCircuit(SYNC_TO_SUP);

        try{
            //persist local station to superior through a circuit.
            FoxMessage recip = new FoxMessage();
            recip.add("reciprocateSync", syncTask.getRequestReciprocatedSync());
            recip.add("purge", syncTask.getSignalPurge());
            sync.writeMessage(recip);

            session = net.getSysDefProvider().createSession(stationSessionName("syncToSupervisor_client"), null);
            syncToSupervisor(session.doGetStation(net.getLocalStation().getStationName()), sync, session, lastSync);

            FoxMessage EOF = new FoxMessage();
            EOF.add("EOF", true);
            sync.writeMessage(EOF);
            sync.flush();

            FoxMessage msg = sync.readMessage();
            checkStatus(msg);
        }
        catch(Exception x) {
            lastSync.append("ERROR");
            throw x;
        }
        finally{
            if(slog.isTraceOn())
                slog.trace("Sync'd Subtree to "
                           + getNiagaraStation().getStationName()
                           + ":\n"
                           + lastSync.toString());

            sync.close();
            if(session != null)
                session.close();
        }
    }

    /**
     * Procedure:
     * If the station is not fully resolved it is read again from the session.
     * A persist request (without commit) is then sent for the station.  If the
     * supervisor reports the network as stale, the subordinates of the station
     * are synced depth-first in the same way.
     */
    private final void syncToSupervisor(BProviderStation current, FoxCircuit sync, ProviderSession session, StringBuffer lastSync)
        throws Exception {

        // A null station sends nothing, so the server simply sees no request for it.
        if(current == null)
            return;

        lastSync.append('(').append(current.getStationName());

        // Stations that are not fully resolved are re-read from the session before being sent, so
        // the supervisor receives complete data.
        if(!(current.getResolved().equals(BResolveBits.ALL))) {
            current = session.read(current.getStationName());
        }

        FoxMessage resp = null;
        FoxMessage msg = makePersistRequest(current, false);
        sync.writeMessage(msg);
        sync.flush();

        resp = sync.readMessage();
        checkStatus(resp);

        // Subordinates are visited depth-first over the same circuit and session.
        if(resp.getBoolean("networkStale")) {
            lastSync.append("+ ");
            String[] subs = current.getStationRefs(BStationRole.subordinate);
            for(int i=0; i < subs.length; i++) {
                syncToSupervisor(session.read(subs[i]), sync, session, lastSync);
            }
        }
        else if(resp.getBoolean("stationStale")){
            lastSync.append("[s]");
        }

        lastSync.append(')');
    }

    /**
     * @y.implementation
     * Server side of syncToSupervisor.  The first message carries the
     * reciprocateSync and purge flags.  Each following message is a persist
     * request that is answered with the stale state of the station; stale
     * stations are cached.  After the EOF message the cached stations are
     * committed and a final status is sent.
     */
    private final void syncToSupervisor(FoxCircuit circuit)
      throws Exception {

        ProviderSession session = null;//use a private session.
        boolean reciprocateSync = false;
        boolean purge = false;

        try {
            session = getNiagaraNetwork().getSysDefProvider().createSession(stationSessionName("syncToSupervisor_server"), null);

            //read the reciprocateSync and purge flags.
            FoxMessage msg = circuit.readMessage();
            reciprocateSync = msg.getBoolean("reciprocateSync");
            purge = msg.getBoolean("purge");
            //put each stale station in a list and
            //send error back if an error was encountered.
            Array persistCache = new Array(BProviderStation.class);
            msg = circuit.readMessage();

            while( ! msg.getBoolean("EOF", false)) {

                FoxResponse resp = null;

                //STEP1: Get a message, check error and EOF, and queue if necessary.
                try {
                    // The first pass persists without commit, which only reports which parts are
                    // out of date. Stations are written locally only after EOF, once the whole
                    // subtree has arrived without error.
                    resp = persist(msg, session);
                    checkStatus(resp);

                    BResolveBits outOfDate = BResolveBits.make(resp.getInt("bits"));
                    resp.add("stationStale", outOfDate.isBits(BResolveBits.STATION));
                    // The client recurses into subordinates only when networkStale is true. A
                    // stationStale-only answer is just recorded in its trace.
                    resp.add("networkStale", outOfDate.getBit(BResolveBits.NETWORK));

                    if(!outOfDate.equals(BResolveBits.NONE)) {
                        BProviderStation staleStation = decodeStation(msg);
                        if(slog.isTraceOn())
                            slog.trace("Caching " + staleStation.getStationName());
                        persistCache.push(staleStation);
                    }

                    circuit.writeMessage(resp);
                    circuit.flush();

                    //next message
                    msg = circuit.readMessage();
                }
                catch(SysDefException sde) {
                    // Here resp already holds the error status that persist built, and checkStatus
                    // threw on it. Returning skips the commit, reciprocation and purge steps,
                    // while the outer finally still closes the private session.
                    circuit.writeMessage(resp);
                    circuit.flush();
                    return;
                }
            }


            //STEP2: Store array to local station storage.
            getNiagaraNetwork().getSysDefProvider().blockPurge();
            try{
                FoxMessage result = new FoxMessage();
                BProviderStation current = null;
                try {
                    if(slog.isTraceOn())
                        slog.trace("Obtained subTreeLock for station: " + getNiagaraStation().getStationName());

                    // Stations are popped in the reverse order of arrival. The client sends a
                    // parent before its subordinates, so subordinates are committed before their
                    // parent.
                    while(!persistCache.isEmpty()) {
                        current = (BProviderStation)persistCache.pop();
                        BResolveBits outOfDate = persist(current, BStationRole.subordinate, true, session);
                        if(slog.isTraceOn())
                            slog.trace("Sync'd: " + outOfDate + " for station " + current.getStationName());

                    }
                    result.add("status", "ok");
                    circuit.writeMessage(result);
                    circuit.flush();
                }
                catch(SysDefException x) {
                    result = new FoxMessage();
                    result.add("status", "error");
                    result.add("msg", "Failed while commiting station "
                                             + current.getStationName() + ": " + x.getMessage());

                    circuit.writeMessage(result);
                    circuit.flush();
                }
                finally {
                    if(slog.isTraceOn())
                        slog.trace("Released subTreeLock for station: " + getNiagaraStation().getStationName());
                }
            }//unblock purge
            finally {
                getNiagaraNetwork().getSysDefProvider().unblockPurge();
            }

            // Reciprocation and purge run even when a commit error was reported above, because
            // that catch does not return.
            if(reciprocateSync) {
                if(slog.isTraceOn())
                    slog.trace("Reciprocating Sync to station ["
                               + getNiagaraStation().getStationName()
                               + ']');

                getSysDefExt().getSyncTask().execute();
            }

            if(purge) {
                if(slog.isTraceOn())
                    slog.trace(getNiagaraStation().getStationName() + " forced a purge.");
                getNiagaraNetwork().getSysDefProvider().purge();
            }
        }
        catch(Exception x) {
            FoxMessage resp = new FoxMessage();
            handleServerException(null, resp, x);
            circuit.writeMessage(resp);
            circuit.flush();
        }
        finally {
            if(session != null)
                session.close();
        }
    }

    public BSysDefChannel() {
        super(CHANNEL);

        // The session registry must exist before any request or sessionClosed call uses it as a
        // lock.
        initFields();
    }

    private final void initFields() {
        sessionReg = new IntHashMap();
        nextId = 0;
    }
}
