/*
 * Deletes bob from his details screen after alice sees him online, with carol as a second contact.
 * It checks that bob leaves the Online list, the server list and the server's watches, while carol
 * stays.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

/** Deleting a contact. */
public class DeleteContactTest {
    @Test
    public void aDeletedContactLeavesEveryListAndTheServer() throws Exception {
        ImpsServerStub server = Phone.server();
        server.addContactAs("alice", "carol", "Carol");
        Phone phone = Phone.aliceSeesBobOnline(server);

        phone.pick("Bobby");
        phone.waitForTitle("Bobby");
        phone.pick("Delete");
        phone.waitForTitle("Delete contact");
        assertEquals(Arrays.asList("null=Delete Bobby?"), phone.lines());
        phone.press("Yes");
        phone.waitForLine("Bobby was deleted.");
        phone.press("OK");
        // After the deletion the phone returns to the Online list it came from, which is now
        // empty.
        phone.waitForTitle("Online");
        assertEquals(Arrays.asList(), phone.lines());

        assertEquals(Arrays.asList("wv:carol"), server.contacts("alice"));
        assertFalse(server.watches("alice", "bob"));
        phone.menu("Contacts");
        phone.waitForTitle("Contacts");
        assertEquals(Arrays.asList("Carol", "[Add contact]"), phone.lines());
        server.stop();
    }
}
