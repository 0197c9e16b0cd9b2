import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

/** The user's own presence: name, services and status text. */
public class OwnPresenceTest {
    @Test
    public void aChangeIsSentKeptInTheUserRecordAndAnUnchangedFormSavesNothing() throws Exception {
        ImpsServerStub server = Phone.server();
        Phone phone = Phone.start(Phone.tempHome());
        phone.logIn(server, "alice", "alice1");
        phone.menu("My presence");
        phone.waitForTitle("My presence");
        assertEquals(Arrays.asList("Name", "Services", "Status text"), phone.lines());

        phone.pick("Name");
        phone.waitForTitle("Name");
        phone.type(0, "Alice A.");
        phone.press("OK");
        phone.waitForTitle("My presence");
        // the client codes its name entry (1) as the PA element 0x2B, its status text (3) as 0x08
        phone.waitFor("the name at the stand-in", () -> "Alice A.".equals(server.presenceAttr("alice", "StatusText")));
        UserRecord saved = new UserRecord();
        // A fresh UserRecord loaded from the store shows that the name was saved, not only sent.
        new RecordStoreHelper().load(saved);
        assertEquals("Alice A.", saved.entryList.getText(1));

        phone.pick("Status text");
        phone.waitForTitle("Status text");
        phone.press("OK");                          // unchanged: nothing is sent
        phone.waitForTitle("My presence");
        assertNull(server.presenceAttr("alice", "Alias"));

        phone.pick("Services");
        phone.waitForTitle("Services");
        assertEquals("null=IM=false", phone.lines().get(0));
        // Ticking IM and giving an address stores that address as entry 103 of the saved record.
        phone.check(0, true);
        phone.type(1, "wv:alice");
        phone.press("OK");
        phone.waitForTitle("My presence");
        UserRecord savedAgain = new UserRecord();
        new RecordStoreHelper().load(savedAgain);
        assertEquals("wv:alice", savedAgain.entryList.getText(103));
        server.stop();
    }
}
