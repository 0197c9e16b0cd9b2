import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** The main menu counts and the four contact lists. */
public class ContactListsTest {
    @Test
    public void theMenuCountsMatchTheFourLists() throws Exception {
        ImpsServerStub server = Phone.server();
        server.addContactAs("alice", "bob", "Bobby");
        server.authoriseAs("bob", "alice");
        server.setPresenceAs("bob", true, null);
        server.sendMessageAs("bob", "alice", "hello");
        server.sendMessageAs("carol", "alice", "who am I?");
        Phone phone = Phone.start(Phone.tempHome());
        phone.logIn(server, "alice", "alice1");

        // The login opens on the contacts, and waiting for bob's count shows that his message
        // arrived before going back.
        phone.waitForLine("Bobby (1)");
        phone.press("Back");
        phone.waitForLine("Awaiting authorisation (1)");
        phone.waitForLine("Online (1)");
        assertEquals(Arrays.asList("Online (1)", "Unread (1)", "Contacts", "Awaiting authorisation (1)",
                "My presence", "Add contact", "Options", "Exit"), phone.lines());

        phone.pick("Online");
        phone.waitForTitle("Online");
        assertEquals(Arrays.asList("Bobby (1)"), phone.lines());
        phone.menu("Unread");
        phone.waitForTitle("Unread");
        assertEquals(Arrays.asList("Bobby (1)"), phone.lines());
        phone.menu("Contacts");
        phone.waitForTitle("Contacts");
        assertEquals(Arrays.asList("Bobby (1)", "[Add contact]"), phone.lines());
        phone.menu("Awaiting");
        phone.waitForTitle("Awaiting authorisation");
        // carol, a sender outside the contacts, is listed under Awaiting with her message count,
        // while Unread holds only bob.
        assertEquals(Arrays.asList("carol (1)"), phone.lines());
        server.stop();
    }
}
