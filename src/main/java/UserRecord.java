import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A persisted user record. The field order in readFrom must match writeTo exactly.
 */
public final class UserRecord extends Address {
    EntryList entryList = new EntryList();
    String primaryName = null;
    boolean hasOptionalName = false;
    String secondaryName = null;
    String tertiaryName = null;
    String notes = null;
    String host = null;
    String port = null;
    boolean uidHasDomain = false;

    public final char getType() {
        return 'u';
    }

    public final void setPrimaryName(String s) {
        // A null argument throws NullPointerException.
        this.primaryName = s.trim();
        if (this.primaryName.length() == 0) {
            this.primaryName = null;
        }
    }

    public final void setNotes(String s) {
        this.notes = s.trim();
    }

    public final void readFrom(DataInputStream dataInputStream) throws IOException {
        super.readFields(dataInputStream);
        this.hasOptionalName = dataInputStream.readBoolean();
        // primaryName is written only when the flag is set, so the flag decides whether that
        // string exists in the stream.
        if (this.hasOptionalName) {
            this.primaryName = RecordStoreHelper.readString(dataInputStream);
        }
        this.secondaryName = RecordStoreHelper.readString(dataInputStream);
        this.tertiaryName = RecordStoreHelper.readString(dataInputStream);
        this.notes = RecordStoreHelper.readString(dataInputStream);
        EntryList entryList = this.entryList;

        // Each entry is stored as int, int, boolean, boolean, string, string; addEntry takes them
        // in a different order.
        int readInt = dataInputStream.readInt(); // entry count
        for (int i = 0; i < readInt; i++) {
            int a1 = dataInputStream.readInt();
            int a2 = dataInputStream.readInt();
            boolean a3 = dataInputStream.readBoolean();
            boolean a4 = dataInputStream.readBoolean();
            String a5 = RecordStoreHelper.readString(dataInputStream);
            String a6 = RecordStoreHelper.readString(dataInputStream);
            entryList.add(a1, a5, a3, a2, a6, a4);

        }
    }

    public final String getTypeName() {
        return "user";
    }

    public final void writeTo(DataOutputStream dataOutputStream)
            throws IOException {
        super.writeFields(dataOutputStream);
        dataOutputStream.writeBoolean(this.hasOptionalName);
        if (this.hasOptionalName) {
            RecordStoreHelper.writeString(this.primaryName, dataOutputStream);
        }

        RecordStoreHelper.writeString(this.secondaryName, dataOutputStream);
        RecordStoreHelper.writeString(this.tertiaryName, dataOutputStream);
        RecordStoreHelper.writeString(this.notes, dataOutputStream);

        // The entry list is assumed to write its count followed by entries in the layout that
        // readFrom expects.
        this.entryList.write(dataOutputStream);
    }
}
