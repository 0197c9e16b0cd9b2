import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** Job 6: renaming a contact. */
public class RenameContactTest {
    @Test
    public void theNewNameShowsInEveryListAndIsKeptByTheServer() throws Exception {
        ImpsServerStub server = Phone.server();
        server.addContactAs("alice", "carol", "Carol");
        Phone phone = Phone.aliceSeesBobOnline(server);

        phone.pick("Bobby");
        phone.waitForTitle("Bobby");
        phone.pick("Rename");
        phone.waitForTitle("Rename");
        assertEquals(Arrays.asList("Nickname=Bobby", "User ID=wv:bob"), phone.lines());
        phone.type(0, "Robert");
        phone.press("OK");
        phone.waitForLine("The contact is now called Robert.");
        phone.press("OK");
        phone.waitForTitle("Robert");

        assertEquals("Robert", server.nickname("alice", "bob"));
        phone.menu("Online");
        phone.waitForTitle("Online");
        assertEquals(Arrays.asList("Robert"), phone.lines());
        phone.menu("Contacts");
        phone.waitForTitle("Contacts");
        assertEquals(Arrays.asList("Carol", "Robert", "[Add contact]"), phone.lines());
        server.stop();
    }
}
