import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class EntryList {
    // Fields
    private Vector entries; // Entry

    /**
     * Layout per entry: int code, int level, boolean enabled, boolean visible, then text and
     * description through RecordStoreHelper. A reader must consume the fields in this same order.
     */
    public final void write(final DataOutputStream dataOutputStream) throws IOException {
        int i;

        // Write entries size
        if (this.entries != null) {
            // Write entry count
            dataOutputStream.writeInt(this.entries.size());
            // A list that was never added to is still written as a count of 0, so both cases read
            // back the same way.
            for (i = 0; i < this.entries.size(); i++) {
                // Get entry
                final Entry entry = (Entry) this.entries.elementAt(i);
                // Write entry code
                dataOutputStream.writeInt(entry.code);
                // Write entry level
                dataOutputStream.writeInt(entry.level);
                // Write entry enabled flag
                dataOutputStream.writeBoolean(entry.enabled);
                // Write entry visible flag
                dataOutputStream.writeBoolean(entry.visible);
                // Write entry text 
                RecordStoreHelper.writeString(entry.text, dataOutputStream);
                // Write entry description 
                RecordStoreHelper.writeString(entry.description, dataOutputStream);
            }
        } else {
            // Write entry count
            dataOutputStream.writeInt(0);
        }
    }

    /**
     * Codes are checked before anything is built, so an unlisted code throws
     * IllegalArgumentException and leaves the list unchanged. Duplicate codes are not rejected
     * here.
     */
    public final void add(final int code, final String text, final boolean enabled, final int level, final String description, final boolean visible) {
        // Check if code is valid
        checkCode(code);

        // Create new entry
        final Entry entry = new Entry(this);

        // Set code
        entry.code = code;

        // Set text
        entry.text = text;

        // Set enabled flag
        entry.enabled = enabled;

        // Set level
        entry.level = level;

        // Set description 
        entry.description = description;

        // Set visible flag
        entry.visible = visible;

        // Check entries vector
        if (this.entries == null) {
            // The vector is created lazily on the first add. Until then every reader treats null
            // as empty.
            this.entries = new Vector();
        }

        // Add entry to vector
        this.entries.addElement(entry);
    }

    /**
     * This updates the text and enabled flag of the first entry found for the code. Level,
     * description and visible are kept as they are.
     */
    public final void put(final int code, final String text, final boolean enabled) {
        // Check if code is valid
        checkCode(code);
        try {
            // Find entry  
            final Entry entry = this.find(code);

            // Set text
            entry.text = text;

            // Set enabled flag
            entry.enabled = enabled;
        } catch (WvException ex) {          
            // When no entry exists, one is added with the same defaults as a new Entry: level 255,
            // empty description, not visible.
            this.add(code, text, enabled, 255, "", false);
        }
    }

    /**
     * For every incoming entry, this list first loses all entries of that entry's group, then gets
     * a copy of the entry. A later incoming entry with the same code therefore replaces an earlier
     * one. Group 2 is cleared only once, so several incoming codes from 100 to 104 can all stay.
     * Disabled incoming entries still clear their group but are not copied.
     */
    public final void merge(final EntryList other) {
        // Set first entry flag
        boolean first = true;

        // Check entries vector
        if (other.entries != null) {
            // Loop through entries
            for (int i = 0; i < other.entries.size(); i++) {
                // Get entry
                final Entry entry = (Entry) other.entries.elementAt(i);

                // Check if entry group code is 2
                if (groupOf(entry.code) == 2) {
                    // Group 2 is only cleared for its first entry
                    if (first == true) {
                        // Set first entry flag
                        first = false;
                        // Delete entry group by code
                        this.deleteGroup(groupOf(entry.code));
                    }
                } else {
                    // Delete entry group by code
                    this.deleteGroup(groupOf(entry.code));
                }
                // Check if entry is enabled
                if (entry.enabled) {
                    // Add entry to vector
                    this.add(entry.code, entry.text, entry.enabled, entry.level, entry.description, entry.visible);
                }
            }
        }
    }

    /**
     * Returns the first entry whose code, or whose group, equals the argument. For example,
     * find(2) returns the first entry with a code from 100 to 104. Once a match is set, later
     * iterations skip it, so the first match is kept. An empty or null list throws
     * WvException(3013).
     */
    public final Entry find(final int code) throws WvException {
        boolean found = false;
        Entry entry = null;

        // Check entries vector
        if (this.entries != null) {
            // Loop through entries
            for (int i = 0; i < this.entries.size(); i++) {
                // Check if entry was found
                if (found == false) {
                    // Get entry
                    entry = (Entry) this.entries.elementAt(i);

                    // Compare entry code
                    if (entry.code == code) {
                        // Entry found
                        found = true;
                    } else if (groupOf(entry.code) == code) {
                        // Entry found
                        found = true;
                    } else {
                        // Continue looping
                        found = false;
                    }
                }
            }
        }
        // Check if entry was found
        if (found == false) {
            // Throw exception
            throw new WvException(3013);
        }
        // Return entry
        return entry;
    }

    public final String getText(final int code) throws WvException {
        // Find entry and return the entry text
        return this.find(code).text;
    }

    /**
     * Entries come back in list order. The exception is thrown when none match, so the result is
     * never empty.
     */
    public final Vector getGroupEntries(final int group) throws WvException {
        // Declare entry variable
        Entry entry = null;

        // Set found flag
        boolean found = false;

        // Create entries list vector
        final Vector vector = new Vector();

        // Check entries vector; the parameter is not used, group 2 is always collected
        if (this.entries != null) {
            // Loop through entries
            for (int i = 0; i < this.entries.size(); i++) {
                // Get entry
                entry = (Entry) this.entries.elementAt(i);

                // Check entry code
                switch (entry.code) {
                    case 2: {
                        found = true;
                        vector.addElement(entry);                        
                        break;
                    }
                    default: {
                        // Check if entry group code is 2
                        if (groupOf(entry.code) == 2) {
                            found = true;
                            vector.addElement(entry);
                        }
                        break;
                    }
                }
            }
        }
        // Check if entry was found
        if (found == false) {
            // Throw exception
            throw new WvException(3013);
        }
        // Return entries
        return vector;
    }

    /**
     * The loop runs from the end so that removeElementAt does not shift entries that have not been
     * visited yet.
     */
    private final void deleteGroup(final int group) {
        // Check entries vector
        if (this.entries != null) {
            // Loop through entries
            for (int i = this.entries.size() - 1; i >= 0; i--) {
                // Get entry
                final Entry entry = (Entry) this.entries.elementAt(i);
                // Check if current entry code is equal to the parameter
                if (entry.code == group) {
                    // Remove current entry in vector
                    this.entries.removeElementAt(i);
                } // Get group of current entry code and compare the result with the parameter
                else if (groupOf(entry.code) == group) {
                    // Remove current entry in vector
                    this.entries.removeElementAt(i);
                }
            }
        }
    }

    /**
     * Only 0, 1, 3 and 100 to 104 are accepted. Code 2 is never stored directly; it exists only as
     * the group of 100 to 104.
     */
    private static int checkCode(final int code) {
        switch (code) {
            case 0:
            case 1:
            case 3:
            case 100:
            case 101:
            case 102:
            case 103:
            case 104: {
                return code;
            }
            default: {
                throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Every code outside 100 to 104 forms its own group, so a group equals its code.
     */
    private static int groupOf(final int code) {
        switch (code) {
            // Codes 100 to 104 belong to group 2
            case 100:
            case 101:
            case 102:
            case 103:
            case 104: {
                return 2;
            }
            default: {
                return code;
            }
        }
    }



}
