/*
 * Checks Exit in both states. Logged out, Exit ends the MIDlet at once; main runs this case in a
 * separate JVM because the MIDlet runs once per JVM. Logged in with a message waiting, Exit first
 * asks and warns. No returns to the menu, while Yes logs out at the server and ends the MIDlet
 * after the notice.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

/** Log out and exit. */
public class ExitTest {
    /** Logged out, in a JVM of its own: Exit ends the MIDlet at once. */
    public static void main(String[] args) throws Exception {
        Phone phone = Phone.start(Paths.get(args[0]));
        phone.waitForTitle("Account");
        phone.press("Exit");
        // The MIDlet counts as ended once the emulator no longer reports a Client as the current
        // MIDlet.
        phone.waitFor("the MIDlet to end", () -> !(phone.midlet() instanceof Client));
        System.exit(0);
    }

    @Test
    public void loggedOutExitEndsAtOnceLoggedInItAsksLogsOutAndEnds() throws Exception {
        Phone.runInOwnJvm(ExitTest.class, Phone.tempHome().toString());

        ImpsServerStub server = Phone.server();
        server.sendMessageAs("bob", "alice", "still there?");
        Phone phone = Phone.start(Phone.tempHome());
        phone.logIn(server, "alice", "alice1");
        phone.home();
        // Waiting for bob's message to be counted ensures that the warning about waiting contacts
        // is part of the question.
        phone.waitForLine("Awaiting authorisation (1)");

        phone.pick("Exit");
        phone.waitForTitle("Exit");
        assertEquals(Arrays.asList("null=Log out and exit?",
                "null=There are unread messages or contacts waiting for you."), phone.lines());
        phone.press("No");
        phone.waitForTitle("Instant messaging");

        phone.pick("Exit");
        phone.waitForTitle("Exit");
        phone.press("Yes");
        phone.waitForTitle("Logged out");
        assertEquals(Arrays.asList("null=alice is logged out."), phone.lines());
        assertFalse(server.isOnline("alice"));
        phone.press("OK");
        phone.waitFor("the MIDlet to end", () -> !(phone.midlet() instanceof Client));
        server.stop();
    }
}
