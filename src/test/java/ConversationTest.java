import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** A conversation: sending, receiving, unread counts and the new-message notice. */
public class ConversationTest {
    @Test
    public void messagesAreSentReceivedAndCountedAsUnreadUntilRead() throws Exception {
        ImpsServerStub server = Phone.server();
        server.addContactAs("alice", "bob", "Bobby");
        Phone phone = Phone.start(Phone.tempHome());
        phone.logIn(server, "alice", "alice1");

        // a message to the service contact, written from its details, goes out to the server
        phone.menu("Add contact");
        phone.waitForTitle("Add contact");
        // Field 0 is the user id, field 1 the domain and field 2 the nickname.
        phone.type(0, "service");
        phone.type(1, "provider.example");
        phone.type(2, "Service");
        phone.press("OK");
        phone.waitForLine("was added.");
        phone.press("OK");
        phone.waitForTitle("Instant messaging");
        phone.pick("Contacts");
        phone.waitForTitle("Contacts");
        phone.pick("Service");
        phone.waitForTitle("Service");
        phone.pick("New message");
        // The message form's text field has no label, so its line starts with "null=".
        phone.waitForLine("null=");
        phone.type(0, "hello");
        phone.press("Send");
        phone.waitForLine("Message: Unknown user");
        phone.press("OK");
        // The alert can pass through more than one screen, so the wait is for any title other than
        // Information.
        phone.waitFor("the alert closed", () -> !"Information".equals(phone.title()));
        phone.menu("Contacts");
        phone.waitForTitle("Contacts");

        phone.pick("Bobby");
        phone.waitForTitle("Bobby");
        phone.pick("New message");
        phone.waitForLine("null=");
        // An empty message is not sent; the form keeps only Send and Back.
        phone.press("Send");                       // an empty message keeps the form open
        Thread.sleep(300);
        assertEquals(Arrays.asList("Send", "Back"), phone.commands());
        phone.type(0, "hi bob");
        phone.press("Send");
        phone.waitForLine("hi bob");
        // the stand-in holds it for bob, after the authorisation request that adding him queued
        phone.waitFor("the message at the stand-in", () -> server.queued("bob") == 2);
        // a long message in a script of three UTF-8 bytes a character goes out too
        String longText = "你好，鲍勃。".repeat(40);
        // Write, on the conversation screen, opens a new message form.
        phone.press("Write");
        phone.waitForLine("null=");
        phone.type(0, longText);
        phone.press("Send");
        phone.waitForLine(longText);
        phone.waitFor("the long message at the stand-in", () -> server.queued("bob") == 3);

        // bob answers: listed first, unread, counted in the menu and noticed in the title
        phone.home();
        server.sendMessageAs("bob", "alice", "hi alice");
        phone.waitForTitle("Bobby: 1 new message");
        phone.waitForLine("Unread (1)");

        phone.pick("Unread");
        phone.waitForTitle("Unread");
        phone.pick("Bobby (1)");
        phone.waitForTitle("Bobby");
        phone.pick("Open conversation (1 new)");
        phone.waitForLine("hi alice");
        // The conversation lists the newest message first.
        assertEquals(Arrays.asList("hi alice", longText, "hi bob"), phone.lines());
        phone.pick("hi alice");
        phone.waitForTitle("Message");
        assertEquals(Arrays.asList("null=hi alice"), phone.lines());
        phone.home();
        // Reading the message clears the unread count, so the row shows no number.
        assertEquals("Unread", phone.lines().get(1));
        server.stop();
    }
}
