/*
 * Drives the phone through renaming the contact shown as Bobby to Robert, then checks that the
 * server kept the new nickname and that both the Online and Contacts lists show it. It also checks
 * that carol's nickname, set on the server and longer than the rename form's field, reaches the
 * rename form unshortened.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** Renaming a contact. */
public class RenameContactTest {
    @Test
    public void theNewNameShowsInEveryListAndIsKeptByTheServer() throws Exception {
        ImpsServerStub server = Phone.server();
        // a nickname set from another client may be longer than the rename form's 50 characters
        String carol = "Carol, as her desktop client names her, with her surname";
        server.addContactAs("alice", "carol", carol);
        Phone phone = Phone.aliceSeesBobOnline(server);

        phone.pick("Bobby");
        phone.waitForTitle("Bobby");
        phone.pick("Rename");
        phone.waitForTitle("Rename");
        // The rename form lists each field as label=value, so it opens already holding the current
        // nickname and the contact's full user ID.
        assertEquals(Arrays.asList("Nickname=Bobby", "User ID=wv:bob"), phone.lines());
        phone.type(0, "Robert");
        phone.press("OK");
        phone.waitForLine("The contact is now called Robert.");
        // The first OK sends the rename; this second OK closes the confirmation, and the contact's
        // screen then takes the new name as its title.
        phone.press("OK");
        phone.waitForTitle("Robert");

        assertEquals("Robert", server.nickname("alice", "bob"));
        phone.menu("Online");
        phone.waitForTitle("Online");
        assertEquals(Arrays.asList("Robert"), phone.lines());
        phone.menu("Contacts");
        phone.waitForTitle("Contacts");
        assertEquals(Arrays.asList(carol, "Robert", "[Add contact]"), phone.lines());

        phone.pick(carol);
        phone.waitForTitle(carol);
        phone.pick("Rename");
        phone.waitForTitle("Rename");
        assertEquals(Arrays.asList("Nickname=" + carol, "User ID=wv:carol"), phone.lines());
        server.stop();
    }
}
