import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;

/** Logging in from the account form, and the error paths that leave the form usable. */
public class LoginTest {
    private final ImpsServerStub server = Phone.server();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void loginShowsTheContactsAndErrorsLeaveTheFormUsable() throws Exception {
        Phone phone = Phone.start(Phone.tempHome());
        phone.waitForTitle("Account");

        // an empty user id is refused by the address checks
        phone.fillAccount("", "alice1", server.url());
        phone.press("Log in");
        phone.waitForTitle("Information");
        // The address checks refuse an empty id before any request is made, so the message has no
        // "Login:" prefix.
        assertEquals("[null=The user ID is missing.]", phone.lines().toString());
        phone.press("OK");
        phone.waitForTitle("Account");

        // an empty password
        phone.fillAccount("alice", "", server.url());
        phone.press("Log in");
        phone.waitForTitle("Information");
        assertEquals("[null=Login: The password is missing.]", phone.lines().toString());
        phone.press("OK");
        phone.waitForTitle("Account");

        // a wrong password: the server's description
        phone.fillAccount("alice", "wrong", server.url());
        phone.press("Log in");
        phone.waitForTitle("Information");
        // The text after "Login:" is the description the server sent.
        assertEquals("[null=Login: Invalid password]", phone.lines().toString());
        phone.press("OK");
        phone.waitForTitle("Account");

        // no server at the address
        phone.fillAccount("alice", "alice1", "http://127.0.0.1:" + Phone.freePort() + "/wv");
        phone.press("Log in");
        phone.waitForTitle("Information");
        assertEquals("[null=Login: The server cannot be reached. (Connection refused)]", phone.lines().toString());
        phone.press("OK");
        phone.waitForTitle("Account");

        // the form still works
        phone.fillAccount("alice", "alice1", server.url());
        phone.press("Log in");
        phone.waitForTitle("Contacts");
        // A new account has no contacts, so only the add row shows.
        assertEquals("[[Add contact]]", phone.lines().toString());
        assertTrue(server.isOnline("alice"));
    }
}
