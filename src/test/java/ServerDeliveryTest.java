import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** With the client idle, the server signals on the TCP channel and the client polls. */
public class ServerDeliveryTest {
    @Test
    public void anIdleClientGetsMessagesAndPresenceThroughTheSignalChannel() throws Exception {
        ImpsServerStub server = Phone.server();
        server.addContactAs("alice", "bob", "Bobby");
        server.authoriseAs("bob", "alice");
        Phone phone = Phone.start(Phone.tempHome());
        phone.logIn(server, "alice", "alice1");
        phone.home();
        // The TCP channel must be bound before sending; otherwise delivery would wait for the next
        // poll.
        phone.waitFor("the TCP channel", () -> server.signalChannel("alice"));

        // the stand-in lets the client poll only every 30 s; the signal brings things at once
        long sent = System.currentTimeMillis();
        server.sendMessageAs("bob", "alice", "are you there?");
        phone.waitForTitle("Bobby: 1 new message");
        phone.waitForLine("Unread (1)");
        server.setPresenceAs("bob", true, null);
        phone.waitForLine("Online (1)");
        // Ten seconds is well under the 30 s poll interval, so delivery must have come through the
        // signal.
        assertTrue(System.currentTimeMillis() - sent < 10000);
        server.setPresenceAs("bob", false, null);
        phone.waitForLine("Online, ");
        server.stop();
    }
}
