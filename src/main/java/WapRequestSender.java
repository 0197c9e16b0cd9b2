/*
 * Encodes request tables as WBXML, posts them over HTTP from one background worker thread, and
 * hands each parsed response or failure to a DataManager. Callers set the URL and manager and then
 * call start(), which creates the worker and blocks until run() has set up the queue. send()
 * appends to that queue and wakes the worker. For each request, processRequest walks the table
 * tree into the shared writer, and postRequest POSTs the bytes, follows 301/307 redirects and, on
 * 200, runs the body through reader and parser. stop() detaches the worker and empties the queue,
 * and the worker exits once it sees it is no longer current.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final public class WapRequestSender extends ElementHandler implements Runnable {
    /**
     * Index of the top of stack, the tables of the elements now open; -1 means empty. writeValue
     * reads stack[0] (the request) and stack[stackTop] (the table being written).
     */
    private int stackTop = -1;
    private WbxmlParser parser;
    private WbxmlReader reader;
    private WbxmlWriter writer;
    private DataManager listener = null;
    private int priority;
    private byte []buffer = null;
    /**
     * Number of UTF-8 bytes that writeValue case 15 put in buffer; case 13 later writes exactly
     * these bytes as opaque data.
     */
    private int bufferLength = 0;
    private int bufferSize;
    private WbxmlEncoder sender, altSender;
    private WvTokenTable tokens;
    /**
     * Caps nesting at 15 levels, since processRequest sizes its per-depth arrays from this length.
     */
    private ResourceTable []stack = new ResourceTable[15];
    /**
     * Once a 301/307 sets redirectUrl, later posts use it instead of url until start() clears it.
     */
    private String url, redirectUrl;
    private Thread worker = null;
    private boolean running = false;
    private Vector queue = new Vector();
    private int sessionId;
    private boolean urlSet = false;

    /**
     * A failure to load the attribute or value token tables raises 2000. A failure to load the
     * encoders or the tag token table is swallowed and leaves those fields null.
     */
    public WapRequestSender(int client, int bufferSize) throws WvException {
	super();
	tokens = new WvTokenTable();
	ResourceTable attribTokens, valTokens;
	try {
	    attribTokens = new ResourceTable("/attribTokens.cfg");
	    valTokens = new ResourceTable("/elementValueTokens.cfg");
	} catch(IOException e) { throw new WvException(2000, e, true); }

	sessionId = client;
	this.bufferSize = bufferSize;
	// Text is capped at bufferSize characters before encoding, and the buffer has three times that
	// many bytes, as a character takes up to three UTF-8 bytes. For example, bufferSize 512 gives a
	// 1536-byte buffer.
	buffer = new byte[bufferSize * 3];
	ResourceTable tagTokens;
	try {
	    sender = (WbxmlEncoder)Class.forName("com.smartfone.wv.DebugXMLSender").newInstance();
	    altSender = (WbxmlEncoder)Class.forName("com.smartfone.wv.DebugXMLSender").newInstance();
	    tagTokens = new ResourceTable("/tagTokens.cfg");
	} catch(Exception ignored) {tagTokens = null; sender = null; altSender = null;}

	writer = new WbxmlWriter(client);
	// Requests are encoded through altSender, while the parser feeds responses to sender.
	writer.encoder = altSender;
	parser = new WbxmlParser();
	parser.tokenTable = tokens;
	parser.stringTable = tagTokens;
	parser.attrTable = attribTokens;
	parser.extensionTable = valTokens;
	// The parser gets its own buffer of 2 * bufferSize bytes, separate from the request buffer.
	parser.buffer = new byte[bufferSize << 1];
	parser.sink = sender;
	reader = new WbxmlReader(parser);
    }

    /**
     * Call before start(), which rejects a null manager. The same listener gets completion
     * callbacks and the parser's events.
     */
    final public void setManager(DataManager lsnr) {
	listener = lsnr;
	parser.listener = lsnr;
    }

    /**
     * Needs setUrl and setManager first, and restarts a running sender. It returns only after the
     * worker has replaced the queue and recorded its priority.
     */
    synchronized final public void start() {
	if (!urlSet || listener == null) throw new IllegalStateException();

	if (running) stop();

	redirectUrl = null;
	Thread w; worker = w = new Thread(this);
	// The lock on w is taken before w.start(), so the worker's notify in run() cannot fire before
	// this thread is in wait(), which releases the lock.
	synchronized(w) {
	    running = true;
	    w.start();
	    try {
		w.wait();
	    } catch (InterruptedException e) {}
	}
    }

    /**
     * Allowed only while stopped, so a running worker never sees the URL change mid-post.
     */
    final public void setUrl(String u) {
	if (running) throw new IllegalStateException();

	if (u == null) throw new IllegalArgumentException();

	url = u;
	urlSet = true;
    }

    /**
     * Clears worker under the queue lock and notifies, so a worker parked in queue.wait() wakes,
     * sees it is no longer current and leaves run(). Pending requests are dropped, and a post
     * already in progress runs to its end.
     */
    synchronized final public void stop() {
	Thread w = worker;
	if (w != null) {
	    synchronized(w) {
		synchronized(queue) {
		    running = false;
		    worker = null;
		    queue.setSize(0);
		    queue.notify();
		}
	    }
	}
	running = false;
    }

    /**
     * Fails with 2004 when the sender is not running. Holding the monitor keeps a send from
     * slipping in while start() is still initialising the queue.
     */
    synchronized final public void send(ResourceTable req)
    throws WvException {
	synchronized(queue) {
	    if (!running)
		throw new WvException(2004, null, true);
	    queue.addElement(req); queue.notify();
	}
    }

    /**
     * Key 65280 gives the root element's tag, which needs a token set. The method writes a fixed
     * envelope of nested tags and then the request tree under namespace 51.
     */
    synchronized private void processRequest(ResourceTable req)
    throws IOException, WvException {
	if (!req.hasKey(65280))
	    throw new WvException(2100, null, false);
	int tag = req.getInt(65280);
	if (tokens.getTokenSet(tag) == null)
	    throw new WvException(2100, null, false);

	try {
	    if (tag == 268) {
		// Make sure the request carries a 266 block with the session id:
		ResourceTable hdr;
		// An existing 266 table is reused and an absent one is created. An existing 773 entry is
		// overwritten with 106, while an absent one stays absent.
		if (!req.hasKey(266)) { hdr = new ResourceTable();
		    req.put(266, hdr);
		} else hdr = req.getTable(266);
		hdr.put(780, 1L);
		hdr.put(781, (long)sessionId);
		if (hdr.hasKey(773))
		    hdr.put(773, 106L);
	    }

	    // Per depth: token index, token set, element tag, position in the current list, current
	    // list, table and namespace id.
	    int
	    depth,
	    tokenIndex[] = new int[stack.length],
	    tokenSets[][] = new int[stack.length][],
	    tags[] = new int[stack.length],
	    listPos[] = new int[stack.length],
	    namespaces[] = new int[stack.length];
	    Vector lists[] = new Vector[stack.length];
	    ResourceTable tables[] = new ResourceTable[stack.length];
	    Object obj; boolean pushed;

	    tokens = tokens.selectDtd(9, null);
	    writer.writeHeader();
	    writer.writeTag(9, true, true);
	    writer.writeByte(196613);
	    writer.writeString("1.1");
	    writer.writeEnd();
	    writer.writeTag(45, false, true);
	    writer.writeTag(46, false, true);
	    writeStringIfPresent(48, req);
	    writeStringIfPresent(47, req);
	    writer.writeEnd();

	    writer.writeTag(50, false, true);
	    writer.writeTag(52, false, true);
	    writeStringIfPresent(54, req);
	    writeStringIfPresent(53, req);
	    writer.writeEnd();
	    writer.writeTag(51, true, true);
	    writer.writeByte(196615);
	    writer.writeString("1.1");
	    writer.writeEnd();
	    tokens = tokens.selectDtd(51, null);
	    // Depth 0 starts with the root tag, its token set, req as its table and namespace 51.
	    tokenIndex[0] = 0; tokenSets[0] = tokens.getTokenSet(tag);
	    listPos[0] = -1; lists[0] = null;
	    tags[0] = tag; namespaces[0] = 51;
	    stackTop = -1; tables[0] = req;

	    // Walk the request tree depth-first, writing one element per table:
	    for (depth = 0; depth >= 0;) {
		pushed = false;
		// An element with a usable token set and a non-empty table is opened and filled. Otherwise
		// the else branch writes it as an empty tag and returns to the parent.
		if ((tokenSets[depth] != null) &&
		(tokenSets[depth] != WvTokenTable.emptyTokens) &&
		(tables[depth].values.size() != 0)) {
		    // Opening happens only on the first visit to a depth: token index 0 with no vector in
		    // progress.
		    if ((tokenIndex[depth] == 0) && (listPos[depth] < 0)) {
			boolean presence = false, hdr;
			// At the root, the content flag is true only if the table holds a key from its token
			// set; deeper elements always claim content.
			if (depth == 0) for (int i = 0;
			(presence==false) &&
			(i < tokenSets[depth].length); i++) {
			    presence = tables[depth].hasKey(tokenSets[depth][i]&0xFFFF);
			}
			else presence = true;
			stack[++stackTop] = tables[depth];
			hdr = needsHeader(tags[depth]);
			writer.writeTag(tags[depth], hdr, presence);
			if (hdr) writeTagHeader(tags[depth]);
		    }
		    while (!pushed && (tokenIndex[depth] < tokenSets[depth].length)) {
			// The low 16 bits of each token-set entry serve both as the table key and as the tag
			// written.
			int token = tokenSets[depth][tokenIndex[depth]]&0xFFFF;
			obj = null;
			// For a Vector value, each element is written under the same token. tokenIndex does not
			// advance until the vector is used up and its list is reset.
			if (lists[depth] != null) {
			    listPos[depth]++;
			    if (listPos[depth] >= lists[depth].size()) {
				listPos[depth] = -1; lists[depth] = null;
			    } else obj = lists[depth].elementAt(listPos[depth]);
			} else if (tables[depth].hasKey(token)) {
			    obj = tables[depth].getValue(token);
			}
			if (obj != null) {
			    if (obj instanceof Vector) {
				lists[depth] = (Vector)obj;
			    } else if (obj instanceof ResourceTable) {
				// A nested table pushes a new depth and leaves the inner loop (pushed), so its
				// children are written before the parent's next token.
				depth++;
				tokenSets[depth] = tokens.getTokenSet(token);
				namespaces[depth] = namespaces[depth - 1];
				// A token that selects its own DTD switches tokens and becomes this depth's
				// namespace, which is restored when the walk returns to this depth.
				if (tokens.selectDtd(token, null) != null) {
				    tokens = tokens.selectDtd(token, null); namespaces[depth] = token;
				}
				if (tokenSets[depth] == null) {
				    WvException x = new WvException(2113, null, false);
				    x.detail = Integer.toString(token);
				    throw x;
				}
				tokenIndex[depth] = 0; listPos[depth] = -1;
				tags[depth] = token;
				tables[depth] = (ResourceTable)obj;
				pushed = true;
			    } else {
				// The token's own set acts as the kind, so it decides how writeTokenValue encodes
				// the value.
				writeTokenValue(tags[depth], tokens.getTokenSet(token), token, obj);
			    }
			}
			// The index advances only when no vector is in progress and nothing was pushed, so a
			// pushed child resumes its parent at the next token.
			if ((lists[depth] == null) && !pushed) tokenIndex[depth]++;
		    }
		} else {
		    boolean hdr = needsHeader(tags[depth]);
		    writer.writeTag(tags[depth], hdr, false);
		    if (hdr) writeTagHeader(tags[depth]);
		    stack[++stackTop] = tables[depth];
		    stackTop--;
		    if ((--depth >= 0) && (lists[depth] == null)) tokenIndex[depth]++;
		    // Back in the parent, its namespace is selected again.
		    if (depth >= 0) tokens.selectDtd(namespaces[depth], null);
		}
		// Closes every level whose tokens are used up, one end tag each, until a level still has
		// tokens. After the root closes, depth reaches -1 and the outer loop stops.
		while (!pushed && (depth >= 0) &&
		( tokenIndex[depth] >= tokenSets[depth].length)) {
		    writer.writeEnd();
		    depth--; stackTop--;
		    if ((depth >= 0) && (lists[depth] == null)) tokenIndex[depth]++;
		    if (depth >= 0) tokens.selectDtd(namespaces[depth], null);
		}
	    }

	    // The encoded request stays in writer; postRequest reads its size and writes it out.
	    writer.drain();
	    if (altSender != null) altSender.flush();
	} catch (WvException ex) { throw ex; }
    }

    /**
     * Writes nothing when the key is absent, so optional envelope strings are simply skipped.
     */
    private void writeStringIfPresent(int tag, ResourceTable req) {
	if (req.hasKey(tag)) {
	    writer.writeTag(tag, false, true);
	    writer.writeString(req.getString(tag));
	    writer.writeEnd();
	}
    }

    /**
     * Handles tokens whose set is customTokens, picking an encoding from the tag, its parent and
     * values in stack.
     */
    private void writeValue(int parent, int tag, Object val)
    throws IOException, WvException {
	String text;
	Content content;

	switch (tag) {
	    case 14:
		if (!val.toString().toLowerCase().equals("none"))
		    throw new WvException(2102, null, false);

		writeTokenValue(parent, WvTokenTable.textTokens, tag, val);
		break;

	    case 61:
		if (parent != 37) {
		    writeTokenValue(parent, WvTokenTable.textTokens, tag, val);
		    break;
		}

		// The boolean form is used only when the enclosing table's key 30 equals "Default".
		text = stack[stackTop].getString(30);
		if (text.equals("Default")) {
		    writeTokenValue(parent, WvTokenTable.booleanTokens, tag, val);
		} else writeTokenValue(parent, WvTokenTable.textTokens, tag, val);
		break;

	    case 36:
		switch (parent){
		    case 1313:
		    case 1320:
			writeTokenValue(parent, WvTokenTable.booleanTokens, tag, val);
			break;
		    default:
			writeTokenValue(parent, WvTokenTable.textTokens, tag, val);
		}
		break;

	    case 13:
		// Case 13 emits the bytes that case 15 encoded, so 15 has to be written earlier in the
		// same request. With bufferLength 0 the tag is written empty.
		content = (Content)val;
		if (bufferLength > 0) {
		    writer.writeTag(tag, false, true);
		    writer.endOpaque(bufferLength).write(buffer,0,bufferLength);
		    writer.finishPending();
		    writer.writeEnd();
		} else writer.writeTag(tag, false, false);
		break;

	    case 15:
		// Convert the charset to UTF-8:
		try {
		// The text comes from the Content at key 13 of the root table. A NoSuchElementException
		// from this lookup becomes 2106.
		content = (Content)stack[0].getValue(13);
		writer.writeTag(tag, false, true);
		if ((text = content.getText(bufferSize)).
		length() > bufferSize)
		    throw new WvException(2114, null, false);

		bufferLength = Utf8Codec.
		encode(buffer, 0, text);
		// The length written is the byte count plus one. For example, "hi" encodes to 2 bytes and
		// writes 3.
		writer.writeLong(bufferLength+1);
		writer.writeEnd(); }
		catch (NoSuchElementException e) {
		    throw new WvException(2106, e, false);
		} break;

	    case 16:
		try {
		content = (Content)stack[0].getValue(13);
		writeTokenValue(parent, WvTokenTable.textTokens, tag, content.getMimeType());
		} catch (NoSuchElementException e) {
		    throw new WvException(2106, e, false);
		}
		break;
	    default:
		writeTokenValue(parent, WvTokenTable.textTokens, tag, val);
	}
    }

    /**
     * Only tag 35 carries a header, and writeTagHeader writes it; the two switches must list the
     * same tags.
     */
    private static boolean needsHeader(int tag) {
	switch (tag) {
	    case 35:
		return true;
	}
	return false;
    }

    private void writeTagHeader(int tag) {
	switch (tag) {
	    case 35:
		writer.writeByte(196614);
		writer.writeString("1.1");
		writer.writeEnd();
		break;
	}
    }

    /**
     * Kind is matched by identity against the WvTokenTable arrays. Byte, Short, Integer and Long
     * values are widened to long, any other type is written as -1, and an unmatched kind gives a
     * tag with no value.
     */
    private void writeTokenValue(int parent, int []kind, int
    tag, Object val) throws IOException, WvException {
	if (kind == WvTokenTable.customTokens) {
	    writeValue(parent, tag, val);
	    return;
	} boolean hasHdr = needsHeader(tag);

	writer.writeTag(tag, hasHdr, true);
	if (hasHdr) writeTagHeader(tag);
	long number;
	if (kind == WvTokenTable.textTokens) {
	    writer.writeString((String)val);
	} else if(kind == WvTokenTable.escapedTokens) {
	    writer.writeEscaped((String)val);
	} else if(kind == WvTokenTable.booleanTokens) {
	    writer.writeBoolean(((Boolean)val).booleanValue());
	} else if(kind == WvTokenTable.longTokens) {
	    if (val instanceof Byte) {
		number = ((Byte)val).byteValue();
	    } else if (val instanceof Short) {
	        number = ((Short)val).shortValue();
	    }  else if (val instanceof Integer) {
		number = ((Integer)val).intValue();
	    } else if(val instanceof Long) {
		number = ((Long)val).longValue();
	    } else number = -1L;
	    writer.writeLong(number);
	} else if (kind == WvTokenTable.dateTokens) {
	    writer.writeDate((Calendar)val);
	} else if(kind == WvTokenTable.stringTokens) {
	    writer.writeString((String)val);
	}
	writer.writeEnd();
    }

    /**
     * With no error given, a parsed root lacking key 65280 turns into 2110. A Throwable from
     * onElement is passed to onFatal as 2003.
     */
    private void completeRequest(ResourceTable req, WvException ex) {
	ResourceTable e = parser.elements[0];

	if ((ex == null) && (e != null) &&
	    !e.hasKey(65280))
	    ex = new WvException(2110, null, false);
	try {
	    listener.onElement(req, e, ex);
	} catch (Throwable t) {
	    try {
	        t = new WvException(2003, t, false);
	        listener.onFatal((WvException)t);
	    } catch (Exception ignored) {}
	}
    }

    /**
     * Encodes once and then posts until a response ends the loop. A redirect sets url so that the
     * next pass reopens at the new location with the same length.
     */
    private void postRequest(ResourceTable req) {
	int len, code;
	boolean ok;
	String url = null, status;
	OutputStream out = null;
	InputStream in = null;
	HttpConnection conn = null;

	try {
	    try {
		processRequest(req);
		len = writer.size();
		ok = true;
	    } catch (IOException e) { throw new WvException(2105, e, false); }

	    while (ok) {
		if (url == null) url = redirectUrl == null ?
		this.url : redirectUrl;
		(conn = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true)).setRequestMethod(HttpConnection.POST);
		conn.setRequestProperty("Content-Type", "application/"+
		"vnd.wv.csp.wbxml");
		conn.setRequestProperty("Content-Length", Integer.toString(len));
		conn.setRequestProperty("Connection", "close");
		conn.setRequestProperty("User-Agent", "Smart VAS J2ME Client 1.0.5");
		// Priority is raised for the transfer and put back to the worker's saved priority on
		// success and in finally.
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		out = conn.openOutputStream();
		writer.writeTo(out);
		code = conn.getResponseCode();
		status = Integer.toString(code)+" ("+conn.getResponseMessage()+")";
		url = null;
		switch (code) {
		case 200: {
		     ok = false;
		     in = conn.openInputStream();
		     boolean done = false;
		     reader.length = conn.getLength();
		     reader.position = 0;
		     // State 0 means the reader is idle; a non-zero state means another parse is in use.
		     synchronized(reader) {
			 if (reader.state != 0)
			     throw new IllegalStateException();
			 reader.state = 1;
		     }
		     try {
			 reader.source = in;
			 // State 1 reads the string table. In state 2 an element is parsed and the state moves
			 // to 3, where the string table is read again. Code 67 in either state ends with 2200.
			 while (reader.fetchByte(done)) {
			     switch (reader.state) {
				 case 1:
				     reader.readStringTable();
				     done = true;
				     break;
				 case 2:
				     switch (reader.currentCode) {
					 // A processing instruction (67) aborts the response with 2200.
					 case 67:
					     throw new WvException(2200, null, false);
					 default:
					     reader.parseElement();
					     reader.state = 3;
					     done = false;
					     break;
				     }
				     break;
				 case 3:
				     switch (reader.currentCode) {
					 case 67:
					     throw new WvException(2200, null, false);
					 default:
					     reader.readStringTable();
					     done = true;
					     break;
				     }
				     break;
			     }
			 }
		     }
		     finally {
			 // Resetting state in finally lets the next post pass the idle check even after a
			 // parse failure.
			 reader.state = 0;
			 reader.charCount = 0;
		     }
		     Thread.currentThread().setPriority(priority);
		     completeRequest(req, null);
		     break;
		}

		// A missing Location header, or an IOException while reading it, gives 2108. The target is
		// kept as redirectUrl for later requests too.
		case 301:
		case 307:
		    try {
			if ((url = conn.getHeaderField("Location")) == null)
			    throw new WvException(2108, null, false);
		    } catch (IOException ex) {
			throw new WvException(2108, ex, false);
		    }
		    if (code != 302) redirectUrl = url;
		    try {
			DataManager t = listener;
		    } catch (Throwable t) {
			try {
			    t = new WvException(2003, t, false);
			    listener.onFatal((WvException)t);
			}catch (Throwable ignored) {}
		    }
		    break;
		// Any other status fails with 2109, carrying the code and message such as "404 (Not
		// Found)" as detail.
		default:
		    WvException x;
		    (x = new WvException(2109, null, false)).
		detail = status;
		    throw x;
		}
	    }
	} catch (WvException ex2) {
	    completeRequest(req, ex2);
	} catch (IOException e) {
	    completeRequest(req, new WvException(1003, e, false));
	} catch (OutOfMemoryError ome) {
	    completeRequest(req, new WvException(2104, ome, false));
	} catch (Throwable t) {
	    completeRequest(req, new WvException(2001, t, false));
	} finally {
	    Thread.currentThread().setPriority(priority);
	    if (out != null) try {out.close();} catch (Exception ignored) {}
	    if (in != null) try {in.close();} catch (Exception ignored) {}
	    if (conn != null) try {conn.close();} catch (Exception ignored) {}
	    // Clearing the parsed root keeps the next request's completeRequest from seeing this
	    // response.
	    parser.elements[0] = null;
	}
    }

    /**
     * Loops until worker no longer points at this thread, which happens after stop() or a restart.
     */
    final public void run() {
	Thread thr;
	ResourceTable res;

	int len;
	boolean active = true;
	thr = Thread.currentThread();
	synchronized(worker) {
	    // Replacing the queue is safe here, as start() still holds the sender's monitor, so send()
	    // cannot add to the old queue yet.
	    queue = new Vector();
	    priority = worker.getPriority();
	    worker.notify();
	}
	while (active) {
	    len = 0;
	    try {
		while ((active = (thr == worker))&&
		((len = queue.size()) > 0)) {
		    res = null;
		    synchronized(queue) { len = queue.size();
			if (len > 0) { res = (ResourceTable)queue.elementAt(0);
			    queue.removeElementAt(0);
			}
		    }
		    // One post at a time: a worker detached by start() ends its post before the new
		    // worker uses the shared writer, reader and parser.
		    if (active = (thr == worker)) if (res != null)
			synchronized(writer) { postRequest(res); }
		}
		// An empty queue parks the worker until send() or stop() notifies it, and the outer loop
		// then checks again whether it is still current.
		synchronized(queue) {
		    if ((active = (thr == worker)) && ((len = queue.size()) == 0))
			queue.wait();
		}
	    } catch (Throwable t) {
		// Unexpected throwables are reported as 2001 only while this thread is still the current
		// worker. The loop then carries on.
		if (active = (thr == worker)) {
		    try {
			t = new WvException(2001, t, false);
			listener.onFatal((WvException)t);
		    } catch (Throwable ex) {
		    }
		}
	    }
	}
    }
}
