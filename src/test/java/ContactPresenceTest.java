import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** A contact going online or offline moves between the lists, with a notice. */
public class ContactPresenceTest {
    @Test
    public void onlineAndOfflineMoveTheContactAndRaiseNotices() throws Exception {
        ImpsServerStub server = Phone.server();
        server.addContactAs("alice", "bob", "Bobby");
        server.authoriseAs("bob", "alice");
        Phone phone = Phone.start(Phone.tempHome());
        phone.logIn(server, "alice", "alice1");
        phone.home();

        server.setPresenceAs("bob", true, null);
        phone.waitForTitle("Bobby is online");
        phone.waitForLine("Online (1)");
        phone.pick("Online");
        phone.waitForTitle("Online");
        assertEquals(Arrays.asList("Bobby"), phone.lines());

        phone.home();
        server.setPresenceAs("bob", false, null);
        phone.waitForTitle("Bobby is offline");
        // With no one online, the first menu row is the bare Online, without a count.
        phone.waitFor("no one online", () -> phone.lines().get(0).equals("Online"));
        phone.pick("Online");
        phone.waitForTitle("Online");
        assertEquals(Arrays.asList(), phone.lines());
        server.stop();
    }
}
