import static org.junit.Assert.assertEquals;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

/** The account is kept in the record store and filled in again after a restart. */
public class SavedAccountTest {
    /** The first run, in a JVM of its own: logs in with "remember password" on, then exits. */
    public static void main(String[] args) throws Exception {
        Phone phone = Phone.start(Paths.get(args[0]));
        phone.waitForTitle("Account");
        phone.fillAccount("alice", "alice1", args[1]);
        // Item 2 is the Remember password choice.
        phone.check(2, true);
        phone.press("Log in");
        phone.waitForTitle("Contacts");
        phone.menu("Exit");
        phone.waitForTitle("Exit");
        phone.press("Yes");
        phone.waitForTitle("Logged out");
        // System.exit ends this JVM even if threads of the phone still run.
        System.exit(0);
    }

    @Test
    public void afterARestartTheSavedAccountIsFilledIn() throws Exception {
        ImpsServerStub server = Phone.server();
        Path home = Phone.tempHome();
        // The first run writes the record store under the same home in a separate process, so this
        // run must read it back from storage.
        Phone.runInOwnJvm(SavedAccountTest.class, home.toString(), server.url());

        Phone phone = Phone.start(home);
        phone.waitForTitle("Account");
        assertEquals("User ID=alice", phone.lines().get(0));
        // The saved password is not shown; only the label changes.
        assertEquals("Password (saved)=", phone.lines().get(1));
        assertEquals("null=Remember password=true", phone.lines().get(2));
        // Item 3, Name, is not checked.
        assertEquals("Server=" + server.url(), phone.lines().get(4));
        // the saved password logs in with an empty password field
        phone.press("Log in");
        phone.waitForTitle("Contacts");
        server.stop();
    }
}
