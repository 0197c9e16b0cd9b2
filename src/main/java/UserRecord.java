/*
 * A stored user account: an address of type 'u' plus password, server URL, two extra names and an
 * entry list. writeTo and readFrom handle the base Address fields first and then the same fields
 * in the same order, so the two methods must change together. The password reaches the stream only
 * when rememberPassword is set.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class UserRecord extends Address {
    EntryList entryList = new EntryList();
    String password = null;
    boolean rememberPassword = false;
    String secondaryName = null;
    String tertiaryName = null;
    String serverUrl = null;
    /**
     * host, port and uidHasDomain are neither written nor read by writeTo and readFrom, so after
     * loading they hold their initial values.
     */
    String host = null;
    String port = null;
    boolean uidHasDomain = false;

    public final char getType() {
        return 'u';
    }

    /**
     * Trims the value and stores an empty result as null; s must not be null.
     */
    public final void setPassword(String s) {
        this.password = s.trim();
        if (this.password.length() == 0) {
            this.password = null;
        }
    }

    /**
     * Trims only, so an empty URL stays an empty string instead of becoming null.
     */
    public final void setServerUrl(String s) {
        this.serverUrl = s.trim();
    }

    public final void readFrom(DataInputStream dataInputStream) throws IOException {
        super.readFields(dataInputStream);
        this.rememberPassword = dataInputStream.readBoolean();
        // The password is written only when rememberPassword is set, so the flag decides whether
        // that string exists in the stream.
        if (this.rememberPassword) {
            this.password = RecordStoreHelper.readString(dataInputStream);
        }
        this.secondaryName = RecordStoreHelper.readString(dataInputStream);
        this.tertiaryName = RecordStoreHelper.readString(dataInputStream);
        this.serverUrl = RecordStoreHelper.readString(dataInputStream);

        // Each entry is stored as int, int, boolean, boolean, string, string; add takes them in a
        // different order.
        int count = dataInputStream.readInt();
        for (int i = 0; i < count; i++) {
            int code = dataInputStream.readInt();
            int level = dataInputStream.readInt();
            boolean enabled = dataInputStream.readBoolean();
            boolean visible = dataInputStream.readBoolean();
            String text = RecordStoreHelper.readString(dataInputStream);
            String description = RecordStoreHelper.readString(dataInputStream);
            entryList.add(code, text, enabled, level, description, visible);

        }
    }

    public final String getTypeName() {
        return "user";
    }

    public final void writeTo(DataOutputStream dataOutputStream)
            throws IOException {
        super.writeFields(dataOutputStream);
        dataOutputStream.writeBoolean(this.rememberPassword);
        if (this.rememberPassword) {
            RecordStoreHelper.writeString(this.password, dataOutputStream);
        }

        RecordStoreHelper.writeString(this.secondaryName, dataOutputStream);
        RecordStoreHelper.writeString(this.tertiaryName, dataOutputStream);
        RecordStoreHelper.writeString(this.serverUrl, dataOutputStream);

        // entryList.write has to produce the count and the per-entry layout that readFrom reads
        // back, or saved records will not load.
        this.entryList.write(dataOutputStream);
    }
}
