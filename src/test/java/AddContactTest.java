import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Adding a contact from the add form. */
public class AddContactTest {
    @Test
    public void anAddedContactIsListedKeptByTheServerAndWatched() throws Exception {
        ImpsServerStub server = Phone.server();
        server.setPresenceAs("bob", true, null);
        Phone phone = Phone.start(Phone.tempHome());
        phone.logIn(server, "alice", "alice1");

        phone.menu("Add contact");
        phone.waitForTitle("Add contact");
        phone.type(0, "bob");
        phone.type(2, "Bobby");
        phone.press("OK");
        // The bare id typed as bob comes back with the wv: prefix, followed by the nickname in
        // brackets.
        phone.waitForLine("wv:bob (Bobby) was added.");
        phone.press("OK");
        phone.waitForTitle("Instant messaging");

        assertEquals(Arrays.asList("wv:bob"), server.contacts("alice"));
        assertEquals("Bobby", server.nickname("alice", "bob"));
        assertTrue(server.watches("alice", "bob"));
        phone.pick("Contacts");
        phone.waitForTitle("Contacts");
        assertEquals(Arrays.asList("Bobby", "[Add contact]"), phone.lines());

        // once bob lets alice watch him, his presence reaches her lists
        server.authoriseAs("bob", "alice");
        phone.menu("Online");
        phone.waitForLine("Bobby");
        server.stop();
    }
}
