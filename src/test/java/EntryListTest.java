/*
 * Checks EntryList directly, without the emulator: which codes put accepts, how find and
 * getGroupEntries treat group 2, and what merge keeps, replaces and drops.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Vector;

import org.junit.Test;

/** EntryList's group rules: the codes it takes, find by group, and merge. */
public class EntryListTest {
    /**
     * Joins the entries' codes with spaces, so that a group's order can be compared as one string.
     */
    private static String codes(Vector entries) {
        StringBuilder s = new StringBuilder();
        for (Object e : entries) {
            s.append(((Entry) e).getCode()).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void onlyTheKnownCodesAreTakenAndTwoIsTheServicesGroup() {
        EntryList list = new EntryList();
        // put refuses codes 2, 4, 99 and 105 with IllegalArgumentException, while codes 1 and 3
        // are accepted elsewhere in this file.
        for (int code : new int[] {2, 4, 99, 105}) {
            try {
                list.put(code, "x", true);
                fail("code " + code + " taken");
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
        // find on a code with no entry throws WvException 3013 rather than returning null.
        try {
            list.find(2);
            fail("found in an empty list");
        } catch (WvException e) {
            assertEquals(3013, e.code);
        }
        list.put(1, "name", true);
        list.add(103, "wv:me", true, 1, "IM", true);
        list.add(101, "+44", true, 2, "SMS", false);
        // find(2) answers with 103, the first member of group 2, and the group lists 103 and then
        // 101.
        assertEquals(103, list.find(2).getCode());
        assertEquals("103 101", codes(list.getGroupEntries(2)));
        // put on a code that already has an entry replaces its text.
        list.put(1, "other", false);
        assertEquals("other", list.getText(1));
    }

    @Test
    public void mergeReplacesEachIncomingGroupOnceAndDropsDisabledEntries() {
        EntryList kept = new EntryList();
        kept.put(1, "old name", true);
        kept.put(3, "old status", true);
        kept.add(100, "123", true, 1, "Call", true);
        kept.add(104, "a@b", true, 2, "E-mail", true);

        EntryList incoming = new EntryList();
        incoming.add(103, "wv:me", true, 1, "IM", true);
        incoming.add(101, "+44", true, 2, "SMS", true);
        incoming.put(3, "", false);
        kept.merge(incoming);

        // kept's 100 and 104 are gone, because the incoming group 2 replaces them as a whole.
        // Entry 1, which incoming lacks, keeps its old text.
        assertEquals("103 101", codes(kept.getGroupEntries(2)));
        assertEquals("old name", kept.getText(1));
        // The incoming entry 3 was put disabled, so it is not copied, and kept's own entry 3 is
        // gone as well.
        try {
            kept.find(3);
            fail("a disabled entry was copied");
        } catch (WvException e) {
            assertEquals(3013, e.code);
        }
    }
}
