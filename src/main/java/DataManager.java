import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * This is the main logic engine of the messaging client. It coordinates the
 * flow of requests and responses between the client user interface and the
 * service.
 */
public final class DataManager implements ParserListener {

    // State machine data members.
    protected boolean recovering = false;
    protected int state = 1;

    /** Session id from the service, set during the login process. */
    public String sessionId = null;

    /** Session key from the service, set during the login process. */
    protected String sessionKey = null;

    protected long requestCounter = 0;
    protected long keepAliveTime = -1;
    protected boolean keepAliveEnabled = false;
    protected boolean polling = false;

    // Default callback list passed along with dispatched results.
    protected static final Vector pendingQueue = new Vector();

    protected Result emptyResult = new Result(200, null);

    // Connection and related data members.
    protected ElementHandler transport = null;
    private SocketClient monitor = null; // The client's socket connection.

    /**
     * The structure for the current user's account data. Sometimes referred to
     * internally as simply "Settings."
     */
    protected UserRecord settings = null;

    /** The current user's contact list. */
    protected ContactList requestTable = null;
    /** Contact list for friends awaiting authorization by the current user. */
    protected ContactList responseTable = null;

    /**
     * Persistent configuration settings for the DataManager's specific
     * application type.
     */
    protected ResourceTable configFile = null;

    /** Pointer to the client's UI. */
    protected Client client = null;

    /** Protocol layer for session control messages. */
    SessionHandler transactions;

    /** Protocol layer for presence messages. */
    PresenceHandler presence;

    /** Protocol layer for instant messages. */
    RequestBuilder messaging;

    private int maxFrameSize = 2048;
    private int queueSize = 256;
    private int keepAliveInterval = 240;
    private boolean separateWriter = true;

    private boolean connected = false;

    /**
     * Creates a new DataManager instance.
     */
    public DataManager() {

        final String CONFIG_FILE = "/DMConfig.cfg";
        final String RESULT_CODES_FILE = "/errorCodes.cfg";
        final String CONTENT_TYPES_FILE = "/contentTypes.cfg";

        Result item = null;

        // Initialize the protocol stack.
        transactions = new SessionHandler(this);
        presence = new PresenceHandler(this);
        messaging = new RequestBuilder(this);

        // Instantiate the contact lists.
        requestTable = new ContactList();
        responseTable = new ContactList();
        settings = new UserRecord();
        // The dm's initial state is offline.
        settings.setMode(200);

        // Results hold error, warning and info data for the client.
        item = emptyResult;
        item.code = 200;

        try {
            String hostBuffer = null;
            String portBuffer = null;

            // Load the result codes file.
            WvException.setMessageTable(new ResourceTable(RESULT_CODES_FILE));

            // Load the known content types file into the content manager.
            Content.setFactory(new ResourceTable(CONTENT_TYPES_FILE));

            // Create the remaining table resources.
            configFile = new ResourceTable(CONFIG_FILE);

            // Set up the user data record's host and port elements.
            hostBuffer = configFile.getString(1);
            settings.host = hostBuffer.trim();
            portBuffer = configFile.getString(2);

            // Reject non-numeric and out-of-range port numbers.
            try {
                // Ports outside 0 to 65535 and non-numeric text are both reported as 3019; the
                // port is stored as trimmed text.
                if (Integer.parseInt(portBuffer.trim()) < 0
                        || Integer.parseInt(portBuffer.trim()) > 65535) {

                    throw new WvException(3019);
                }

                settings.port = portBuffer.trim();

            } catch (NumberFormatException nFEx) {

                throw new WvException(3019);
            }

            settings.setServerUrl(configFile.getString(3));

            // Load user name.
            if (configFile.hasKey(7)) {

                settings.setPrimary(configFile.getString(7).trim());
            }

            if (configFile.hasKey(8)) {

                settings.setDomain(configFile.getString(8).trim());
            }

            // Load default user id.
            if (configFile.hasKey(9)) {

                settings.parse(configFile.getString(9).trim());
                // A user id loaded from config is flagged as already carrying a domain.
                settings.uidHasDomain = true;
            }

            if (configFile.hasKey(10)) {

                maxFrameSize = configFile.getInt(10);
            }

            if (configFile.hasKey(11)) {

                queueSize = configFile.getInt(11);
            }

            if (configFile.hasKey(12)) {

                keepAliveInterval = configFile.getInt(12);
            }

            if (configFile.hasKey(13)) {

                separateWriter = configFile.getBoolean(13);
            }

        } catch (IOException error) {

            // An unreadable resource file is reported as 3010 and a missing required key (1, 2 or
            // 3) as 3014.
            throw new WvException(3010);
        } catch (NoSuchElementException error) {

            throw new WvException(3014);
        }

        try {

            RecordStoreHelper loader = new RecordStoreHelper();
            loader.load(settings);
        } catch (WvException error) {

            // Only allow this exception, as it is the normal condition when
            // no stored record is present. All others are fatal in this context.
            if (error.code != 3027)
                throw error;
        }

        // A zero or negative frame or queue size from config is rejected before the transport is
        // built.
        if (maxFrameSize <= 0 || queueSize <= 0)
            throw new IllegalArgumentException();

        // Instantiate the WAP transport.
        transport = new WapRequestSender(maxFrameSize, queueSize);
        transport.setManager(this);

        // Instantiate the socket client.
        monitor = new SocketClient();
        monitor.listener = this;
    } //-- DataManager() //

    public final void sendRosterRemove(ContactList roster, NameElement owner) {

        presence.sendRosterRemove(roster, owner);
    } //-- sendRosterRemove() //

    /**
     * Starts a new session by running the first step of the login state
     * machine.
     */
    public final void startSession() {

        state = 2;

        processMessage(0, null, null);
    } //-- startSession() //

    /**
     * Terminates a logged-in session: stops the session timers, reports the
     * logout status and disconnects the socket.
     */
    public final void endSession() {

        // Stop all timers.
        transactions.endSession();

        sendStatus(110);
        monitor.disconnect();
    } //-- endSession()

    /**
     * Sends the list of contacts whose status the client wants to receive.
     *
     * @param request The entries containing contact data that has been
     *        updated by the user during the current session.
     */
    public final void sendEntryList(EntryList request) {

        presence.sendPresenceUpdate(request);
    } //-- sendEntryList() //

    /**
     * Sends a server-directed request.
     *
     * @param requestId The application ID of the request being made of the server.
     *        This is typically supplied by the client.
     *
     * @param args The arguments, if any are needed, for the request.
     */
    public final void sendRequest(String requestId, Result args) {

        transactions.onResponse(requestId, args);
    } //-- sendRequest() //

    /**
     * Stores a pointer to the client's UI.
     *
     * @param reference Pointer to the client's UI instance.
     */
    public final void setClient(Client reference) {

        client = reference;
    } //-- setClient() //

    /** Retrieves the current user's account record. */
    public final UserRecord getSettings() {

        return settings;
    } //-- getSettings() //

    /**
     * Retrieve a contact from the request table by screen name, or from the
     * response table if there is no match in the request table.
     *
     * @param screenName The screen name of the contact to find.
     */
    public final NameElement findContact(String screenName) {

        // Normalize the address against the user's domain.
        String id = Address.appendDomain(screenName, settings.getDomain());

        // Check the request table first.
        NameElement entry = requestTable.findByName(id);

        // If not there, check the response table instead.
        if (entry == null)
            entry = responseTable.findByName(id);

        return entry;
    } //-- findContact() //

    public final ContactList getRequestTable() {

        return requestTable;
    } //-- getRequestTable() //

    /** Writes the account record to local storage. */
    public static void saveSettings(UserRecord settings) {

        RecordStoreHelper saver = new RecordStoreHelper();
        saver.save(settings);
    } //-- saveSettings() //

    /**
     * Utility method to add a single contact to the request table. Checks the
     * response table first to see if the contact is awaiting authorization.
     *
     * @param user The contact data for the contact to add.
     */
    public final NameElement addUser(NameElement user) throws WvException {

        // Is a user entry with the specified name already in the cache?
        String id = user.getAddress();
        NameElement entry = null;

        // Check the request table first, since it is already subscribed.
        entry = requestTable.findByName(id);
        // A contact already in the request table is a duplicate and is rejected with 3020.
        if (entry != null)
            throw new WvException(3020);

        // Check the response table next, to see if we can authorize the contact.
        entry = responseTable.findByName(id);
        // A pending contact found under the same address is reused with the notes of the new
        // entry, so the caller gets the cached object.
        if (entry != null && entry != user) {

            // May have different notes, so need to set the
            // new notes in the cached object.
            String notes = user.getName();
            entry.setExplicitName(notes);
            user = entry;
        }

        return user;
    } //-- addUser() //

    public final ContactList getResponseTable() {

        return responseTable;
    } //-- getResponseTable() //

    /**
     * Sends a packet over the transport.
     *
     * @param args The data to send.
     */
    protected final void sendPacket(ResourceTable args) {

        WvException error = null;

        // Sending is refused while offline (state 200), except during recovery.
        if (settings.getMode() == 200 && !recovering)
            throw new WvException(3030);

        // When keep-alive is on, AlarmScheduler timer 12 is restarted before each send.
        if (keepAliveEnabled) {

            AlarmScheduler.reschedule(12);
        }

        // Stop the service timer.
        transactions.stopTimer();

        try {

            transport.send(args);
        } catch (WvException sendError) {

            // The send error is logged and rethrown, so callers still see the failure.
            error = sendError;
            // Print stack trace, for debugging.
            if (error.cause != null) {

                error.cause.printStackTrace();
            } else {

                error.printStackTrace();
            }
            throw error;
        }
    } //-- sendPacket() //

    /**
     * Adds session data to a request about to be sent.
     *
     * @param args Contains the fields being included in this packet.
     */
    protected final void addSessionInfo(ResourceTable args) {

        ResourceTable temp = new ResourceTable();
        // The session key goes in a nested table under key 55, stored as field 10 of the request.
        temp.put(55, sessionKey);
        args.put(10, temp);
    } //-- addSessionInfo() //

    /**
     * Dissect the Result element, if present, and package it into a
     * set of Result objects for use by the client UI.
     *
     * @param result The protocol fields that make up the result element.
     */
    protected static Result parseResult(ResourceTable result) {

        // Stays null when there is no result element.
        Result header = null;

        // Item codes use key 11, names key 18, the item list key 19 and the field names of each
        // item key 58; only key 11 is required and its absence throws NoSuchElementException.
        if (result != null) {

            header = new Result();
            header.code = result.getLong(11);

            if (result.hasKey(18))
                header.name = (String) result.getValue(18);

            if (result.hasKey(19)) {

                Vector items = (Vector) result.getValue(19);
                Result data = null;

                for (int i = 0; i < items.size(); i++) {

                    // Allocate a new list of subnodes if necessary.
                    data = new Result();
                    if (header.subItems == null)
                        header.subItems = new Vector();
                    header.subItems.addElement(data);

                    // Get the item map.
                    ResourceTable info = (ResourceTable) items.elementAt(i);
                    data.code = info.getLong(11);
                    if (info.hasKey(18))
                        data.name = (String) info.getValue(18);

                    if (info.hasKey(58)) {

                        Vector vFields = (Vector) info.getValue(58);

                        // Allocate a vector to hold the field names if necessary.
                        if (data.children == null)
                            data.children = new Vector();

                        for (int j = 0; j < vFields.size(); j++)
                            data.children.addElement((String) vFields.elementAt(j));
                    } //-- if has fields //
                } //-- for all items //
            } //-- if has more values //
        } //-- if result!=null //

        return header;
    } //-- parseResult() //

    /**
     * Initiate the sequence of socket connect messages.
     */
    private void connectInternal() {

        try {

            // The socket endpoint comes from the session handler's config table (port 786, url
            // 785); a missing entry leaves the client unconnected without an error.
            int port = transactions.table.getInt(786);
            String url = transactions.table.getString(785);

            monitor.configure(url, port, separateWriter, sessionId, sessionKey, keepAliveInterval);
            monitor.start();

            // Flush the connection.
            monitor.flushQueue();

            connected = true;
        } catch (NoSuchElementException e) {

            connected = false;
        }
    } //-- connectInternal() //

    /**
     * Runs one step of the login state machine for an incoming message.
     */
    private void processMessage(int id, ResourceTable contents, ResourceTable msgArgs) {

        boolean abnormalEnd = false;
        boolean serviceFailure = false;
        Result errorResult = null;

        // Intercept this message immediately, unless the session is already established.
        if (id == 49 && state != 6 && state != 10 && state != 8) {

            ResourceTable results = (ResourceTable) contents.getValue(42);
            abnormalEnd = true;
            errorResult = parseResult(results);

        } else {

            switch (state) {

            case 2: {

                try {

                    // State advances only after authenticate returns; a failure reports code 1000
                    // through sendResult directly and marks a service failure, so the generic
                    // error dispatch below is skipped.
                    transactions.authenticate();

                    state = 3;

                    // Let the client know progress is being made.
                    sendStatus(100);

                } catch (WvException syncExcept) {

                    abnormalEnd = true;
                    serviceFailure = true;
                    errorResult = new Result(1000, syncExcept.buildMessage());
                    sendResult(1, errorResult, pendingQueue);
                }
                break;
            }

            case 3: {

                if (id == 286) {

                    // Every login step follows the same rule: a message of any other type leaves
                    // the state unchanged and is ignored, and the state advances only after the
                    // reply is sent without an exception.
                    if (transactions.processAnswer(contents, msgArgs)) {

                        // Auth was successful.
                        settings.setMode(201);

                        try {
                            // Send the headers report back.
                            transactions.sendHeaders();

                            state = 4;

                            // Let the client know progress is being made.
                            sendStatus(101);

                        } catch (WvException headerEx) {

                            abnormalEnd = true;
                        }

                    } //-- if auth succeeded //
                    else {

                        // A rejected authentication is a service failure, so no error result is
                        // dispatched to the client.
                        abnormalEnd = true;
                        serviceFailure = true;
                    }

                }

                break;
            }

            case 4: {

                if (id == 269) {

                    if (transactions.storeHeaders(contents, msgArgs)) {

                        try {
                            // Send back session capabilities report.
                            transactions.sendCapabilities();

                            state = 5;

                            // Let the client know progress is being made.
                            sendStatus(102);

                        } catch (WvException sessionEx) {

                            abnormalEnd = true;
                        }

                    } // -- if can reply //
                    else {

                        abnormalEnd = true;
                    }

                }

                break;
            }

            case 5: {

                if (id == 303) {

                    if (transactions.handleResponse(contents, msgArgs)) {

                        try {
                            // Publish the presence kept in the user record.
                            presence.sendPresenceUpdate(settings.entryList);

                            state = 6;

                            // Let the client know progress is being made.
                            sendStatus(103);

                        } catch (WvException profileEx) {

                            abnormalEnd = true;
                        }

                    } //-- if storeRecords //
                    else {

                        abnormalEnd = true;
                    }

                }

                break;
            }

            case 6: {

                if (id == 49) {

                    if (transactions.checkResponse(contents, msgArgs)) {

                        try {
                            // Fetch the contact list.
                            presence.requestRoster();

                            state = 7;

                            // Let the client know progress is being made.
                            sendStatus(104);
                        } catch (WvException end) {

                            abnormalEnd = true;
                        }

                    } //-- if handleChallenge //
                    else {

                        abnormalEnd = true;
                    }

                }

                break;
            }

            case 7: {

                if (id == 1041) {

                    if (presence.handleReply(contents, msgArgs)) {

                        try {
                            // An owner name on the fetched contact list means a list exists and is
                            // sent back; otherwise a default list is built and state 8 waits for a
                            // challenge.
                            if (requestTable.getOwnerName() != null
                                    && requestTable.getOwnerName().length() > 0) {

                                // Send the contact list.
                                presence.sendRosterRequest(requestTable);

                                state = 9;

                                // Let the client know progress is being made.
                                sendStatus(105);
                            } else {

                                // No contact list on record; set up a default one.
                                state = 8;
                                requestTable.setOwnerName(settings.getAddress());
                                requestTable.setListDomain(settings.getDomain());
                                requestTable.setListName("default");

                                // Create the contact list on the server.
                                presence.sendRosterCreate();

                                // Let the client know progress is being made.
                                sendStatus(106);
                            }
                        } catch (WvException transitionEx) {

                            abnormalEnd = true;
                        }
                    } //-- if handleResponse //
                    else {

                        abnormalEnd = true;
                    }

                }

                break;
            }

            case 8: {

                // In state 8 only a failed challenge ends the login; a successful one, like any
                // other message, leaves state 8 set so the login finishes at the bottom of this
                // method.
                if (id == 49 && !transactions.checkResponse(contents, msgArgs)) {

                    abnormalEnd = true;
                    // Let the client know progress is being made.
                    sendStatus(107);
                }

                break;
            }

            case 9: {

                if (id == 1047) {

                    presence.handleRequest(contents, msgArgs);

                    try {
                        // Subscribe to the presence of the contacts.
                        presence.subscribePresence(null, requestTable.getAddress());

                        state = 10;

                        // Let the client know progress is being made.
                        sendStatus(108);

                    } catch (WvException end) {

                        abnormalEnd = true;
                    }

                }

                break;
            }

            case 10: {

                if (id == 49) {

                    // The challenge result is ignored once the session is established.
                    transactions.checkResponse(contents, msgArgs);
                }
                break;
            }

            default:
                break;
            } //-- switch state //

        }

        // At this point, the state machine has processed the next packet.
        if (abnormalEnd) {

            try {

                // Recovering is cleared before teardown so that no packet sent during teardown
                // runs in recovery mode.
                recovering = false;
                // An authenticated session is logged out through endSession; otherwise only the
                // credentials are dropped and the transport stopped.
                if (settings.getMode() == 201) {

                    endSession();

                } else {

                    sessionKey = null;
                    sessionId = null;
                    transport.stop();
                }

            } catch (WvException ignored) {

                // Don't need to do anything here.
            }

            // Service failures have already been reported, or deliberately not, by their own case.
            if (!serviceFailure) {

                if (errorResult == null) {

                    errorResult = new Result();
                    errorResult.code = 1000;
                }

                // Recovering is set around dispatch so sendResult reports the error under response
                // code 1.
                recovering = true;
                dispatch(msgArgs, contents, errorResult, pendingQueue);
                recovering = false;
            } //-- if(!serviceFailure) //

        } //-- if(abnormalEnd) //
        else if (state == 10 || state == 8) {

            state = 11;

            // Start the service timer.
            transactions.startTimer(15);

            // Switch from session mode to socket communications.
            connectInternal();

            // Let the client know progress is being made.
            sendStatus(109);

            // emptyResult (code 200) signals a successful login to the client.
            dispatch(msgArgs, contents, emptyResult, pendingQueue);
            recovering = false;

        }

    } //-- processMessage() //

    /**
     * Get a status string, format it and display it to the UI.
     */
    private void sendStatus(int field) {

        String source = null;
        String output = null;

        try {
            // A status message id with no configured text is silently skipped; the first
            // placeholder is filled with the user's address.
            source = configFile.getString(field);
            output = Utf8Codec.substitute(source, 1, settings.getAddress());

            client.setStatus(output);

        } catch (NoSuchElementException e) {

            // Do nothing.
        }

    } //-- sendStatus()//

    /**
     * Construct a request packet. A null transaction id is replaced by the
     * next value of the request counter.
     */
    protected final ResourceTable buildRequest(long service, String transId, String key,
            String batch) {

        ResourceTable request = new ResourceTable();

        // Add mandatory msg fields.
        request.put(65280, service);

        // Add request control fields.
        request.put(54, key);
        request.put(48, batch);

        // Intercept a null transaction id and generate one from the counter.
        if (transId == null) {

            // The counter wraps to 0 instead of overflowing; the first generated id is "1".
            if (requestCounter < Long.MAX_VALUE) {

                requestCounter++;
            } else {

                requestCounter = 0;
            }

            transId = Long.toString(requestCounter);
        } //-- if( transId==null ) //

        request.put(53, transId);

        // The session id is attached only after login has set it.
        if (sessionId != null)
            request.put(47, sessionId);

        return request;
    } //-- buildRequest() //

    /**
     * Receive a parsed element, then translate and send it to the UI.
     *
     * @param transaction The request the message answers, if any.
     * @param results Contains the data parsed from the transport layer message.
     * @param ex The protocol failure, if any.
     */
    public final synchronized void onElement(ResourceTable transaction,
            ResourceTable results, WvException ex) {
        boolean needFlush = false;

        // The service timer is stopped on every callback, including error reports and empty
        // results.
        transactions.stopTimer();

        if (ex != null) {

            // This branch is used to report protocol failures.
            Result errorData = new Result();

            // Output alert data to the application log.
            System.out.println("<DataManager::csTransactionNotification> " + ex.toString());
            // Print stack trace, for debugging.
            if (ex.cause != null) {

                ex.cause.printStackTrace();
            } else {

                ex.printStackTrace();
            }

            // Create the error result for the client UI.
            errorData.code = 410;
            errorData.name = ex.buildMessage();

            // Failure during recovery ends the session.
            if (recovering) {

                settings.setMode(200);
                sessionId = null;
                sessionKey = null;

                int counter;

                // Clear the request table, last entry first, as each removal shortens it.
                for (counter = requestTable.items.size() - 1; counter >= 0; counter--) {

                    requestTable.removeAt(counter);
                }

                // Clear the response table.
                for (counter = responseTable.items.size() - 1; counter >= 0; counter--) {

                    responseTable.removeAt(counter);
                }

                transport.stop();

                dispatch(transaction, results, errorData, pendingQueue);
                recovering = false;

            } else {

                // Send out error before notifying the transport of the failure.
                dispatch(transaction, results, errorData, pendingQueue);

                if (ex.fatal) {
                    transport.stop();
                }
            }

        } else if (results == null) {

            return;

        } else {

            int reasonCode = 0;

            // Get the flush field if present.
            if (results.hasKey(33))
                needFlush = results.getBoolean(33);

            try {

                reasonCode = results.getInt(65280);

                // While recovering, the state machine handles the message.
                if (recovering) {

                    processMessage(reasonCode, results, transaction);

                } else {

                    switch (reasonCode) {

                    case 49:
                        transactions.checkResponse(results, transaction);
                        break;

                    case 269:
                        transactions.storeHeaders(results, transaction);
                        presence.handleReply(results, transaction);
                        break;

                    // A 272 message disconnects the socket, so any pending flush requested by the
                    // same message is cancelled.
                    case 272:
                        transactions.resetSession(results, transaction);
                        monitor.disconnect();
                        needFlush = false;
                        break;

                    case 286:
                        transactions.processAnswer(results, transaction);
                        break;

                    case 297:
                        transactions.handleKeepAlive(results, transaction);
                        break;

                    case 303:
                        transactions.handleResponse(results, transaction);
                        break;

                    case 1041:
                        presence.handleReply(results, transaction);
                        break;

                    case 1047: {
                        Result errorData = new Result();
                        errorData.code = 1000;

                        // Set up the callback info.
                        Vector callbackList = pendingQueue;

                        if (results.hasKey(42)) {

                            ResourceTable resultMap = (ResourceTable) results.getValue(42);
                            if (resultMap.getInt(11) != 200) {

                                errorData = parseResult(resultMap);
                            } else {
                                errorData.code = 200;
                            }
                        }

                        // Follow-up presence requests are sent only when the result was 200 and the
                        // message answers a known request.
                        if (errorData.code == 200 && transaction != null) {

                            presence.handleRequest(results, transaction);

                            // Key 32769 holds the callback list of the original request; when
                            // present it replaces the default list for the dispatch below, and
                            // only its NameElement entries are forwarded to the presence
                            // subscription or unsubscription.
                            if (transaction.hasKey(32769)) {

                                Vector contactList = new Vector();
                                callbackList = (Vector) transaction.getValue(32769);

                                // Copy the contacts out of the callback list.
                                for (int i = 0; i < callbackList.size(); i++) {

                                    if (callbackList.elementAt(i) instanceof NameElement) {

                                        contactList.addElement(callbackList.elementAt(i));
                                    }
                                }

                                if (contactList.size() > 0) {

                                    // 32771 takes priority over 41; with neither key no presence
                                    // request is sent.
                                    if (transaction.hasKey(32771)) {

                                        presence.subscribePresence(contactList, null);
                                    } else if (transaction.hasKey(41)) {

                                        presence.unsubscribePresence(contactList, null);
                                    }
                                }
                            }
                        }

                        dispatch(transaction, results, errorData, callbackList);

                        break;
                    }

                    case 1049:
                        presence.acknowledgeSubscribe(results);
                        break;

                    case 1051:
                        presence.handlePresenceList(results, transaction);
                        break;

                    case 1545:
                        // Nothing to do for this message.
                        break;

                    case 1557:
                        messaging.handleRequest(results, transaction);
                        break;

                    case 1560:
                        messaging.onResponse(results, transaction);
                        break;

                    default: {
                        // Send unhandled message to the client.
                        Result errorData = new Result();
                        errorData.code = 1000;
                        dispatch(transaction, results, errorData, pendingQueue);
                        break;
                    }

                    } // -- switch(serviceId) //
                } // -- if recovering=true //
            } catch (NoSuchElementException e) {

                Result errorData = new Result();
                errorData.code = 1000;
                dispatch(transaction, results, errorData, pendingQueue);
            } catch (Exception e) {

                e.printStackTrace();
                Result errorData = new Result();
                errorData.code = 1000;
                dispatch(transaction, results, errorData, pendingQueue);
            }

        } // -- if error==null //

        // Flush if necessary.
        if (needFlush && !recovering) {

            flush();
        }

    } //-- onElement() //

    public static void logError(WvException ex) {
        // Output alert data to the application log.
        System.out.println("<DataManager::dataManagerError> " + ex.toString());
        // Print stack trace, for debugging.
        if (ex.cause != null) {

            ex.cause.printStackTrace();
        } else {

            ex.printStackTrace();
        }
    }

    /**
     * Protocol error handler method. Defined to implement the callback method
     * defined by the ParserListener interface.
     *
     * @param error The WvException that represents the error.
     */
    public final synchronized void onError(WvException error) {

        // Output alert data to the application log.
        System.out.println("<DataManager::csProtocolError> " + error.toString());
        // Print stack trace, for debugging.
        if (error.cause != null) {

            error.cause.printStackTrace();
        } else {

            error.printStackTrace();
        }

        if (error.fatal)
            transport.stop();

    } //-- onError() //

    /**
     * Connection error callback method. Logs the error, drops the socket and
     * connects again.
     *
     * @param exception The WvException that represents the error.
     */
    public final synchronized void onFatal(WvException exception) {

        // Output alert data to the application log.
        System.out.println("<DataManager::ciProtocolError> " + exception.toString());
        // Print stack trace, for debugging.
        if (exception.cause != null) {

            exception.cause.printStackTrace();
        } else {

            exception.printStackTrace();
        }

        monitor.disconnect();
        connected = false;

        // Start the service timer.
        if (!polling)
            transactions.startTimer(15);
        connectInternal();

    } //-- onFatal() //

    /**
     * The TCP channel answered HELO: the server now signals on it, so the poll timer stops.
     */
    public final synchronized void onStart() {

        onEnd();
    } //-- onStart() //

    /**
     * The server signalled on the TCP channel (WVCI): poll for what it holds.
     */
    public final void onServerRequest() {

        flush();
    } //-- onServerRequest() //

    /**
     * Delegate the flush, a poll, to SessionHandler.
     */
    public final synchronized void flush() {

        transactions.sendPoll();
    } //-- flush() //

    /**
     * Cancels the pending timer and clears the polling flag.
     */
    public final synchronized void onEnd() {

        // Cancels AlarmScheduler timer 11 and allows a later fatal error to restart the service
        // timer again.
        AlarmScheduler.cancel(11);
        polling = false;

    } //-- onEnd() //

    /**
     * Map service IDs to internal response codes.
     *
     * @param answers The request the result belongs to, if any.
     * @param contents The received message, if any.
     * @param results The result to send.
     * @param events The vector to dispatch results to.
     */
    protected final void dispatch(ResourceTable answers, ResourceTable contents, Result results,
            Vector events) {

        int responseCode = 0;

        // With no originating request the response code stays 0.
        if (answers != null) {

            switch (answers.getInt(65280)) {

            case 49:
                responseCode = 34;
                break;

            case 268:
                responseCode = 5;
                break;

            case 283:
                responseCode = 3;
                break;

            case 285:
                responseCode = 1;
                break;

            case 287:
                responseCode = 25;
                break;

            case 290: {

                // For request type 290 the response code depends on the received message: 52 by
                // default, refined by the message type, and 32 only when no message was received
                // at all.
                if (contents != null) {

                    responseCode = 52;

                    if (contents.hasKey(65280)) {

                        switch (contents.getInt(65280)) {

                        case 272:
                            responseCode = 2;
                            break;

                        case 1049:
                            responseCode = 33;
                            break;

                        case 1051:
                            responseCode = 8;
                            break;

                        case 1545:
                            responseCode = 14;
                            break;

                        case 1557:
                            responseCode = 13;
                            break;

                        default:
                            break;
                        }
                    }
                    // This break leaves the outer switch, so responseCode 32 below applies only
                    // when contents is null.
                    break;
                }

                responseCode = 32;
                break;
            }

            case 302:
                responseCode = 4;
                break;

            case 1032:
                responseCode = 20;
                break;

            case 1037:
                responseCode = 21;
                break;

            case 1040:
                responseCode = 6;
                break;

            case 1042:
                responseCode = 10;
                break;

            case 1044:
                responseCode = 9;
                break;

            case 1046: {

                // Key checks run in this order, so a request carrying both 32771 and 32772 maps to
                // 26.
                if (answers.hasKey(32771)) {

                    responseCode = 26;
                } else if (answers.hasKey(32772)) {

                    responseCode = 29;
                } else if (answers.hasKey(41)) {

                    responseCode = 27;
                } else {

                    responseCode = 28;
                }
                break;
            }

            case 1048:
                responseCode = 23;
                break;

            case 1050:
                responseCode = 11;
                break;

            case 1052:
                responseCode = 24;
                break;

            case 1053:
                responseCode = 22;
                break;

            case 1554:
                responseCode = 30;
                break;

            case 1559:
                responseCode = 12;
                break;

            default: {

                responseCode = 51;
                break;
            }

            }
        }

        sendResult(responseCode, results, events);

    } //-- dispatch() //

    /**
     * Service result dispatcher. Fills in a text for non-informational results
     * and sends the result to the client UI.
     *
     * @param responseCode The response to send.
     * @param results The Result to send back to the client.
     * @param eventHandler The callback list passed along with the result.
     */
    protected final void sendResult(int responseCode, Result results, Vector eventHandler) {

        // Make a text result for non-informational responses.
        if (results.code != 200) {

            if (results.name == null) {

                // Try to get the error string from the resource file.
                int key;
                // Code 1000 has its own template under key 1000; every other non-200 code shares
                // the template under key 1001, with the numeric code substituted for the first
                // placeholder.
                if (results.code == 1000)
                    key = 1000;
                else
                    key = 1001;
                String temp;
                if (configFile.hasKey(key))
                    temp = configFile.getString(key);
                else
                    temp = "Unknown result code (|1|).";

                results.name = Utf8Codec.substitute(temp, 1, Long.toString(results.code));
            }

            // Prefix the text of the response, if the resource file has one.
            if (configFile.hasKey(responseCode + 5000)) {

                results.name = configFile.getString(responseCode + 5000) + results.name;
            }
        }

        // While recovering, every result goes to the client under response code 1, whatever the
        // mapping in dispatch produced.
        if (recovering)
            responseCode = 1;
        client.onEvent(responseCode, results, eventHandler);
    } //-- sendResult() //

} //-- Class DataManager //
