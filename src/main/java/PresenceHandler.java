/*
 * Builds and sends roster and presence requests through the shared DataManager session, and
 * applies the server's answers to the local contact list, the response table and individual
 * contact entries. Each outgoing method gets a request from session.buildRequest with a numeric
 * kind, fills keyed ResourceTable fields and calls sendPacket. Each incoming handler reads the
 * same keys back, changes the affected lists or entries, and collects every changed object into a
 * pending Vector. That Vector goes to session.dispatch or session.sendResult, or is stored on the
 * request under key 32769. sendRosterAdd tags its request with key 32771 for a new entry or 32772
 * for a rename, and handleRequest branches on those same keys.
 */
import java.util.Vector;

public final class PresenceHandler {
  /**
   * Shared session that every method builds, sends and dispatches through; it is set once by the
   * constructor and never replaced.
   */
  private DataManager session;
  
  /**
   * Set only by sendRosterAdd: 1 when the entry's address is not yet in the list (an add), 2 when
   * it already is (a rename).
   */
  private int presenceState = 0;
  
  private int pendingCount = 0;
  
  public PresenceHandler(DataManager mgr) {
    session = mgr;
  }
  
  /**
   * Sends a kind-1040 request with no fields beyond those buildRequest sets.
   */
  public final void requestRoster() {
    ResourceTable request = session.buildRequest(1040L, null, "Request", "Inband");
    session.sendPacket(request);
  }

  /**
   * Returns false when there is no request or parsing fails; in either case the dispatched result
   * carries code 1000 instead of 200.
   */
  protected final boolean handleReply(ResourceTable reply, ResourceTable request) {
    // Both values start at success; a null request switches them to failure before any parsing, so
    // reply is not read in that case.
    long resultCode = 200;
    boolean status = true;
    if (request == null) {
      status = false;
      resultCode = 1000;
    }
    if (status) {
      try {
        // Key 1034 holds a single address string and takes precedence over key 12, which holds a
        // Vector of which only the first element is parsed. If neither key is present nothing is
        // parsed and status stays true.
        if (reply.hasKey(1034)) {
          String listStr = (String)reply.getValue(1034);
          session.requestTable.parse(listStr);
        }
        else if (reply.hasKey(12)) {
          Vector lists = (Vector)reply.getValue(12);
          String listAddress = (String)lists.elementAt(0);
          session.requestTable.parse(listAddress);
        }
      }
      catch (WvException we) {
        // A requestTable that fails to parse is reported with the same failure code as a missing
        // request.
        status = false;
        resultCode = 1000;
      }
    }
    // A result is dispatched here only outside the login state machine.
    if (!session.recovering) {
      // On success pending carries the updated requestTable so listeners see the new list; on
      // failure pending stays empty and only the code reports the error.
      Result result = new Result();
      Vector pending = new Vector();
      if (status) {
        // On success the shared empty result replaces the new Result, so its code field is not
        // set.
        result = session.emptyResult;
        pending.addElement(session.requestTable);
      }
      else {
        result.code = resultCode;
      }
      session.dispatch(request, reply, result, pending);
    }
    return status;
  }
  
  public final void sendRosterCreate() {
    // Kind 1032 carries only the address of session.requestTable under key 12.
    ResourceTable request = session.buildRequest(1032L, null, "Request", "Inband");
    request.put(12, session.requestTable.getAddress());
    session.sendPacket(request);
  }
    
  public final void sendRosterRequest(ContactList list) {
    // Kind 1046 with only the list address and no change payload.
    ResourceTable request = session.buildRequest(1046L, null, "Request", "Inband");
    request.put(12, list.getAddress());
    session.sendPacket(request);
  }
  
  /**
   * A null entry sends nothing. The payload nests key 7, then key 32, then a Vector holding one
   * item with the name under 30 and the address under 58. The entry object itself also rides on
   * the request so handleRequest can apply it to the local list.
   */
  public final void sendRosterAdd(ContactList list, NameElement entry) {
    if (entry == null) {
      return;
    }
    ResourceTable request = session.buildRequest(1046L, null, "Request", "Inband");
    request.put(12, list.getAddress());
    ResourceTable inner = new ResourceTable();
    request.put(7, inner);
    Vector nicks = new Vector();
    inner.put(32, nicks);
    ResourceTable item = new ResourceTable();
    item.put(30, entry.getName());
    item.put(58, entry.getAddress());
    nicks.addElement(item);
    // findByName is called with the entry's address. A match means a rename (key 32772, state 2);
    // no match means an add (key 32771, state 1).
    NameElement existing = list.findByName(entry.getAddress());
    if (existing != null) {
      request.put(32772, entry);
      presenceState = 2;
    }
    else {
      request.put(32771, entry);
      presenceState = 1;
    }
    session.sendPacket(request);
  }
  
  public final void sendRosterRemove(ContactList list, NameElement entry) {
    if (entry == null) {
      return;
    }
    // Same kind 1046 as an add, but the payload is key 41, then key 58, then a Vector with one
    // address string, and no entry object is attached.
    ResourceTable request = session.buildRequest(1046L, null, "Request", "Inband");
    request.put(12, list.getAddress());
    ResourceTable inner = new ResourceTable();
    request.put(41, inner);
    Vector addresses = new Vector();
    inner.put(58, addresses);
    String address = entry.getAddress();
    addresses.addElement(address);
    session.sendPacket(request);
  }
  
  /**
   * Chooses its action from the request's keys: key 7 with 32771 adds an entry, key 7 with 32772
   * renames one, key 41 removes one, and anything else syncs the whole list from reply key 31
   * through collectResults. Every changed object ends up in pending, which is stored on the
   * request under key 32769, and the method always returns true.
   */
  protected final boolean handleRequest(ResourceTable reply, ResourceTable request) {
    String userName = null;
    Vector pending = new Vector();
    if (request.hasKey(12)) {
      userName = request.getString(12);
    }
    ContactList myList = session.getRequestTable();
    if (request.hasKey(7)) {
      ResourceTable xmlContent = (ResourceTable)request.getValue(7);
      if (xmlContent.hasKey(32)) {
        Vector entries = (Vector)xmlContent.getValue(32);
        if (request.hasKey(32771)) {
          NameElement added = (NameElement)request.getValue(32771);
          ContactList responses = session.getResponseTable();
          ResourceTable first = (ResourceTable)entries.firstElement();
          boolean responded = false;
          try {
            // An added entry that was waiting in the response table is taken out of it first, and
            // the response table is reported only when that removal succeeded. A WvException from
            // either call leaves the remaining objects out of pending.
            responded = responses.removeItem(added);
            if (responded) {
              pending.addElement(responses);
            }
            myList.addItem(added);
            pending.addElement(myList);
            pending.addElement(added);
          }
          catch (WvException ex) {}
        }
        else if (request.hasKey(32772)) {
          NameElement renamed = (NameElement)request.getValue(32772);
          String address = renamed.getAddress();
          NameElement entry;
          // The entry is found by address and given the new name. The boolean from reposition
          // decides whether the whole list is reported in addition to the entry.
          entry = myList.findByName(address);
          entry.setExplicitName(renamed.getName());
          boolean reposition = myList.reposition(entry);
          if (reposition) {
            pending.addElement(myList);
          }
          pending.addElement(entry);
        }
      }
    }
    else if (request.hasKey(41)) {
      ResourceTable xmlContent = (ResourceTable)request.getValue(41);
      Vector entries = (Vector)xmlContent.getValue(58);
      // Only the first address in the Vector is removed. The list is queued before the removal is
      // attempted, so it stays in pending even when findByName or removeItem throws.
      if (entries.size() > 0) {
        pending.addElement(myList);
      }
      String name = (String)entries.firstElement();
      try {
        NameElement entry = myList.findByName(name);
        myList.removeItem(entry);
        pending.addElement(entry);
      }
      catch (WvException ex) {}
    }
    else {
      if (reply.hasKey(31)) {
        ResourceTable xmlContent = (ResourceTable)reply.getValue(31);
        if (reply.hasKey(32)) {
          Vector users = (Vector)reply.getValue(32);
        }
      }
      if (reply.hasKey(31)) {
        // A full sync replaces pending with the objects collectResults reports.
        pending = collectResults(reply, myList);
      }
    }
    // Results reach the caller on the request itself rather than through the return value.
    request.put(32769, pending);
    return true;
  }
  
  /**
   * Reconciles local with the server's users under reply key 31, then key 32. Each user is taken
   * from local, else from the response table, else created, and is collected in added. Whatever
   * stays in local afterwards moves to the response table, and added is then put back into local.
   * Example: local {a, b} and server {a, c} gives a taken from local, c created, b moved to
   * responses, and local ending as {a, c}.
   */
  private Vector collectResults(ResourceTable reply, ContactList local) {
    Vector pending = new Vector();
    NameElement entry = null;
    ContactList added = new ContactList();
    // missing refers to the same object as local, not a copy, so every removal from it shrinks
    // local itself.
    ContactList missing = local;
    ResourceTable xmlContent = (ResourceTable)reply.getValue(31);
    if (xmlContent.hasKey(32)) {
      Vector users = (Vector)xmlContent.getValue(32);
      if (users.size() > 0) {
        // The local list is reported only when the server sent at least one user.
        pending.addElement(local);
      }
      for (int i = 0; i < users.size(); i++) {
        ResourceTable user;
        user = (ResourceTable)users.elementAt(i);
        String userName;
        userName = user.getString(58);
        boolean inContacts = false;
        boolean inResponses = false;
        try {
          entry = local.findByName(userName);
          inContacts = !(entry == null);
        }
        catch (WvException ex) {}
        if (!inContacts) {
          try {
            entry = session.responseTable.lookup(userName);
            inResponses = !(entry == null);
          }
          catch (WvException ex) {}
        }
        if (!inContacts && !inResponses) {
          // A user unknown to both lists becomes a new entry parsed from address 58 and named from
          // key 30; a parse failure skips that user.
          NameElement newEntry = new NameElement(null);
          try {
            newEntry.parse(user.getString(58));
            newEntry.setExplicitName(user.getString(30));
            added.addItem(newEntry);
          }
          catch (WvException ex) {}
        }
        else if (inContacts) {
          try {
            missing.removeItem(entry);
            added.addItem(entry);
          }
          catch (WvException ex) {}
        }
        else if (inResponses) {
          try {
            session.responseTable.removeItem(entry);
            added.addItem(entry);
          }
          catch (WvException ex) {}
        }
      }
      // Contacts absent from the server list move to the response table, last first, as each
      // move shortens the list
      for (int i = missing.items.size() - 1; i >= 0; i--) {
        try {
          entry = missing.getItem(i);
          missing.removeItem(entry);
          session.responseTable.addItem(entry);
        }
        catch (WvException ex) {}
      }
      // Entries go back into local in the order the server listed them.
      for (int i = 0; i < added.items.size(); i++) {   
        try {
          local.addItem(added.getItem(i));
        }
        catch (WvException ex) {}
      }
    }
    return pending;
  }
  
  /**
   * Kind 1053 carries the optional list address under key 12 and a Vector under key 57 of tables
   * holding each address under 58; entries with a null address are skipped. Every element of
   * entries must be a NameElement.
   */
  public final void subscribePresence(Vector entries, String listAddress) {
    ResourceTable request;
    request = session.buildRequest(1053L, null, "Request", "Inband");
    if (listAddress != null) {
      request.put(12, listAddress);
    }
    if (entries != null && entries.size() > 0) {
      Vector users = new Vector(entries.size());
      Vector groups = new Vector(entries.size());
      request.put(57, users);
      for (int i = 0; i < entries.size(); i++) {
        Address entry = (NameElement)entries.elementAt(i);
        if (entry.getAddress() != null) {
          ResourceTable user = new ResourceTable();
          user.put(58, entry.getAddress());
          users.addElement(user);
        }
      }
    }
    ResourceTable inner = new ResourceTable();
    ResourceTable outer = new ResourceTable();
    // One empty table is placed under three attribute keys and a separate one under 1316; these
    // are the four attributes handlePresenceList parses.
    outer.put(1313, inner);
    outer.put(1323, inner);
    outer.put(1288, inner);
    outer.put(1316, new ResourceTable());
    request.put(35, outer);
    session.sendPacket(request);
  }
  
  public final void unsubscribePresence(Vector entries, String listAddress) {
    ResourceTable request;
    // Kind 1048 carries only the user Vector. Unlike subscribePresence, entries must not be null
    // because its size is read without a check.
    request = session.buildRequest(1048L, null, "Request", "Inband");
    if (entries.size() > 0) {
      Vector users = new Vector(entries.size());
      Vector groups = new Vector(entries.size());
      request.put(57, users);
      for (int i = 0; i < entries.size(); i++) {
        Address entry = (NameElement)entries.elementAt(i);
        if (entry.getAddress() != null) {
          ResourceTable user = new ResourceTable();
          user.put(58, entry.getAddress());
          users.addElement(user);
        }
      }
    }
    try {
      session.sendPacket(request);
    }
    catch (WvException ex) {
      Result failure = new Result();
      failure.code = 1000;
      // A send failure is reported as status 23 with code 1000 on the shared pending queue.
      session.sendResult(23, failure, DataManager.pendingQueue);
    }
  }
  
  /**
   * Reads the sender from key 53 and the presence items from key 34. For each item whose address
   * matches a known contact, builds a fresh EntryList from its attributes and merges it into the
   * contact's list. Any exception anywhere turns the result into code 1000, and whatever pending
   * has collected so far is still dispatched.
   */
  protected final void handlePresenceList(ResourceTable simple, ResourceTable outerTable) {
    Result result = null;
    String sender = "";
    Vector pending = DataManager.pendingQueue;
    try {
      sender = simple.getString(53);
      Vector presenceList = (Vector)simple.getValue(34);      
      for (int i = 0; i < presenceList.size(); i++) {
        ResourceTable item = (ResourceTable)presenceList.elementAt(i);
        String contact = item.getString(58);
        NameElement entry = session.findContact(contact);
        if (entry != null) {
          // The online state is saved before the merge so listeners can compare old and new.
          entry.wasOnline = entry.isOnline();
          EntryList oldEntries = entry.entryList;
          EntryList newEntries = new EntryList();
          if (item.hasKey(35)) {
            Vector attributes = (Vector)item.getValue(35);
            for (int j = 0; j < attributes.size(); j++) {
              ResourceTable attributeTable = (ResourceTable)attributes.elementAt(j);
              if (attributeTable.hasKey(1313)) {
                ResourceTable onlineStatus = (ResourceTable)attributeTable.getValue(1313);
                // Key 38 becomes the slot's status flag, and key 36 picks "T" or "F" as the text
                // of slot 0.
                boolean status = onlineStatus.getBoolean(38);
                if (onlineStatus.getBoolean(36)) {
                  newEntries.put(0, "T", status);
                }
                else {
                  newEntries.put(0, "F", status);
                }
              }
              if (attributeTable.hasKey(1323)) {
                ResourceTable statusText = (ResourceTable)attributeTable.getValue(1323);
                boolean status = statusText.getBoolean(38);
                String value = "";
                if (statusText.hasKey(36)) {
                  value = statusText.getString(36);
                }
                // Slot 1 holds the status text and slot 3 the alias; a missing key 36 stores an
                // empty string.
                newEntries.put(1, value, status);
              }
              if (attributeTable.hasKey(1288)) {
                ResourceTable alias = (ResourceTable)attributeTable.getValue(1288);
                boolean status = alias.getBoolean(38);
                String value = "";
                if (alias.hasKey(36)) {
                  value = alias.getString(36);
                }
                newEntries.put(3, value, status);
              }
              if (attributeTable.hasKey(1316)) {
                ResourceTable preferredContacts = (ResourceTable)attributeTable.getValue(1316);
                // When enabled, each method under 1287 is mapped by name to a type code (IM 103,
                // SMS 101, MMS 102, EMAIL 104, CALL 100) and unknown names are skipped. When
                // disabled, a single disabled IM placeholder is added instead.
                boolean globalEnabled = preferredContacts.getBoolean(38);
                if (globalEnabled) {
                  if (preferredContacts.hasKey(1287)) {
                    Vector methods = (Vector)preferredContacts.getValue(1287); 
                    for (int k = 0; k < methods.size(); k++) {
                      ResourceTable method = (ResourceTable)methods.elementAt(k);
                      int type = -1;
                      String methodName = method.getString(1315);
                      if (methodName.equals("IM")) {
                        type = 103;
                      }
                      else if (methodName.equals("SMS")) {
                        type = 101;
                      }
                      else if (methodName.equals("MMS")) {
                        type = 102;
                      }
                      else if (methodName.equals("EMAIL")) {
                        type = 104;
                      }
                      else if (methodName.equals("CALL")) {
                        type = 100;
                      }
                      else {
                        continue;
                      }
                      String address = "";
                      if (method.hasKey(1291)) {
                        address = method.getString(1291);
                      }
                      String methodStatus = (method.getString(1331));
                      boolean calculatedStatus;
                      // Only the exact string OPEN counts as available. Priority defaults to 255
                      // when key 1330 is absent.
                      if (methodStatus.equals("OPEN")) {
                        calculatedStatus = true;
                      }
                      else {
                        calculatedStatus = false;
                      }
                      String name = "";
                      int priority = 255;
                      if (method.hasKey(1328)) {
                        name = method.getString(1328);
                      }
                      if (method.hasKey(1330)) {
                        priority = method.getInt(1330);
                      }
                      newEntries.add(type, address, globalEnabled, priority, name, calculatedStatus);
                    }
                  }
                }
                else {
                  newEntries.add(103, "", false, 0, "", false);
                }
              }
            }
          }
          oldEntries.merge(newEntries);
          // The first updated contact swaps the shared queue for a private Vector, so nothing is
          // ever added to DataManager.pendingQueue here. With no known contacts, dispatch receives
          // the shared queue unchanged.
          if (pending == DataManager.pendingQueue) {
            pending = new Vector();
          }
          pending.addElement(entry);
        }
      }
      result = session.emptyResult;
    }
    catch (Exception ex) {
      result = new Result(1000, "Invalid presence information received.");
      ex.printStackTrace();
    }
    session.dispatch(outerTable, simple, result, pending);
    // The sender gets the same result even on failure; if reading key 53 threw, sender is still
    // the empty string.
    session.sendRequest(sender, result);
  }
  
  /**
   * Replies to the sender first. If the requester under key 58 is not a contact, a parsed entry is
   * added to the response table and both are reported. The status-33 result is sent in every case,
   * possibly with an empty pending, and then a kind-1050 request goes out with the requester's
   * address and key 5 set to true.
   */
  public final void acknowledgeSubscribe(ResourceTable request) {
    String sender = request.getString(53);
    session.sendRequest(sender, session.emptyResult);
    // A requester who is not a contact waits in the response table until this user adds him.
    Vector pending = new Vector();
    if (session.findContact(request.getString(58)) == null) {
      NameElement user = new NameElement(null);
      user.parse(request.getString(58));
      session.responseTable.addItem(user);
      pending.addElement(session.responseTable);
      pending.addElement(user);
    }
    session.sendResult(33, session.emptyResult, pending);
    ResourceTable res = session.buildRequest(1050L, null, "Request", "Inband");
    res.put(58, request.getString(58));
    res.put(5, true);
    session.sendPacket(res);
  }
  
  /**
   * Builds the key-35 presence table from the list: slot 1 goes to 1323, slot 3 to 1288, and group
   * 2 to the 1316 method list. Each part has its own try, so a slot that find cannot locate just
   * omits that attribute. A null list sends the request with no presence and no list attached
   * under 32768.
   */
  public final void sendPresenceUpdate(EntryList list) {
    Vector methods = new Vector();
    ResourceTable request = session.buildRequest(1052L, null, "Request", "Inband");
    if (list != null) {
      ResourceTable presence = new ResourceTable();
      try {
        Entry e = list.find(1);
        ResourceTable statusTextTable = new ResourceTable();
        statusTextTable.put(38, e.enabled);
        if (e.text != null) {
          statusTextTable.put(36, e.text);
        }
        else {
          statusTextTable.put(36, "");
        }
        presence.put(1323, statusTextTable);
      }
      catch (WvException wve) {}
      try {
        Entry e = list.find(3);
        ResourceTable aliasTable = new ResourceTable();
        aliasTable.put(38, e.enabled);
        if (e.text != null) {
          aliasTable.put(36, e.text);
        }
        else {
          aliasTable.put(36, "");
        }
        presence.put(1288, aliasTable);
      }
      catch (WvException wve) {}
      try {
        boolean enableStatus = false;
        Vector groupEntries = list.getGroupEntries(2);
        // Methods are enabled if any group-2 entry has non-empty text, and the methods Vector is
        // filled in place after it is stored. Example: texts "" and "x" give enableStatus true,
        // and only the "x" entry becomes a method.
        for (int i = 0; !enableStatus && i < groupEntries.size(); i++) {
          Entry e = (Entry)groupEntries.elementAt(i);
          if (e.text != null && e.text.length() > 0) {
            enableStatus = true;
          }
        }
        ResourceTable preferredTable = new ResourceTable();
        preferredTable.put(1287, methods);
        preferredTable.put(38, enableStatus);
        presence.put(1316, preferredTable);
        if (enableStatus) {
          for (int i = 0; i < groupEntries.size(); i++) {
            Entry e = (Entry)groupEntries.elementAt(i);
            if (e.text != null && e.text.length() != 0) {
              ResourceTable methodTable = new ResourceTable();
              // The reverse of the name-to-code mapping in handlePresenceList. A code outside the
              // five leaves key 1315 unset, yet the method is still added.
              switch (e.code) {
                case 103:
                  methodTable.put(1315, "IM");
                  break;
                case 101:
                  methodTable.put(1315, "SMS");
                  break;
                case 102:
                  methodTable.put(1315, "MMS");
                  break;
                case 100:
                  methodTable.put(1315, "CALL");
                  break;
                case 104:
                  methodTable.put(1315, "EMAIL");
                  break;
                default:
                  break;
              }
              methodTable.put(1291, e.text);
              if (e.visible) {
                methodTable.put(1331, "OPEN");
              }
              else {
                methodTable.put(1331, "CLOSED");
              }
              if (e.description != null) {
                methodTable.put(1328, e.description);
              }
              if  ((e.level != -1)) {
                // A level of -1 omits the priority, which the reading side then treats as 255.
                methodTable.put(1330, (long)e.level);
              }
              methods.addElement(methodTable);
            }
          }
        }
      }
      catch (WvException wve) {}
      request.put(35, presence);
      request.put(32768, list);
    }
    session.sendPacket(request);
  }  
}
