// Stand-in for an IMPS (Wireless Village CSP 1.1) server, written for this project's tests and manual runs.
// ImpsServerStub: server state, the WBXML-over-HTTP transactions, the TCP CIR channel, and a Java API for tests.
// Run: java -cp target/test-classes ImpsServerStub --port 8090 --tcp-port 0 --accounts stubs/accounts.txt
// (-Dimpsstub.debug=true prints every request and answer to stderr.)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ImpsServerStub {
    private static final boolean DEBUG = Boolean.getBoolean("impsstub.debug");

    private static final class User {
        final String id, password;
        boolean online, listWatched;              // listWatched: subscribed via ContactList (covers later members too)
        String listId;                            // null until CreateList
        final Map<String, String> nicks = new LinkedHashMap<>();
        final Map<Integer, StubWbxml> attrs = new LinkedHashMap<>();
        final Set<String> watches = new LinkedHashSet<>(), authorised = new LinkedHashSet<>();
        final Deque<StubWbxml> mailbox = new ArrayDeque<>();
        Session session;
        User(String id, String password) { this.id = id; this.password = password; }
    }

    private static final class Session {
        final String id, cookie; final User user;
        final Deque<StubWbxml> queue = new ArrayDeque<>();
        Socket tcp;
        Session(String id, User user, String cookie) { this.id = id; this.user = user; this.cookie = cookie; }
    }

    private record Request(String sessionType, String sessionId, String mode, String txId, StubWbxml prim) {
        static Request of(byte[] body) {
            StubWbxml msg = StubWbxml.parse(body);
            if (!msg.is("WV-CSP-Message")) throw new IllegalArgumentException("root is " + msg.name());
            StubWbxml session = need(msg, "Session"), sd = session.child("SessionDescriptor");
            StubWbxml tr = need(session, "Transaction"), td = need(tr, "TransactionDescriptor");
            StubWbxml tc = need(tr, "TransactionContent");
            if (tc.children.isEmpty()) throw new IllegalArgumentException("empty TransactionContent");
            return new Request(sd == null ? null : sd.childText("SessionType"), sd == null ? null : sd.childText("SessionID"),
                td.childText("TransactionMode"), td.childText("TransactionID"), tc.children.get(0));
        }
        private static StubWbxml need(StubWbxml parent, String name) {
            StubWbxml c = parent.child(name);
            if (c == null) throw new IllegalArgumentException("missing " + name + " in " + parent.name());
            return c;
        }
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Set<Socket> connections = new HashSet<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;
    private final ServerSocket tcpServer;
    private final ExecutorService pool;
    private int txCounter, msgCounter;

    private ImpsServerStub(int httpPort, int tcpPort, Path accounts) throws IOException {
        for (String line : Files.readAllLines(accounts, StandardCharsets.UTF_8)) {
            int hash = line.indexOf('#');
            String[] f = (hash >= 0 ? line.substring(0, hash) : line).trim().split("\\s+");
            if (f.length >= 2) users.put(canon(f[0]), new User(canon(f[0]), f[1]));
        }
        InetAddress lo = InetAddress.getLoopbackAddress();
        tcpServer = new ServerSocket(tcpPort, 50, lo);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "imps-stub"); t.setDaemon(true); return t; });
        http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
        http.createContext("/", this::handleHttp);
        http.setExecutor(pool);
        http.start();
        pool.execute(this::acceptLoop);
    }

    // ---------------------------------------------------------------- public API

    public static ImpsServerStub start(int httpPort, int tcpPort, Path accounts) throws IOException {
        return new ImpsServerStub(httpPort, tcpPort, accounts);
    }

    public int httpPort() { return http.getAddress().getPort(); }
    public int tcpPort() { return tcpServer.getLocalPort(); }
    public String url() { return "http://127.0.0.1:" + httpPort() + "/wv"; }

    public void stop() {
        http.stop(0);
        synchronized (this) {
            try { tcpServer.close(); } catch (IOException ignored) { }
            for (Socket s : connections) close(s);
            connections.clear();
        }
        pool.shutdownNow();
    }

    public synchronized boolean isOnline(String user) { User u = user(user); return u != null && u.online; }

    public synchronized List<String> contacts(String user) {
        User u = user(user);
        return u == null ? List.of() : List.copyOf(u.nicks.keySet());
    }

    public synchronized String nickname(String owner, String contact) {
        User u = user(owner);
        return u == null ? null : u.nicks.get(canon(contact));
    }

    public synchronized String presenceAttr(String user, String attr) {
        User u = user(user);
        StubWbxml e = u == null ? null : u.attrs.get(StubTokens.code(attr));
        return e == null ? null : e.childText("PresenceValue");
    }

    public synchronized int queued(String user) {
        User u = user(user);
        return u == null ? 0 : u.mailbox.size() + (u.session == null ? 0 : u.session.queue.size());
    }

    public synchronized void sendMessageAs(String fromUser, String toUser, String text) {
        deliver(known(fromUser).id, List.of(known(toUser)), text);
    }

    public synchronized void setPresenceAs(String user, boolean online, String statusText) {
        User u = known(user);
        u.online = online;
        if (statusText != null)
            u.attrs.put(StubTokens.code("StatusText"), StubWbxml.el("StatusText", StubWbxml.el("Qualifier", "T"), StubWbxml.el("PresenceValue", statusText)));
        notifyWatchers(u);
    }

    /** As if user published this presence attribute (an element of a PresenceSubList). */
    public synchronized void publishAs(String user, StubWbxml attribute) {
        User u = known(user);
        u.attrs.put(attribute.code(), attribute);
        notifyWatchers(u);
    }

    /** True when watcher subscribed to the presence of user. */
    public synchronized boolean watches(String watcher, String user) {
        User w = user(watcher), u = user(user);
        return w != null && u != null && watches(w, u);
    }

    /** True while the user's session has its TCP channel bound (HELO answered). */
    public synchronized boolean signalChannel(String user) {
        User u = user(user);
        return u != null && u.session != null && u.session.tcp != null;
    }

    /** As if user answered watcher's PresenceAuth-Request with Acceptance T. */
    public synchronized void authoriseAs(String user, String watcher) {
        User u = known(user), w = known(watcher);
        u.authorised.add(w.id);
        if (watches(w, u)) queue(w, StubWbxml.el("PresenceNotification-Request", presence(u)));
    }

    public synchronized boolean authorised(String user, String watcher) {
        User u = user(user);
        return u != null && u.authorised.contains(canon(watcher));
    }

    public synchronized void addContactAs(String owner, String contact, String nick) {
        User o = known(owner);
        if (o.listId == null) o.listId = o.id + "/default";
        addNick(o, canon(contact), nick);
    }

    public static void main(String[] args) throws Exception {
        int port = 8090, tcp = 0;
        Path accounts = Paths.get("stubs/accounts.txt");
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--tcp-port" -> tcp = Integer.parseInt(args[i + 1]);
                case "--accounts" -> accounts = Paths.get(args[i + 1]);
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        ImpsServerStub s = start(port, tcp, accounts);
        System.out.println("IMPS stub: http " + s.httpPort() + " tcp " + s.tcpPort());
        System.out.flush();
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP

    private void handleHttp(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) { ex.sendResponseHeaders(405, -1); return; }
            byte[] body = ex.getRequestBody().readAllBytes();
            Request req;
            try {
                req = Request.of(body);
            } catch (RuntimeException bad) {
                if (DEBUG) System.err.println("IMPS stub: 400 " + bad);
                ex.sendResponseHeaders(400, -1);
                return;
            }
            byte[] out;
            try {
                out = answer(req);
            } catch (RuntimeException bug) {
                bug.printStackTrace();
                ex.sendResponseHeaders(500, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Type", "application/vnd.wv.csp.wbxml");
            ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
            if (out.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        } finally {
            ex.close();
        }
    }

    private synchronized byte[] answer(Request r) {
        if (DEBUG) System.err.println("IMPS stub <- " + r);
        byte[] out = dispatch(r);
        if (DEBUG && out.length > 0) System.err.println("IMPS stub -> " + StubWbxml.parse(out));
        return out;
    }

    private byte[] dispatch(Request r) {
        if ("Response".equalsIgnoreCase(r.mode())) return new byte[0];   // client's answers to our requests: accept, drop
        StubWbxml p = r.prim();
        if (p.is("Login-Request")) return login(r);
        Session s = r.sessionId() == null ? null : sessions.get(r.sessionId());
        if (s == null) return reply(r, null, status(604, "Invalid session"));
        User u = s.user;
        switch (p.name()) {
            case "Polling-Request": {
                StubWbxml next = s.queue.poll();
                if (next == null) return reply(r, s, status(200, null));
                return envelope(r.sessionType(), s.id, "Request", "S" + (++txCounter), !s.queue.isEmpty(), next);
            }
            case "Logout-Request":
                endSession(s);
                return reply(r, s, StubWbxml.el("Disconnect", result(200, "Logged out")));
            case "ClientCapability-Request": return reply(r, s, capabilities(p));
            case "Service-Request":
                return reply(r, s, StubWbxml.el("Service-Response", copyOf(p.child("ClientID")), copyOf(p.child("Functions"))));
            case "KeepAlive-Request":
                return reply(r, s, StubWbxml.el("KeepAlive-Response", result(200, null), StubWbxml.el("KeepAliveTime", 600)));
            case "UpdatePresence-Request": {
                StubWbxml list = p.child("PresenceSubList");
                if (list != null) for (StubWbxml a : list.children) if (!a.is("OnlineStatus")) u.attrs.put(a.code(), a.copy());
                notifyWatchers(u);
                return reply(r, s, status(200, null));
            }
            case "GetList-Request": {
                StubWbxml resp = StubWbxml.el("GetList-Response");
                if (u.listId != null) { resp.children.add(StubWbxml.el("ContactList", u.listId)); resp.children.add(StubWbxml.el("DefaultContactList", u.listId)); }
                return reply(r, s, resp);
            }
            case "CreateList-Request": {
                String id = unescape(p.childText("ContactList"));
                if (u.listId == null) u.listId = id != null ? id : u.id + "/default";
                StubWbxml nl = p.child("NickList");
                if (nl != null) for (StubWbxml n : nl.all("NickName")) addNick(u, canon(n.childText("UserID")), n.childText("Name"));
                return reply(r, s, status(200, null));
            }
            case "ListManage-Request": return reply(r, s, listManage(u, p));
            case "SubscribePresence-Request": {
                for (String w : userIds(p)) if (!w.equals(u.id)) u.watches.add(w);
                if (p.child("ContactList") != null) u.listWatched = true;
                StubWbxml note = StubWbxml.el("PresenceNotification-Request");
                for (User w : users.values()) if (w != u && watches(u, w) && w.authorised.contains(u.id)) note.children.add(presence(w));
                if (!note.children.isEmpty()) queue(u, note);
                return reply(r, s, status(200, null));
            }
            case "UnsubscribePresence-Request": {
                u.watches.removeAll(userIds(p));
                if (p.child("ContactList") != null) { u.listWatched = false; u.watches.removeAll(u.nicks.keySet()); }
                return reply(r, s, status(200, null));
            }
            case "PresenceAuth-User": {
                User req = user(p.childText("UserID"));
                if (req != null && "T".equalsIgnoreCase(p.childText("Acceptance"))) {
                    u.authorised.add(req.id);
                    if (req != u && watches(req, u)) queue(req, StubWbxml.el("PresenceNotification-Request", presence(u)));
                } else if (req != null) {
                    u.authorised.remove(req.id);
                }
                return reply(r, s, status(200, null));
            }
            case "SendMessage-Request": {
                StubWbxml info = p.child("MessageInfo"), rcp = info == null ? null : info.child("Recipient");
                List<User> to = new ArrayList<>();
                if (rcp != null) for (StubWbxml usr : rcp.all("User")) to.add(user(usr.childText("UserID")));
                if (to.isEmpty() || to.contains(null))
                    return reply(r, s, StubWbxml.el("SendMessage-Response", result(531, "Unknown user")));
                String text = p.childText("ContentData");
                String id = deliver(u.id, to, text == null ? "" : text);
                return reply(r, s, StubWbxml.el("SendMessage-Response", result(200, null), StubWbxml.el("MessageID", id)));
            }
            default: return reply(r, s, status(402, "Not supported"));
        }
    }

    private byte[] login(Request r) {
        StubWbxml p = r.prim();
        User u = user(p.childText("UserID"));
        if (u == null) return reply(r, null, StubWbxml.el("Login-Response", result(531, "Unknown user")));
        if (!u.password.equals(p.childText("Password")))
            return reply(r, null, StubWbxml.el("Login-Response", result(409, "Invalid password")));
        String id;
        do { id = String.format("%016x", random.nextLong()); } while (sessions.containsKey(id));
        Session s = new Session(id, u, p.childText("SessionCookie"));
        Session old = u.session;
        if (old != null) { s.queue.addAll(old.queue); sessions.remove(old.id); closeTcp(old); }  // a new login replaces the old session
        sessions.put(id, s);
        u.session = s;
        s.queue.addAll(u.mailbox);
        u.mailbox.clear();
        boolean wasOnline = u.online;
        u.online = true;
        if (!wasOnline) notifyWatchers(u);
        StubWbxml resp = StubWbxml.el("Login-Response", copyOf(p.child("ClientID")), result(200, "Successful"),
            StubWbxml.el("SessionID", id), StubWbxml.el("KeepAliveTime", 600));
        return envelope(r.sessionType(), id, "Response", r.txId(), !s.queue.isEmpty(), resp);
    }

    private void endSession(Session s) {
        User u = s.user;
        sessions.remove(s.id);
        u.session = null;
        u.online = false;
        for (StubWbxml t : s.queue) if (!t.is("PresenceNotification-Request")) u.mailbox.add(t);   // stale presence is dropped
        s.queue.clear();
        closeTcp(s);
        notifyWatchers(u);
    }

    private StubWbxml capabilities(StubWbxml p) {
        Map<String, StubWbxml> ours = new LinkedHashMap<>();
        ours.put("TCPAddress", StubWbxml.el("TCPAddress", "127.0.0.1"));
        ours.put("TCPPort", StubWbxml.el("TCPPort", tcpPort()));
        ours.put("ServerPollMin", StubWbxml.el("ServerPollMin", 30));
        ours.put("SupportedCIRMethod", StubWbxml.el("SupportedCIRMethod", "STCP"));
        Set<String> done = new HashSet<>();
        StubWbxml list = StubWbxml.el("CapabilityList"), req = p.child("CapabilityList");
        if (req != null) for (StubWbxml c : req.children) {
            String n = c.name();
            if (!ours.containsKey(n)) list.children.add(c.copy());
            else if (done.add(n)) list.children.add(ours.get(n));            // replace in place; drop repeats
        }
        for (Map.Entry<String, StubWbxml> e : ours.entrySet()) if (!done.contains(e.getKey())) list.children.add(e.getValue());
        return StubWbxml.el("ClientCapability-Response", copyOf(p.child("ClientID")), list);
    }

    private StubWbxml listManage(User u, StubWbxml p) {
        String id = unescape(p.childText("ContactList"));
        if (u.listId == null || id == null || !u.listId.equalsIgnoreCase(id))
            return StubWbxml.el("ListManage-Response", result(700, "Unknown contact list"));
        StubWbxml add = p.child("AddNickList"), remove = p.child("RemoveNickList");
        if (add != null) for (StubWbxml n : add.all("NickName")) addNick(u, canon(n.childText("UserID")), n.childText("Name"));
        if (remove != null) for (StubWbxml uid : remove.all("UserID")) u.nicks.remove(canon(uid.text()));
        StubWbxml nl = StubWbxml.el("NickList");
        for (Map.Entry<String, String> e : u.nicks.entrySet())
            nl.children.add(StubWbxml.el("NickName", StubWbxml.el("Name", e.getValue() != null ? e.getValue() : e.getKey().substring(3)),
                StubWbxml.el("UserID", e.getKey())));
        return StubWbxml.el("ListManage-Response", result(200, null), nl);
    }

    // ---------------------------------------------------------------- state helpers (callers hold the lock)

    private void addNick(User owner, String contact, String name) {
        if (contact == null) return;
        boolean isNew = !owner.nicks.containsKey(contact);
        if (isNew || (name != null && !name.isEmpty())) owner.nicks.put(contact, name == null || name.isEmpty() ? null : name);
        User c = users.get(contact);
        if (isNew && c != null && c != owner && !c.authorised.contains(owner.id))
            queue(c, StubWbxml.el("PresenceAuth-Request", StubWbxml.el("UserID", owner.id), StubWbxml.el("PresenceSubList",
                StubWbxml.el("OnlineStatus"), StubWbxml.el("StatusText"), StubWbxml.el("Alias")).ns(StubWbxml.PA)));
    }

    private String deliver(String from, List<User> to, String text) {
        String id = "M" + (++msgCounter);
        for (User t : to) {
            queue(t, StubWbxml.el("NewMessage", StubWbxml.el("MessageInfo", StubWbxml.el("MessageID", id),
                StubWbxml.el("ContentType", "text/plain"), StubWbxml.el("ContentSize", text.getBytes(StandardCharsets.UTF_8).length),
                StubWbxml.el("Recipient", StubWbxml.el("User", StubWbxml.el("UserID", t.id))),
                StubWbxml.el("Sender", StubWbxml.el("User", StubWbxml.el("UserID", from)))), StubWbxml.el("ContentData", text)));
        }
        return id;
    }

    /** True when watcher subscribed to target (directly or via its contact list). */
    private static boolean watches(User watcher, User target) {
        return watcher.watches.contains(target.id) || (watcher.listWatched && watcher.nicks.containsKey(target.id));
    }

    private void notifyWatchers(User u) {
        for (User w : users.values())
            if (w != u && watches(w, u) && u.authorised.contains(w.id)) queue(w, StubWbxml.el("PresenceNotification-Request", presence(u)));
    }

    private static StubWbxml presence(User u) {
        StubWbxml list = StubWbxml.el("PresenceSubList",
            StubWbxml.el("OnlineStatus", StubWbxml.el("Qualifier", "T"), StubWbxml.el("PresenceValue", u.online ? "T" : "F"))).ns(StubWbxml.PA);
        for (StubWbxml a : u.attrs.values()) list.children.add(a.copy());
        return StubWbxml.el("Presence", StubWbxml.el("UserID", u.id), list);
    }

    private void queue(User u, StubWbxml primitive) {
        if (u.session == null) { u.mailbox.add(primitive); return; }
        u.session.queue.add(primitive);
        signal(u.session);
    }

    private void signal(Session s) {
        if (s.tcp == null) return;
        try {
            writeLine(s.tcp, "WVCI 1.1 " + (s.cookie == null ? "" : s.cookie));
        } catch (IOException e) {
            closeTcp(s);
        }
    }

    private static Set<String> userIds(StubWbxml p) {
        Set<String> ids = new LinkedHashSet<>();
        for (StubWbxml usr : p.all("User")) if (usr.childText("UserID") != null) ids.add(canon(usr.childText("UserID")));
        return ids;
    }

    private User user(String id) { return id == null ? null : users.get(canon(id)); }

    private User known(String id) {
        User u = user(id);
        if (u == null) throw new IllegalArgumentException("unknown user " + id);
        return u;
    }

    private static byte[] envelope(String type, String sid, String mode, String tid, boolean poll, StubWbxml prim) {
        StubWbxml sd = StubWbxml.el("SessionDescriptor", StubWbxml.el("SessionType", type == null ? "Inband" : type),
            sid == null ? null : StubWbxml.el("SessionID", sid));
        StubWbxml td = StubWbxml.el("TransactionDescriptor", StubWbxml.el("TransactionMode", mode), StubWbxml.el("TransactionID", tid),
            poll ? StubWbxml.el("Poll", "T") : null);
        StubWbxml tr = StubWbxml.el("Transaction", td, StubWbxml.el("TransactionContent", prim).ns(StubWbxml.TRC));
        return StubWbxml.el("WV-CSP-Message", StubWbxml.el("Session", sd, tr)).ns(StubWbxml.CSP).encode();
    }

    /** Answer to a client request: same SessionType/SessionID/TransactionID, Poll "T" while the live session has more queued. */
    private byte[] reply(Request r, Session s, StubWbxml prim) {
        boolean poll = s != null && sessions.get(s.id) == s && !s.queue.isEmpty();
        return envelope(r.sessionType(), r.sessionId(), "Response", r.txId(), poll, prim);
    }

    private static StubWbxml result(int code, String description) {
        return StubWbxml.el("Result", StubWbxml.el("Code", code), description == null ? null : StubWbxml.el("Description", description));
    }

    private static StubWbxml status(int code, String description) { return StubWbxml.el("Status", result(code, description)); }

    private static StubWbxml copyOf(StubWbxml e) { return e == null ? null : e.copy(); }

    /** "wv:Alice@host" / "alice" -> "wv:alice". */
    static String canon(String id) {
        if (id == null) return null;
        String s = id.trim();
        if (s.regionMatches(true, 0, "wv:", 0, 3)) s = s.substring(3);
        int at = s.indexOf('@');
        if (at >= 0) s = s.substring(0, at);
        return "wv:" + s.toLowerCase(Locale.ROOT);
    }

    /** Undoes the client's %25 / %5C escaping of contact-list ids. */
    static String unescape(String s) {
        if (s == null) return null;
        return s.trim().replaceAll("(?i)%5C", "\\\\").replace("%25", "%");
    }

    // ---------------------------------------------------------------- TCP CIR channel

    private void acceptLoop() {
        while (!tcpServer.isClosed()) {
            try {
                Socket c = tcpServer.accept();
                synchronized (this) { connections.add(c); }
                pool.execute(() -> serveTcp(c));
            } catch (IOException | java.util.concurrent.RejectedExecutionException e) {
                if (!tcpServer.isClosed()) e.printStackTrace();
                return;
            }
        }
    }

    private void serveTcp(Socket c) {
        Session bound = null;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.US_ASCII))) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                synchronized (this) {
                    if (line.equals("PING")) {
                        writeLine(c, "OK");
                    } else if (line.startsWith("HELO")) {
                        Session s = sessions.get(line.substring(4).trim());
                        if (s == null) return;
                        if (s.tcp != null && s.tcp != c) closeTcp(s);
                        s.tcp = c;
                        bound = s;
                        writeLine(c, "OK");
                        if (!s.queue.isEmpty()) signal(s);
                    }
                }
            }
        } catch (IOException ignored) {
            // connection dropped
        } finally {
            synchronized (this) {
                if (bound != null && bound.tcp == c) bound.tcp = null;
                connections.remove(c);
                close(c);
            }
        }
    }

    private static void writeLine(Socket c, String line) throws IOException {
        OutputStream out = c.getOutputStream();
        out.write((line + "\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    private void closeTcp(Session s) {
        if (s.tcp != null) { connections.remove(s.tcp); close(s.tcp); s.tcp = null; }
    }

    private static void close(Socket c) {
        try { c.close(); } catch (IOException ignored) { }
    }
}
