/*
 * Write and read an object through data streams and give its type name.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public interface Persistable {
    String getTypeName();

    void readFrom(DataInputStream dataInputStream) throws IOException;

    void writeTo(DataOutputStream dataOutputStream) throws IOException;
}
