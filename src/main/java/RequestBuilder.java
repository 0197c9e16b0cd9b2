import java.util.Calendar;
import java.util.Vector;

//
// RequestBuilder
// ==============
//
// Builds, sends and answers inband message requests.
//
public final class RequestBuilder {

    // Data manager used to create, send and deliver requests
    private DataManager dataManager;

    public RequestBuilder(DataManager dataManager) {
        this.dataManager = dataManager;
    }

    // Creates and sends a message to its recipient, and adds the message to
    // the entries of the recipient or, for a contact list, of its members.
    //
    // <messageContent (value: tMessageContent)>    the message to send to the recipient
    public final void sendMessage(TextMessage message) throws WvException {

        // Inband table
        ResourceTable inband = new ResourceTable();

        // Map table
        ResourceTable map = new ResourceTable();

        // Payload table
        ResourceTable payload = new ResourceTable();

        // Checked before building the request; a null list is left to the check below (3025).
        if (message.recipients != null && message.recipients.size() > 1) {
            throw new IllegalArgumentException("maximum 1 recipient");
        }
        // Create message request parent container
        ResourceTable root = dataManager.buildRequest(1559L, null, "Request", "Inband");
        root.put(1544, message.deliveryReport);
        root.put(1555, inband);

        // Set inband content
        inband.put(15, (long) 0);
        // Each send takes a fresh id from the message.
        inband.put(16, message.nextId());

        // <map>
        inband.put(39, map);

        // <payload>
        inband.put(44, payload);

        // Address entries of user recipients
        Vector allUserIds = null;
        if (message.recipients == null) {
            throw new WvException(3025);
        }
        // User recipients are collected under key 57 and contact lists under key 12; each vector
        // is added only when a recipient of that kind exists.
        for (int scan = 0, limit = message.recipients.size(); scan < limit; scan++) {
            Address recipient;
            if ((recipient = (Address) message.recipients.elementAt(scan)) instanceof NameElement ||
                    recipient instanceof UserRecord) {
                if (allUserIds == null) {
                    allUserIds = new Vector();
                    map.put(57, allUserIds);
                }
                ResourceTable entry = new ResourceTable();
                allUserIds.addElement(entry);
                entry.put(58, recipient.toAddressString());
            }
        }

        // Addresses of contact list recipients
        Vector allContactListIds = null;
        for (int scan = 0, limit = message.recipients.size(); scan < limit; scan++) {
            Address recipient;
            if ((recipient = (Address) message.recipients.elementAt(scan)) instanceof ContactList) {
                if (allContactListIds == null) {
                    allContactListIds = new Vector();
                    map.put(12, allContactListIds);
                }
                allContactListIds.addElement(recipient.toAddressString());
            }
        }

        // Address of the sending user
        ResourceTable entry = new ResourceTable();
        payload.put(57, entry);

        // Default to the current user
        if (message.sender == null) {
            // The sender is filled into the message itself, so later readers see the current user.
            message.sender = dataManager.getSettings();
        }
        entry.put(58, message.sender.toAddressString());

        // Add the message content
        root.put(13, message);

        // Add this message to the entries of each recipient, or of each
        // member of a recipient contact list
        for (int scan = 0, limit = message.recipients.size(); scan < limit; scan++) {
            Address recipient;
            if ((recipient = (Address) message.recipients.elementAt(scan)) instanceof NameElement ||
                    recipient instanceof UserRecord) {
                Vector queue = recipient.getEntries();
                // Inserted at the front only once, so a resend does not add duplicate entries.
                if (queue.indexOf(message) == -1) {
                    queue.insertElementAt(message, 0);
                }
            }
            else if (recipient instanceof ContactList) {
                ContactList list = ((ContactList) recipient);
                for (int scan2 = 0; scan2 < list.items.size(); scan2++) {
                    Vector queue = list.getItem(scan2).getEntries();
                    if (queue.indexOf(message) == -1) {
                        queue.insertElementAt(message, 0);
                    }
                }
            }
        }

        // Send the request and dispatch the message
        Vector queue = new Vector();
        queue.addElement(message);
        // Stage 1 is set before sending; onResponse() moves it to 2 or 6.
        message.stage = 1;
        dataManager.sendPacket(root);
        // The UI sees the outgoing message immediately, before any response.
        dataManager.sendResult(31, dataManager.emptyResult, queue);

    }

    // Handles the response to a sent message: stage 2 when the result
    // code is 200, else stage 6, then delivers the result.
    protected final void onResponse(ResourceTable response, ResourceTable request) {

        Vector readyElements = new Vector();
        Vector dispatchList = new Vector();

        Result result = DataManager.parseResult((ResourceTable) response.getValue(42));

        // Find message data
        TextMessage message;
        dispatchList.addElement(message = ((TextMessage) request.getValue(13)));

        // Set status
        if (result.code == 200L) {
            message.stage = 2;
            // Only the first recipient is added, which matches the one-recipient rule in
            // sendMessage().
            readyElements.addElement((message.recipients.elementAt(0)));
        }
        else {
            message.stage = 6;
        }

        // Deliver result to UI
        dataManager.dispatch(request, response, result, dispatchList);
    }

    // Handles an incoming message: resolves the sending user, delivers the
    // message and replies with its transaction id.
    protected final void handleRequest(ResourceTable request, ResourceTable reply) {

        Vector queue = new Vector();

        // Find message data
        TextMessage message;
        queue.addElement(message = ((TextMessage) request.getValue(13)));
        // Stage 4 marks a received message.
        message.stage = 4;

        ResourceTable inband;
        if ((inband = request.getTable(1555)).hasKey(27)) {
            message.transactionId = inband.getString(27); // used in the response
        }
        if (inband.hasKey(28)) { // read but not used
            inband.getString(28);
        }
        ResourceTable payload;
        ResourceTable from = (payload = inband.getTable(44)).getTable(57);

        // Now find the FROM profile in the address cache.
        NameElement user;
        // An unknown sender is parsed from its address and added to the response table; if parsing
        // fails, the message keeps the blank user made for it, which is in no list.
        if ((user = dataManager.findContact(from.getString(58))) == null) {
            // Construct locally cached user name here
            try {
                user = new NameElement(null);
                user.parse(from.getString(58));

                message.sender = user;
                dataManager.responseTable.addItem(user);
                queue.addElement((user));
                // The new user and the table are delivered with the message so the UI can show the
                // new contact.
                queue.addElement((dataManager.responseTable));
            }
            catch (WvException ex) {
                // No action
            }
        }
        if (user != null) {
            // Now assign the message to the appropriate user
            message.sender = user;
            user.getEntries().insertElementAt(message, 0);
        }

        message.addRecipient(dataManager.getSettings());

        if (inband.hasKey(17)) {
            Calendar time = ((Calendar) inband.getValue(17));
        }
        if (inband.hasKey(60)) {
            // read but not used
            inband.getLong(60);
        }

        // The message is delivered before the reply is sent, so a failed reply still leaves the
        // message shown.
        dataManager.dispatch(reply, request, dataManager.emptyResult, queue);

        try {
            // Send the response
            String channel = request.getString(53);
            ResourceTable root = dataManager.buildRequest(1554L, channel, "Response", "Inband");
            // The reply carries the incoming message id; it is left out if the request had none.
            if (message.transactionId != null) {
                root.put(27, message.transactionId);
            }
            dataManager.sendPacket(root);
        }
        catch (WvException ex) {
            DataManager.logError(ex);
            return;
        }
    }

}
