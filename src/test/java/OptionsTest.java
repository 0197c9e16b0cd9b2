/*
 * A first run in its own JVM turns two options off. The MIDlet is then started again on the same
 * home, and the test checks that the Notifications and Alert sounds forms show the saved choices.
 * It also checks that a new message is counted without raising a notice. Both runs share the
 * record stores under home, and that is what carries the options across.
 */
import static org.junit.Assert.assertEquals;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

/** The notification and alert options, kept in the record store and read at start. */
public class OptionsTest {
    /** The first run, in a JVM of its own: new-message notices off, the online alert off. */
    public static void main(String[] args) throws Exception {
        Phone phone = Phone.start(Paths.get(args[0]));
        phone.waitForTitle("Account");
        phone.fillAccount("alice", "alice1", args[1]);
        phone.press("Log in");
        phone.waitForTitle("Contacts");
        phone.menu("Options");
        phone.waitForTitle("Options");
        phone.pick("Notifications");
        phone.waitForTitle("Notifications");
        // Check box 2 of Notifications is New message, switched off here.
        phone.check(2, false);
        phone.press("OK");
        phone.waitForTitle("Options");
        phone.pick("Alert sounds");
        phone.waitForTitle("Alert sounds");
        // Check box 0 of Alert sounds is Contact comes online, switched off here.
        phone.check(0, false);
        phone.press("OK");
        phone.waitForTitle("Options");
        // Exit status 0 is what runInOwnJvm takes as success.
        System.exit(0);
    }

    @Test
    public void theOptionsAreKeptAcrossARestartAndNoticesFollowThem() throws Exception {
        ImpsServerStub server = Phone.server();
        server.addContactAs("alice", "bob", "Bobby");
        Path home = Phone.tempHome();
        // Blocks until the first run ends, so its saved options are in the store before this JVM
        // starts the MIDlet.
        Phone.runInOwnJvm(OptionsTest.class, home.toString(), server.url());

        Phone phone = Phone.start(home);
        phone.logIn(server, "alice", "alice1");
        phone.menu("Options");
        phone.waitForTitle("Options");
        phone.pick("Notifications");
        phone.waitForTitle("Notifications");
        assertEquals(Arrays.asList("null=Contact comes online=true", "null=Contact goes offline=true",
                "null=New message=false"), phone.lines());
        phone.press("Back");
        phone.waitForTitle("Options");
        phone.pick("Alert sounds");
        phone.waitForTitle("Alert sounds");
        assertEquals(Arrays.asList("null=Contact comes online=false", "null=Contact goes offline=true",
                "null=New message=true"), phone.lines());

        // a new message is counted but raises no notice
        phone.home();
        server.sendMessageAs("bob", "alice", "ping");
        phone.waitForLine("Unread (1)");
        // A notice would replace the title, so the title still being the main menu's after the
        // pause shows that none came.
        Thread.sleep(500);
        assertEquals("Instant messaging", phone.title());
        server.stop();
    }
}
