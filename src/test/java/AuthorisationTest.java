import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Another user adds this one and asks to watch; the request is answered. */
public class AuthorisationTest {
    @Test
    public void theRequesterWaitsInTheAwaitingListAndIsAllowedToWatch() throws Exception {
        ImpsServerStub server = Phone.server();
        Phone phone = Phone.start(Phone.tempHome());
        phone.logIn(server, "alice", "alice1");
        phone.home();

        server.addContactAs("bob", "alice", "Ally");
        phone.waitFor("the answer", () -> server.authorised("alice", "bob"));
        phone.pick("Awaiting");
        phone.waitForTitle("Awaiting authorisation");
        assertEquals(Arrays.asList("bob"), phone.lines());

        // alice adds bob in turn from the awaiting list
        phone.pick("bob");
        phone.waitForTitle("bob");
        phone.pick("Add to contacts");
        phone.waitForTitle("Add contact");
        // OK with nothing typed: the form opened from the awaiting entry already holds bob's id.
        phone.press("OK");
        phone.waitForLine("was added.");
        phone.press("OK");
        phone.waitForTitle("Awaiting authorisation");
        assertEquals(Arrays.asList(), phone.lines());
        assertTrue(server.contacts("alice").contains("wv:bob"));
        server.stop();
    }
}
