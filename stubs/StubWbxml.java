// Stand-in for an IMPS (Wireless Village CSP 1.1) server, written for this project's tests and manual runs.
// StubWbxml: one WBXML 1.3 element (tree node) plus the reader (parse) and writer (encode) for whole documents.
// Written from the spec on purpose (not shared with the client) so that client encoding faults show up.

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds one WBXML element tree node. parse() builds a tree through Reader, and encode() turns a
 * tree back into bytes. The encoder writes every text run inline as STR_I, with no string table.
 * Its only attribute is xmlns, which it writes as one of three attribute-start prefixes followed
 * by an inline suffix. The decoder handles less than full WBXML 1.3. It takes any charset value
 * but decodes all text as UTF-8. It rejects LITERAL, EXT and PI tokens, and it keeps no attribute
 * except the xmlns prefix.
 */
final class StubWbxml {
    static final String CSP = "http://www.wireless-village.org/CSP1.1";
    static final String PA = "http://www.wireless-village.org/PA1.1";
    static final String TRC = "http://www.wireless-village.org/TRC1.1";
    private static final String[] ATTR_PREFIX = {
        "http://www.wireless-village.org/CSP", "http://www.wireless-village.org/PA", "http://www.wireless-village.org/TRC"};

    final int page, token;
    String xmlns;                 // full namespace uri, or null
    final List<StubWbxml> children = new ArrayList<>();
    String text;                  // STR_I content, or null
    byte[] opaque;                // OPAQUE content, or null

    StubWbxml(int code) { this.page = code >> 8; this.token = code & 0x3F; }

    /** Builds an element; each part is a StubWbxml child, a String text, an Integer (written as OPAQUE) or byte[]. */
    static StubWbxml el(String name, Object... parts) {
        StubWbxml e = new StubWbxml(StubTokens.code(name));
        for (Object p : parts) {
            if (p instanceof StubWbxml) e.children.add((StubWbxml) p);
            else if (p instanceof String) e.text = (String) p;
            else if (p instanceof Integer) e.opaque = intBytes((Integer) p);
            else if (p instanceof byte[]) e.opaque = (byte[]) p;
            else if (p != null) throw new IllegalArgumentException("bad part " + p);
        }
        return e;
    }

    StubWbxml ns(String uri) { xmlns = uri; return this; }

    int code() { return page << 8 | token; }

    String name() { return StubTokens.name(code()); }

    boolean is(String name) { return name().equals(name); }

    StubWbxml child(String name) {
        for (StubWbxml c : children) if (c.is(name)) return c;
        return null;
    }

    List<StubWbxml> all(String name) {
        List<StubWbxml> l = new ArrayList<>();
        for (StubWbxml c : children) if (c.is(name)) l.add(c);
        return l;
    }

    /** Text content (OPAQUE content read as UTF-8), or null. */
    String text() { return text != null ? text : opaque != null ? new String(opaque, StandardCharsets.UTF_8) : null; }

    String childText(String name) { StubWbxml c = child(name); return c == null ? null : c.text(); }

    /** Integer content: OPAQUE big-endian, or STR_I decimal digits. */
    long intValue() {
        if (opaque != null) { long v = 0; for (byte b : opaque) v = v << 8 | (b & 0xFF); return v; }
        return Long.parseLong(text.trim());
    }

    StubWbxml copy() {
        StubWbxml e = new StubWbxml(code());
        e.xmlns = xmlns; e.text = text; e.opaque = opaque == null ? null : opaque.clone();
        for (StubWbxml c : children) e.children.add(c.copy());
        return e;
    }

    static byte[] intBytes(long v) {
        int n = 1;
        while (n < 8 && (v >>> (8 * n)) != 0) n++;
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (v >>> (8 * (n - 1 - i)));
        return b;
    }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder("<").append(name());
        if (xmlns != null) sb.append(" xmlns=\"").append(xmlns).append('"');
        sb.append('>');
        if (text != null) sb.append(text);
        if (opaque != null) sb.append("[opaque ").append(Arrays.toString(opaque)).append(']');
        for (StubWbxml c : children) sb.append(c);
        return sb.append("</").append(name()).append('>').toString();
    }

    // ---------------------------------------------------------------- writer

    byte[] encode() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x03); out.write(0x01); out.write(0x6A); out.write(0x00);   // version 1.3, unknown id, UTF-8, no strtbl
        int[] curPage = {0};
        write(out, curPage);
        return out.toByteArray();
    }

    private void write(ByteArrayOutputStream out, int[] curPage) {
        if (page != curPage[0]) { out.write(0x00); out.write(page); curPage[0] = page; }
        boolean content = text != null || opaque != null || !children.isEmpty();
        out.write(token | (content ? 0x40 : 0) | (xmlns != null ? 0x80 : 0));
        if (xmlns != null) {
            int best = -1;
            for (int i = 0; i < ATTR_PREFIX.length; i++)
                if (xmlns.startsWith(ATTR_PREFIX[i]) && (best < 0 || ATTR_PREFIX[i].length() > ATTR_PREFIX[best].length())) best = i;
            if (best < 0) throw new IllegalStateException("cannot encode xmlns " + xmlns);
            out.write(0x05 + best);
            String rest = xmlns.substring(ATTR_PREFIX[best].length());
            if (!rest.isEmpty()) writeStr(out, rest);
            out.write(0x01);
        }
        if (!content) return;
        if (text != null) writeStr(out, text);
        if (opaque != null) { out.write(0xC3); writeMb(out, opaque.length); out.write(opaque, 0, opaque.length); }
        for (StubWbxml c : children) c.write(out, curPage);
        out.write(0x01);
    }

    private static void writeStr(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.write(0x03); out.write(b, 0, b.length); out.write(0x00);
    }

    private static void writeMb(ByteArrayOutputStream out, long v) {
        int n = 1;
        while (n < 5 && (v >>> (7 * n)) != 0) n++;
        for (int i = n - 1; i >= 0; i--) out.write((int) ((v >>> (7 * i)) & 0x7F) | (i > 0 ? 0x80 : 0));
    }

    // ---------------------------------------------------------------- reader

    /** Parses a whole WBXML document; IllegalArgumentException on anything malformed or unsupported. */
    static StubWbxml parse(byte[] data) {
        try {
            return new Reader(data).document();
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IllegalArgumentException("truncated WBXML", e);
        }
    }

    private static final class Reader {
        final byte[] d; int pos; int tagPage, attrPage; byte[] strtbl = new byte[0];

        Reader(byte[] d) { this.d = d; }

        int u8() { if (pos >= d.length) throw new IllegalArgumentException("truncated WBXML"); return d[pos++] & 0xFF; }

        void check(int n) { if (n < 0 || n > d.length - pos) throw new IllegalArgumentException("truncated WBXML"); }

        int mb() {
            long v = 0;
            for (int i = 0; i < 5; i++) { int b = u8(); v = v << 7 | (b & 0x7F); if ((b & 0x80) == 0) return (int) v; }
            throw new IllegalArgumentException("bad mb_u_int32");
        }

        String strI() {
            int start = pos;
            while (u8() != 0) { /* scan to terminator */ }
            return new String(d, start, pos - 1 - start, StandardCharsets.UTF_8);
        }

        String strT(int index) {
            int end = index;
            while (strtbl[end] != 0) end++;
            return new String(strtbl, index, end - index, StandardCharsets.UTF_8);
        }

        StubWbxml document() {
            u8();                                           // version
            if (mb() == 0) mb();                            // public id (0 = string table index follows)
            mb();                                           // charset (UTF-8 assumed)
            int len = mb();
            check(len);
            strtbl = Arrays.copyOfRange(d, pos, pos + len);
            pos += len;
            while (d[pos] == 0x00) { pos++; tagPage = u8(); }
            StubWbxml root = element();
            if (pos != d.length) throw new IllegalArgumentException("trailing bytes after root element");
            return root;
        }

        StubWbxml element() {
            int tag = u8();
            // WBXML allows a tag byte of LITERAL (0x04, 0x44, 0x84 or 0xC4), which takes its name
            // from the string table. This reader rejects such a tag, along with any other global
            // token in tag position.
            if ((tag & 0x3F) < 5) throw new IllegalArgumentException("unsupported tag byte 0x" + Integer.toHexString(tag));
            StubWbxml e = new StubWbxml(tagPage << 8 | (tag & 0x3F));
            if ((tag & 0x80) != 0) attributes(e);
            if ((tag & 0x40) == 0) return e;
            StringBuilder text = null;
            while (true) {
                int b = d[pos] & 0xFF;
                if (b == 0x01) { pos++; break; }
                switch (b) {
                    case 0x00: pos++; tagPage = u8(); break;
                    case 0x03: pos++; text = append(text, strI()); break;
                    case 0x83: pos++; text = append(text, strT(mb())); break;
                    case 0x02: pos++; text = append(text, new String(Character.toChars(mb()))); break;
                    // If one element holds several OPAQUE runs, only the last one is kept. Text
                    // runs, in contrast, are joined.
                    case 0xC3: { pos++; int n = mb(); check(n); e.opaque = Arrays.copyOfRange(d, pos, pos + n); pos += n; break; }
                    default:
                        // Any remaining global token in content is rejected here. That covers
                        // LITERAL variants, EXT_I/EXT_T/EXT and PI (0x43), all of which WBXML 1.3
                        // allows.
                        if ((b & 0x3F) < 5) throw new IllegalArgumentException("unsupported token 0x" + Integer.toHexString(b));
                        e.children.add(element());
                }
            }
            if (text != null) e.text = text.toString();
            return e;
        }

        private static StringBuilder append(StringBuilder sb, String s) { return (sb == null ? new StringBuilder() : sb).append(s); }

        void attributes(StubWbxml e) {
            StringBuilder value = null;
            while (true) {
                int b = u8();
                if (b == 0x01) break;
                if (b == 0x00) { attrPage = u8(); continue; }
                if (b == 0x03) { if (value != null) value.append(strI()); else strI(); continue; }
                if (b == 0x83) { String s = strT(mb()); if (value != null) value.append(s); continue; }
                if (b == 0xC3) { int n = mb(); check(n); pos += n; continue; }
                if (b == 0x02 || b == 0x04 || b == 0x40 || b == 0x41 || b == 0x42 || b == 0x80 || b == 0x81 || b == 0x82 || b == 0xC0)
                    throw new IllegalArgumentException("unsupported attribute token 0x" + Integer.toHexString(b));
                // Only attribute-start tokens 0x05 to 0x07 on attribute page 0 are kept, each read
                // as one namespace prefix, plus any STR_I/STR_T text that follows. Every other
                // attribute is dropped. The last kept value becomes xmlns.
                if (b < 0x80) {                             // attribute start
                    if (value != null) e.xmlns = value.toString();
                    value = attrPage == 0 && b >= 0x05 && b <= 0x07 ? new StringBuilder(ATTR_PREFIX[b - 5]) : null;
                }                                           // attribute value tokens (>= 0x85): none known, ignored
            }
            if (value != null) e.xmlns = value.toString();
        }
    }
}
