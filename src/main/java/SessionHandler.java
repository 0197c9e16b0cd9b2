/*
 * Runs the client's session with the server through the shared DataManager. authenticate sends the
 * login, and processAnswer reads the login answer, keeps the session id and schedules the
 * heartbeat timer. sendCapabilities and sendHeaders make requests whose answers handleResponse and
 * storeHeaders copy into table. AlarmScheduler calls back onAlarm for timer 12 (heartbeat) and
 * timer 11 (poll). endSession and resetSession cancel those timers. The handlers take a response
 * together with its matching request, which is null when nothing matched. They share session state
 * held on DataManager: settings, sessionId, sessionKey, recovering, polling and keepAliveEnabled.
 */
import java.util.Calendar;
import java.util.NoSuchElementException;
import java.util.TimeZone;
import java.util.Vector;

/** 
 * This class implements the session behavior: login, logout, 
 * responses, headers, capabilities and the session timers.
 */
public final class SessionHandler implements TimerCallback
{ 
  /** 
   * Header and capability values received from the server. 
   */
  ResourceTable table;

  /** 
   * The data manager. 
   */
  private DataManager dataManager;


  /**
   * Starts with an empty table; it fills only through storeHeaders and the capability walk in
   * handleResponse, and startTimer reads its key 782.
   */
  public SessionHandler(DataManager dataManager) 
  {
    this.dataManager = dataManager;
    table = new ResourceTable();
  }

  /**
   * Returns false only when no request matched; otherwise true, even when the response carries no
   * capability document. Capabilities are read from the path 273 then 572, the same nesting
   * sendCapabilities builds.
   */
  protected final boolean handleResponse(ResourceTable response, ResourceTable request) 
  {
    ResourceTable document;

    boolean ok = true; 

  /*
   *  check if this is response to our request.
   */
    if (request == null) ok = false;

  /*
   *  read the capability document
   */
    if ( ok && response.hasKey(273) )
    {
      document = (ResourceTable) response.getValue(273);
      if ( document.hasKey(572) )
      {
        document = (ResourceTable) document.getValue(572);
        // Each helper reads a different branch of the same node document (529, 559 and 547), so
        // the order of the three calls does not change what ends up in table.
        addGroupNodes(document);
        addRecordNodes(document);
        addEntryNodes(document);
      }
    }

    return ok;
  }

  /**
   * Advertises what the client supports as nested tables: 273 holds 572, which holds one branch
   * per node kind under 529, 559 and 547, the keys the add helpers look for in the answer. The
   * leaf tables are empty, and the answer is read by presence of keys alone.
   */
  protected final void sendCapabilities() 
  {
    ResourceTable request = 
      dataManager.buildRequest(302, null, "Request", "Inband");
    dataManager.addSessionInfo(request);

							// specify the output variables
    request.put(262, false);
							// specify the set of capabilities
    ResourceTable document = new ResourceTable();
    request.put(273, document);
							// specify the node capabilities
    ResourceTable nodeCaps = new ResourceTable();
    document.put(572, nodeCaps);
							// specify the root capabilities
    ResourceTable root = new ResourceTable();
    nodeCaps.put(529, root);

  // specify the group node capabilities
    ResourceTable groupNode = new ResourceTable();
    ResourceTable groupNodeOverride = new ResourceTable();
    groupNode.put(524, 
                             groupNodeOverride);
    groupNodeOverride.put(532, 
                             new ResourceTable());
    groupNodeOverride.put(523, 
                             new ResourceTable());
    groupNodeOverride.put(553, 
                             new ResourceTable());
    ResourceTable groupNodeCreation = new ResourceTable();
    groupNode.put(557, 
                             groupNodeCreation);
    groupNodeCreation.put(539, 
                             new ResourceTable());
    groupNodeCreation.put(560, 
                             new ResourceTable());
    ResourceTable groupNodeSelectCriteria = new ResourceTable();
    groupNode.put(558, 
                             groupNodeSelectCriteria);
    groupNodeSelectCriteria.put(537, 
                             new ResourceTable());
    groupNodeSelectCriteria.put(571, 
                             new ResourceTable());
    nodeCaps.put(559, groupNode);

  // specify the content node capabilities
    ResourceTable contentNode = new ResourceTable();
    ResourceTable contentNodeCreation = new ResourceTable();
    contentNode.put(549, 
                             contentNodeCreation);
    contentNodeCreation.put(554, 
                             new ResourceTable());               // empty
    ResourceTable contentNodeOptions = new ResourceTable();
    contentNode.put(548, 
                             contentNodeOptions);
    contentNodeOptions.put(556, 
                             new ResourceTable());               // empty
    contentNodeOptions.put(555, 
                             new ResourceTable());               // empty
    nodeCaps.put(547, contentNode);

  // send the request
    dataManager.sendPacket(request);
  }

  protected final boolean processAnswer(ResourceTable response, ResourceTable request) 
  {
    ResourceTable answer = null;

    String description = null;

    long resultCode = 200;

    boolean ok = true; 
    boolean acknowledge = false;

  /*
   *  check if this is response to our request.
   */
    if (request == null) ok = false;

  /*
   *  read result code. Unless it's OK indicates an error.
   */
    if ( ok && response.hasKey(42) )
      answer = (ResourceTable) response.getValue(42);
    else
    {
      // A missing request or a missing key 42 both end here, so the code reported below is 1000 in
      // either case.
      ok = false;
      resultCode = 1000;
    }

  /*
   *  if there is a response, read the session information.
   */
    if (ok && answer != null) 
    {
      resultCode = answer.getInt(11);

      // A 201 still counts as success when its list under 19 has an entry coded 599. That entry's
      // text under 18, if any, goes to the client history, and the scan stops at the first match.
      if ( resultCode == 201 && answer.hasKey(19))
      {
        Vector verification = (Vector) answer.getValue(19);

        for ( int i = 0; i < verification.size(); i++ )
        {
          ResourceTable entry = (ResourceTable) verification.elementAt(i);
  
          if ( entry.getInt(11) == 599 ) 
          { 
            acknowledge = true;
            if ( entry.hasKey(18) )
            {
              description = (String) entry.getValue(18);
              dataManager.client.pushHistory(description, false); 
            }
            break;
          }
        }
      }

      // Any code other than 200, unless acknowledged above, fails and takes the answer's own
      // description from 18. The success branch still fails when the response has no session id
      // under 47.
      if ( resultCode != 200 && !acknowledge ) 
      {
        ok = false;
        if ( answer.hasKey(18) )   // record description
          description = (String) answer.getValue(18);
      }
      else
      {
/*
 *  If a session identifier is defined in this response, save it.
 */
      if ( response.hasKey(47) )
        dataManager.sessionId = (String) response.getValue(47);
      else  
        ok = false;

/*
 *  If a keep-alive time is present in this response, save it.
 */
      if ( response.hasKey(284) )
      {  
        // The keep-alive time is in seconds: a value of 30 schedules timer 12 after 30000 ms.
        // Timer 12 is cancelled before it is scheduled again, and onAlarm maps it to
        // sendHeartbeat.
        dataManager.keepAliveTime = response.getInt(284);
        dataManager.keepAliveEnabled = true;
        AlarmScheduler.cancel(12);
        AlarmScheduler.schedule(dataManager.keepAliveTime * 1000L, 
            12, this);
      }
    }
  }

  // Only failures are dispatched here; on success nothing is reported. The result carries the last
  // code read and, when one was found, the description.
  if ( !ok ) 
  {
    Result result = new Result();

    result.code = resultCode;

    if (description != null)
      result.name = description;
   
    dataManager.dispatch(request, response, result, dataManager.pendingQueue);
  }

  return ok;
}

  /**
   * Throws 3015 without settings and 3018 without a password. Otherwise it reloads the
   * settings, connects the transport, hands the answers to the login state machine and sends the
   * outband login.
   */
  public final synchronized void authenticate() throws WvException
  {
  /*
   *  If there is no user settings specified, there is nothing to do here.
   */
    if (dataManager.settings == null) throw new WvException(3015);
    // Both checks run before any side effect, so a failure here leaves the transport, the settings
    // mode and the recovering flag untouched.
    UserRecord settings = dataManager.settings;

    if (settings.password == null)
      throw new WvException(3018);

    // The default domain is saved and the settings validated before the transport starts with the
    // server URL taken from those settings.
    dataManager.settings.saveDefaultDomain();
    dataManager.settings.validate();
  /*
   * setup the message transport
   */
    dataManager.transport.setUrl(dataManager.settings.serverUrl + "");
    dataManager.transport.start();
    // Set before the login goes out: until the login ends, the state machine takes the answers
    // and checkResponse leaves them to it.
    dataManager.recovering = true;

  /*
   *  set the login state.
   */
    dataManager.settings.setMode(202);

  /*
   *  set client identifier while we're here...
   */  
    dataManager.sessionKey = addClientId();

  /*
   *  send outband login request.
   */
    ResourceTable request = 
      dataManager.buildRequest(285, null, "Request", "Outband");
    // The login carries the account address under 58, the password under 289 and the newly built
    // client id under 304, the same value kept in sessionKey.
    dataManager.addSessionInfo(request);
    request.put(58, dataManager.settings.toAddressString());
    request.put(289, dataManager.settings.password);
    request.put(304, dataManager.sessionKey);
    dataManager.sendPacket(request);
  }

  /*
   *  Builds the client identifier from the account name and the local time,
   *  keeping at most the last 50 characters.
   */
  private String addClientId()
  {
    // The id has the form primary#YYYYMMDDThhmmss followed by a sign and four offset digits. The
    // part after the primary is 21 characters, so only a primary longer than 29 characters loses
    // leading characters to the 50-character cap.
    StringBuffer buffer = new StringBuffer();
    StringBuffer clientId = new StringBuffer(dataManager.settings.getPrimary() + "#");

    Calendar calendar = Calendar.getInstance();
    calendar.setTimeZone(TimeZone.getDefault());
    TimeZone timeZone = calendar.getTimeZone();

    buffer.append(Integer.toString(calendar.get(Calendar.YEAR)));
    // Calendar.MONTH counts from zero, hence the + 1; each field then goes through pad to a fixed
    // width of two.
    buffer.append(pad(calendar.get(Calendar.MONTH) + 1, '0', 2));
    buffer.append(pad(calendar.get(Calendar.DAY_OF_MONTH), '0', 2));
    buffer.append('T');
    buffer.append(pad(calendar.get(Calendar.HOUR_OF_DAY), '0', 2));
    buffer.append(pad(calendar.get(Calendar.MINUTE), '0', 2));
    buffer.append(pad(calendar.get(Calendar.SECOND), '0', 2));

    // The sign is written separately, so pad only ever sees a non-negative offset.
    int rawOffset = timeZone.getRawOffset();
    if (rawOffset < 0)
    {
      buffer.append('-');
      rawOffset = -rawOffset;
    }
    else
      buffer.append('+');
    buffer.append(pad(rawOffset, '0', 4));

    clientId.append(buffer.toString());
    // Trimming deletes from the front, so the timestamp at the end is always kept whole.
    if (clientId.length() > 50)
      clientId.delete(0, clientId.length() - 50);

    return clientId.toString();
  }

  /**
   * The result is only reported outside the login state machine. The return value is true only for
   * code 200.
   */
  protected final boolean checkResponse(ResourceTable response, ResourceTable request) 
  {
    // By default the result goes to the pending queue. Only a successful save of a 1052 request
    // swaps in a new queue holding just the settings.
    Vector resultQueue = dataManager.pendingQueue;
    Result result;

    // A response without key 42 is treated as code 1000.
    if ( response.hasKey(42) )
      result = dataManager.parseResult(response.getTable(42));
    else
      result = new Result(1000, null);

  /*
   *  Outside the login state machine, handle the request and report
   *  the result.
   */
    if ( !dataManager.recovering )
    {
      // The request type sits under key 65280. Only 1052 has extra handling; every other type goes
      // straight to the dispatch below.
      switch ( request.getInt( 65280 ) )
      {
        case 1052 : 
          if ( result.code == 200 )
          {
            // The entries travel in the request under 32768 and are merged into the stored
            // settings before the settings are saved.
            EntryList entries = (EntryList) request.getValue( 32768 );
  /*
   *  The presence update went through: keep it in the stored settings.
   */  
            dataManager.settings.entryList.merge( entries );
            try 
            {
              RecordStoreHelper store = new RecordStoreHelper();
              store.save(dataManager.settings);
              resultQueue = new Vector( );
              resultQueue.addElement( dataManager.settings );
            }
            catch( WvException wve ) 
            { 
              // A failed save turns the result into 201 with the message of the wrapped 3029
              // error, so the method then returns false even though the server answered 200.
              wve = new WvException(3029, wve, false);
              result.code = 201;
              result.name = wve.buildMessage();
            }
          }
          break;
      }
  /*
   *  Store the requestor information for notification
   */
      dataManager.dispatch(request, response, result, resultQueue);
    }

    // While recovering, nothing is dispatched, but the return value still reflects the code.
    return result.code == 200 ? true : false;
  }

  /**
   * Each header comes from one config setting and is left out when getString throws
   * NoSuchElementException. A partial configuration therefore still sends a request with the
   * headers it has.
   */
  public final void sendHeaders() 
  {
    String value;

    ResourceTable request = 
      dataManager.buildRequest(268, null, "Request", "Inband");
    dataManager.addSessionInfo(request);

							// specify the output variables
    ResourceTable headers = new ResourceTable();
    request.put(266, headers);

    try {
      value = (dataManager.configFile.getString(20)).trim();
      headers.put(1295, value);
    }
    catch (NoSuchElementException error) { }

    try {
      value = dataManager.configFile.getString(21).trim();
      // Any value starting with 'P' sends P; anything else, including an empty string, sends N.
      if (value.length() > 0 && value.charAt(0) == 'P')
        headers.put(779, "P");
      else
        headers.put(779, "N");
    }
    catch (NoSuchElementException error) { }

    try {
      Vector list = new Vector();
      list.addElement((dataManager.configFile.getString(27)).trim());
      headers.put(783, list);
    }
    catch (NoSuchElementException error) { }

    try {
      Vector list = new Vector();
      list.addElement((dataManager.configFile.getString(28)).trim());
      headers.put(784, list);
    }
    catch (NoSuchElementException error) { }

    try {
      Vector list = new Vector();
      list = TextMessage.readAll();
      // When TextMessage.readAll returns an empty list, text/plain is sent as the only entry.
      if (list.size() <= 0)
        list.addElement("text/plain");
      headers.put(775, list);
    }
    catch (NoSuchElementException error) { }

    try {
      headers.put(774, 
                                 Long.parseLong((dataManager.configFile.getString(26)).trim()));
    }
    catch (NoSuchElementException error) { }
    // A blank setting 26 leaves its header out too.
    catch (NumberFormatException error) { }

    try {
      headers.put(787, 
                                 (dataManager.configFile.getString(29)).trim());
    }
    catch (NoSuchElementException error) { }

    try {
      headers.put(778, 
                                 (dataManager.configFile.getString(30)).trim());
    }
    catch (NoSuchElementException error) { }

    dataManager.sendPacket(request);
  }

  /**
   * Copies into table only the keys in metaKeys, plus 777 and 773 from the nested table under 16.
   * Keys the response lacks keep whatever table held before, and keys outside the list are
   * ignored. Returns false only when no request matched.
   */
  protected final boolean storeHeaders(ResourceTable response, ResourceTable request)
  {
    ResourceTable headers;

    boolean ok = true; 

    int[] metaKeys = new int[] { 
    	1295,
	779,
	775,
	776,
	774,
	783,
	780,
	781,
	784,
	787,
	785,
	786,
	782,
	778
    };

  /*
   *  Retrieve the headers and store them in the settings.
   */
    if ( request == null ) ok = false;

    if ( ok && response.hasKey( 266 ) )  
    {
      headers = (ResourceTable) response.getValue( 266 );
      for ( int i = 0; i < metaKeys.length; i++ )
      {
        if ( headers.hasKey(metaKeys[i]) )
          table.put(metaKeys[i], headers.getValue(metaKeys[i]));
      }

      if ( headers.hasKey(16) )
      {
        // headers is reused for the nested table, so nothing from the outer table is read after
        // this point.
        headers = (ResourceTable) headers.getValue( 
            16 );
        if ( headers.hasKey(777) )
          table.put(777, 
              headers.getValue(777));
        if ( headers.hasKey(773) )
          table.put(773, 
              headers.getValue(773));
      }
    }

    return ok;
  }

  /**
   * Runs from the poll timer, so send errors are ignored and no caller sees them.
   */
  public final void sendPoll()
  {
    ResourceTable request = dataManager.buildRequest(290, "", "Request", "Inband");
    try {dataManager.sendPacket(request);} catch (WvException error) {}
  }

  private void sendHeartbeat()
  {
    // Called only from onAlarm for timer 12; send errors are dropped, as in sendPoll.
    ResourceTable request = dataManager.buildRequest(283, null, "Request", "Inband");
    try {dataManager.sendPacket(request);} catch (WvException error) {}
  }

  public final void endSession()
  {
    // The end request goes out first; if sendPacket throws, the timer cancellation below does not
    // run. Each timer is cancelled only when its flag shows it active, and the flag is cleared
    // with it.
    ResourceTable request = dataManager.buildRequest(287, null, "Request", "Inband");
    dataManager.sendPacket(request);

    if (dataManager.keepAliveEnabled)
    {
      AlarmScheduler.cancel(12);
      dataManager.keepAliveEnabled = false;
    }
    if (dataManager.polling)
    {
      AlarmScheduler.cancel(11);
      dataManager.polling = false;
    }
  }

  protected final void resetSession(ResourceTable response, ResourceTable request)
  {
    Result result = null;

    // Returns the session to its starting values: mode 200, state 1, counter zero and no key or
    // id. It then stops both timers and the transport before reporting.
    dataManager.settings.setMode(200);
    dataManager.state = 1;
    dataManager.requestCounter = 0;
    dataManager.sessionKey = null;
    dataManager.sessionId = null;

    if (dataManager.keepAliveEnabled)
    {
      AlarmScheduler.cancel(12);
      dataManager.keepAliveEnabled = false;
    }
    if (dataManager.polling)
    {
      AlarmScheduler.cancel(11);
      dataManager.polling = false;
    }

    dataManager.transport.stop();

    if (request != null)
      request.getInt(65280);

    // The result stays null when the response has no key 42, and it is dispatched either way.
    if ( response.hasKey(42) )
      result = dataManager.parseResult((ResourceTable) response.getValue(42));

    dataManager.dispatch(request, response, result, dataManager.pendingQueue);
  }

  public final void handleKeepAlive(ResourceTable response, ResourceTable request) 
  {
    boolean flush = false;

    Result result = null;

    // Acts only on a response with no matching request; a response that matches a request is
    // neither parsed nor dispatched here.
    if (request == null) flush = true;

  /*
   *  Parse the answer of a response without a pending request
   */
    if (flush)
    {
      result = dataManager.parseResult(
                             (ResourceTable) response.getValue(42));
      // A non-200 answer takes a new keep-alive time from key 306 when present; the response is
      // dispatched whatever the code.
      if (result.code == 200)
        flush = true;
      else
      if (response.hasKey(306))
        dataManager.keepAliveTime = response.getLong(306);
    }

  /*
   *  Store the requestor information for notification
   */
    if (flush)
      dataManager.dispatch(request, response, result, dataManager.pendingQueue);
  }

  public final void onResponse(String id, Result result)
  {
    try
    {
      // Replies to a server request identified by id: the code goes under 11 and the optional name
      // under 18, inside an answer table under 42. Any exception is swallowed, so callers never
      // learn whether the reply was sent.
      ResourceTable response = dataManager.buildRequest(49, id, "Response", "Inband");
      dataManager.addSessionInfo(response);
      ResourceTable answer = new ResourceTable();
      answer.put(11, result.code);
      if (result.name != null)
        answer.put(18, result.name);
      response.put(42, answer);
      dataManager.sendPacket(response);
    }
    catch (Exception error) { }
  }

  public final void onAlarm(int timer) 
  {
    // Timer ids match those used elsewhere: 12 is scheduled in processAnswer for the heartbeat and
    // 11 in startTimer for polling. Any other id is ignored.
    if (timer == 12) 
      sendHeartbeat();
    else  
    if (timer == 11) 
      sendPoll();
  }

  protected final void stopTimer() 
  {
    // Acts only while polling is on; otherwise timer 11 is left alone.
    if (dataManager.polling)
    {
      AlarmScheduler.reschedule(11);
    }
  }

  protected final void startTimer(int timeout)
  {
    // The timeout argument is overwritten. The value comes from key 782 in table, stored by
    // storeHeaders, or is 15 when getInt throws NoSuchElementException. Anything under 15 is
    // raised to 15, so a stored 10 polls every 15000 ms and a stored 60 every 60000 ms.
    try {timeout = table.getInt(782); }
    catch (NoSuchElementException error) { timeout = 15; }
    if (15 > timeout) timeout = 15;
  
  /* init timer */
    dataManager.polling = true;
    AlarmScheduler.schedule(timeout * 1000, 11, this);
  }

  private void addGroupNodes(ResourceTable doc)
  {
    ResourceTable root;

    ResourceTable node;

    // Records which root capabilities the server accepted. For each known key present under 529,
    // table gets a fresh empty table under that same key, so later checks rest on presence alone
    // and the server's values are not kept.
    if (doc.hasKey(529))
    {
      root = (ResourceTable) doc.getValue(529);
      if (root.hasKey(565))
      {
        node = (ResourceTable) root.getValue(565);
        if (node.hasKey(538))
          table.put(538, new ResourceTable());
      }
      if (root.hasKey(564))
      {
        node = (ResourceTable) root.getValue(564);
        if (node.hasKey(568))
          table.put(568, new ResourceTable());
        if (node.hasKey(569))
          table.put(569, new ResourceTable());
      }
      if (root.hasKey(551))
      {
        node = (ResourceTable) root.getValue(551);
        if (node.hasKey(550))
          table.put(550, new ResourceTable());
        if (node.hasKey(521))
          table.put(521, new ResourceTable());
      }
    }
  }

  private void addRecordNodes(ResourceTable doc)
  {
    ResourceTable group, node;

    // Same presence-only copy for the branch under 559, checking 524, 557, 558 and 518 and the
    // keys listed inside each.
    if (doc.hasKey(559))
    {
      group = (ResourceTable) doc.getValue(559);
      if (group.hasKey(524))
      {
        node = (ResourceTable) group.getValue(524);
        if (node.hasKey(532)) 
          table.put(532, new ResourceTable());
        if (node.hasKey(523)) 
          table.put(523, new ResourceTable());
        if (node.hasKey(527)) 
          table.put(527, new ResourceTable());
        if (node.hasKey(553))
          table.put(553, new ResourceTable());
      }
      if (group.hasKey(557))
      {
        node = (ResourceTable) group.getValue(557);
        if (node.hasKey(539))
          table.put(539, new ResourceTable());
        if (node.hasKey(560))
          table.put(560, new ResourceTable());
        if (node.hasKey(520))
          table.put(520, new ResourceTable());
      }
      if (group.hasKey(558))
      {
        node = (ResourceTable) group.getValue(558);
        if (node.hasKey(537))
          table.put(537, new ResourceTable());
        if (node.hasKey(571))
          table.put(571, new ResourceTable());
      }
      if (group.hasKey(518))
      {
        node = (ResourceTable) group.getValue(518);
        if (node.hasKey(522))
          table.put(522, new ResourceTable());
        if (node.hasKey(526))
          table.put(526, new ResourceTable());
        if (node.hasKey(531))
          table.put(531, new ResourceTable());
      }
    }
  }

  private void addEntryNodes(ResourceTable doc)
  {
    ResourceTable group, node;

    // Same presence-only copy for the branch under 547, checking 549, 548 and 546 and the keys
    // inside each.
    if (doc.hasKey(547))
    {
      group = (ResourceTable) doc.getValue(547);
      if (group.hasKey(549))
      {
        node = (ResourceTable) group.getValue(549);
        if (node.hasKey(554))
          table.put(554, new ResourceTable());
        if (node.hasKey(530))
          table.put(530, new ResourceTable());
      }
      if (group.hasKey(548))
      {
        node = (ResourceTable) group.getValue(548);
        if (node.hasKey(566))
          table.put(566, new ResourceTable());
        if (node.hasKey(535))
          table.put(535, new ResourceTable());
        if (node.hasKey(536))
          table.put(536, new ResourceTable());
        if (node.hasKey(561))
          table.put(561, new ResourceTable());
        if (node.hasKey(556))
          table.put(556, new ResourceTable());
        if (node.hasKey(555))
          table.put(555, new ResourceTable());
      }
      if (group.hasKey(546))
      {
        node = (ResourceTable) group.getValue(546);
        if (node.hasKey(540))
          table.put(540, new ResourceTable());
        if (node.hasKey(519))
          table.put(519, new ResourceTable());
      }
    }
  }

  private static String pad(int value, char with, int length)
  {
    // Fixes the decimal digits of value to length characters. Shorter strings are left-filled with
    // the given char, and longer ones keep only their last length digits: pad(7, '0', 2) gives 07
    // and pad(12345, '0', 4) gives 2345.
    StringBuffer buffer = new StringBuffer(Integer.toString(value));

    if (buffer.length() > length)
      buffer.delete(0, buffer.length() - length);
    else
      for (int i = buffer.length(); i < length; i++)
        buffer.insert(0, with);

    return buffer.toString();
  }
}
