import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** A contact's details and its presence entries, sorted. */
public class ContactDetailsTest {
    /**
     * Builds one AddrPref element from a method type, address, open or closed status, display name
     * and priority.
     */
    private static StubWbxml method(String type, String address, String status, String name, int priority) {
        return StubWbxml.el("AddrPref", StubWbxml.el("PrefC", type), StubWbxml.el("Caddr", address),
                StubWbxml.el("Cstatus", status), StubWbxml.el("Cname", name), StubWbxml.el("Cpriority", priority));
    }

    @Test
    public void detailsAndSortedPresenceEntries() throws Exception {
        ImpsServerStub server = Phone.server();
        server.setPresenceAs("bob", false, "at work");
        server.publishAs("bob", StubWbxml.el("PreferredContacts", StubWbxml.el("Qualifier", "T"),
                method("SMS", "+4412", "CLOSED", "phone", 1),
                method("EMAIL", "bob@example.com", "OPEN", "mail", 5),
                method("IM", "wv:bob", "OPEN", "chat", 2)));
        Phone phone = Phone.aliceSeesBobOnline(server);

        phone.pick("Bobby");
        phone.waitForTitle("Bobby");
        phone.pick("Name");
        phone.waitForTitle("Name");
        assertEquals(Arrays.asList("Bobby=at work"), phone.lines());
        phone.press("OK");
        phone.waitForTitle("Bobby");

        // open entries first, then by priority; the first row is the contact itself
        phone.pick("Services");
        phone.waitForTitle("Services");
        // chat, which is open with priority 2, comes before mail, which is open with 5, although
        // the server lists mail earlier. The closed phone entry comes last despite its priority of
        // 1.
        assertEquals(Arrays.asList("Bobby", "chat: wv:bob", "mail: bob@example.com", "phone: +4412"), phone.lines());
        server.stop();
    }
}
