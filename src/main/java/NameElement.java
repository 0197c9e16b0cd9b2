/*
 * An address of type 'u' with an optional display name, an entry list and a stored online flag. It
 * copies its identity from another instance or starts in the default domain, and reads its online
 * state from its first entry. It is not persisted: readFrom and writeTo always throw IOException.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class NameElement extends Address {
    private String explicitName = null;
    EntryList entryList = new EntryList();
    boolean wasOnline = false;

    public NameElement(NameElement other) {
        // Copies only the identity fields; name, entry list and wasOnline start fresh.
        if (other != null) {
            this.primary = other.primary;
            this.secondary = other.secondary;
            this.domain = other.domain;
        } else {
            this.domain = Address.getDefaultDomain();
        }
        this.mode = 300;
    }

    public final String getTypeName() {
        return null;
    }

    public final char getType() {
        return 'u';
    }

    public final String getAddress() {
        return this.toAddressString();
    }

    public final void setExplicitName(final String string) {
        String trim = string;
        while (true) {
            // Blank or whitespace-only names become null, so getName falls back to the primary
            // name; a null argument stays null.
            if (string != null && (trim = string.trim()).length() == 0) {
                trim = null;
            }
            this.explicitName = trim;
            return;
        }
    }

    public final String getName() {
        if (this.explicitName != null) {
            return explicitName;
        } else {
            // Falls back to the primary name, then to an empty string, so the result is never
            // null.
            if (getPrimary() == null) {
                return "";
            }
            return getPrimary();
        }
    }

    public final boolean isOnline() {
        boolean b = false;
        try {
            // Online means the first entry's trimmed text starts with 'T'; a WvException from the
            // lookup leaves the result false.
            if (this.entryList.getText(0).trim()
                    .charAt(0) == 'T') {
                b = true;
            }
        } catch (WvException ll) {
        }
        return b;
    }

    public final void readFrom(DataInputStream dataInputStream) throws IOException {
        throw new IOException();
    }

    public final void writeTo(DataOutputStream dataOutputStream)
            throws IOException {
        throw new IOException();
    }
}
