import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.UTFDataFormatException;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

/** The WBXML and UTF-8 coding every request and answer goes through. */
public class WbxmlCodecTest {
    /** Reads a whole answer the way the transport does and gives the parsed transaction content. */
    private static ResourceTable parse(StubWbxml primitive) throws Exception {
        byte[] doc = StubWbxml.el("WV-CSP-Message", StubWbxml.el("Session",
                StubWbxml.el("SessionDescriptor", StubWbxml.el("SessionType", "Inband")),
                StubWbxml.el("Transaction", StubWbxml.el("TransactionDescriptor", StubWbxml.el("TransactionMode", "Request")),
                        StubWbxml.el("TransactionContent", primitive).ns(StubWbxml.TRC)))).ns(StubWbxml.CSP).encode();
        Content.setFactory(new ResourceTable("/contentTypes.cfg"));
        WbxmlParser parser = new WbxmlParser();
        parser.tokenTable = new WvTokenTable();
        parser.attrTable = new ResourceTable("/attribTokens.cfg");
        parser.extensionTable = new ResourceTable("/elementValueTokens.cfg");
        parser.buffer = new byte[512];
        WbxmlReader reader = new WbxmlReader(parser);
        reader.source = new ByteArrayInputStream(doc);
        reader.length = doc.length;
        reader.fetchByte(true);
        reader.readStringTable();
        reader.fetchByte(true);
        reader.parseElement();
        return parser.elements[0];
    }

    @Test
    public void bytesThatAreNoUtf8TextAreRefused() {
        byte[] latin1 = {'c', 'a', 'f', (byte) 0xE9, '!'};
        ByteArrayInputStream in = new ByteArrayInputStream(latin1);
        assertEquals('c', Utf8Codec.readUtf8Char(in));
        assertEquals('a', Utf8Codec.readUtf8Char(in));
        assertEquals('f', Utf8Codec.readUtf8Char(in));
        assertThrows(UTFDataFormatException.class, () -> Utf8Codec.readUtf8Char(in));
    }

    @Test(timeout = 10000)
    public void theWriterFramesOpaqueLengthsClosesOnlyWhatIsOpenAndWritesDatesInUtc() {
        WbxmlWriter writer = new WbxmlWriter(64);
        writer.startOpaque(5);
        writer.startOpaque(200);
        assertArrayEquals(new byte[] {(byte) 0xC3, 5, (byte) 0xC3, (byte) 0x81, 0x48}, writer.toByteArray());

        writer.reset();
        writer.drain();
        assertEquals(0, writer.size());

        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
            Calendar date = Calendar.getInstance();
            date.clear();
            date.set(2026, Calendar.DECEMBER, 13, 1, 30, 5);
            writer.writeDate(date);
            assertEquals("\u0003" + "20261212T233005\u0000", new String(writer.toByteArray()));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void answersGoOnAfterAnEmptyOpaqueMessageAndAnUnknownNamespace() throws Exception {
        ResourceTable message = parse(StubWbxml.el("NewMessage",
                StubWbxml.el("MessageInfo", StubWbxml.el("MessageID", "M1"), StubWbxml.el("ContentType", "text/plain")),
                StubWbxml.el("ContentData", new byte[0])));
        assertEquals("M1", message.getTable(StubTokens.code("MessageInfo")).getString(StubTokens.code("MessageID")));

        ResourceTable auth = parse(StubWbxml.el("PresenceAuth-Request",
                StubWbxml.el("PresenceSubList").ns("http://www.wireless-village.org/PA1.2"),
                StubWbxml.el("UserID", "wv:bob")));
        assertEquals("wv:bob", auth.getString(StubTokens.code("UserID")));
    }
}
