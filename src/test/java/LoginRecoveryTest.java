import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/**
 * The login's contact tables: contacts that the server's list lacks wait for an answer, and a
 * transport failure while logging in empties both tables. The answers are handed to the session
 * as the transport hands them on.
 */
public class LoginRecoveryTest {
    @Test
    public void contactsTheServerListLacksWaitAndAFailedLoginClearsBothTables() throws Exception {
        ImpsServerStub server = Phone.server();
        server.addContactAs("alice", "bob", "Bobby");
        server.addContactAs("alice", "carol", "Carol");
        Phone phone = Phone.start(Phone.tempHome());
        phone.logIn(server, "alice", "alice1");
        DataManager session = WvProtocolHandler.getHandler();
        // Both contacts wait in the request table until the server's answer about them arrives.
        assertEquals(2, session.getRequestTable().items.size());

        ResourceTable list = new ResourceTable();
        // The reply lists an empty vector, so neither contact is in the server's list. Both move
        // from the request table to the response table.
        list.put(32, new Vector());
        ResourceTable reply = new ResourceTable();
        reply.put(31, list);
        // The session is locked the way the transport locks it when it hands on an answer.
        synchronized (session) {
            session.presence.handleRequest(reply, session.buildRequest(1046L, null, "Request", "Inband"));
        }
        assertEquals(0, session.getRequestTable().items.size());
        assertEquals(2, session.getResponseTable().items.size());

        synchronized (session) {
            // A transport failure during a login in recovery empties the response table as well.
            session.recovering = true;
            session.onElement(null, null, new WvException(1003, null, false));
        }
        assertEquals(0, session.getResponseTable().items.size());
        server.stop();
    }
}
