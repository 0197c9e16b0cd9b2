/*
 * Checks the address and record classes directly, without the emulator: NameElement's parsing and
 * part setters, ContactList's ordering and duplicate refusal, and UserRecord's write-and-read
 * round trip. Refused changes are caught as WvException and compared by code through the refused
 * helper, which fails the test when a change goes through.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import org.junit.Test;

/** The address rules of the add form and the login, the duplicate check and the account record. */
public class AddressRulesTest {
    /**
     * Runs the change and returns the code of the WvException it throws. A change that throws
     * nothing fails the test, so the trailing return is never reached.
     */
    private static int refused(Runnable change) {
        try {
            change.run();
        } catch (WvException e) {
            return e.code;
        }
        fail("accepted");
        return 0;
    }

    @Test
    public void userIdsAreParsedAndCheckedPartByPart() {
        NameElement bob = new NameElement(null);
        bob.parse("wv:bob@example.com");
        assertEquals("bob", bob.getPrimary());
        assertEquals("example.com", bob.getDomain());
        // getAddress rebuilds the full form from the parts, so the prefix and the domain come back
        // as given.
        assertEquals("wv:bob@example.com", bob.getAddress());

        // Each refusal has its own code: a prefix with no name, a space, a slash suffix, a plus
        // inside a name, a plus-led name with a letter, and a plus in the domain.
        assertEquals(3011, refused(() -> new NameElement(null).parse("wv:")));
        assertEquals(3008, refused(() -> new NameElement(null).parse("bo b")));
        assertEquals(3000, refused(() -> new NameElement(null).parse("bob/work")));
        assertEquals(3005, refused(() -> new NameElement(null).setPrimary("car+ol")));
        assertEquals(3006, refused(() -> new NameElement(null).setPrimary("+44a")));
        assertEquals(3009, refused(() -> new NameElement(null).setDomain("ex+ample.com")));
        NameElement phone = new NameElement(null);
        // A primary of a plus and digits is taken, and the address is the wv: prefix before it,
        // with no domain.
        phone.setPrimary("+4412");
        assertEquals("wv:+4412", phone.getAddress());
    }

    @Test
    public void aContactListIsSortedByNameAndRefusesTheSameIdTwice() {
        ContactList list = new ContactList();
        // The list address keeps its /default part, while getOwnerName gives only the owner.
        list.parse("wv:alice/default");
        assertEquals("alice", list.getOwnerName());
        assertEquals("wv:alice/default", list.getAddress());

        NameElement zed = new NameElement(null);
        zed.parse("zed");
        NameElement bob = new NameElement(null);
        bob.parse("bob");
        bob.setExplicitName("bobby");
        list.addItem(zed);
        list.addItem(bob);
        // bob sorts before zed although he was added second, and findByName matches his full id
        // regardless of case.
        assertEquals(bob, list.getItem(0));
        assertEquals(0, list.changed[1]);
        assertEquals(bob, list.findByName("WV:BOB"));

        NameElement again = new NameElement(null);
        again.parse("wv:bob");
        // wv:bob and the bare bob count as the same id, so the second add is refused with 3020.
        assertEquals(3020, refused(() -> list.addItem(again)));

        // a member whose id now equals another's cannot move, and keeps its place
        bob.parse("zed");
        assertFalse(list.reposition(bob));
        assertEquals(Arrays.asList(bob, zed), list.items);
    }

    @Test
    public void thePasswordIsKeptOnlyWhenTheRememberChoiceIsOn() throws Exception {
        for (boolean remember : new boolean[] {true, false}) {
            UserRecord user = new UserRecord();
            user.parse("alice");
            user.setPassword("secret");
            // The same record is written once with the remember choice on and once with it off.
            // Only the password read back depends on it; the address, server URL and entry 1
            // return either way.
            user.rememberPassword = remember;
            user.setServerUrl("http://127.0.0.1:8090/wv");
            user.entryList.put(1, "Alice", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            user.writeTo(new DataOutputStream(bytes));

            UserRecord read = new UserRecord();
            read.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
            assertEquals("wv:alice", read.toAddressString());
            assertEquals(remember ? "secret" : null, read.password);
            assertEquals("http://127.0.0.1:8090/wv", read.serverUrl);
            assertEquals("Alice", read.entryList.getText(1));
        }
        UserRecord blank = new UserRecord();
        // A password of only spaces is not kept, and the field stays null.
        blank.setPassword("  ");
        assertNull(blank.password);
    }
}
