/*
 * Decodes a WBXML byte stream, read from source up to length bytes, into calls on a WbxmlParser
 * sink. readStringTable must run first, with currentCode already holding the version byte: it
 * checks the header, loads the string table and resets the tag page. parseElement then reads one
 * element whose token is already in currentCode, recursing into children and handing attributes to
 * decodeBody. Every reader communicates through currentCode, the last byte fetched, and text is
 * batched in charBuffer before sink.emitChars. The class is itself an InputStream so that
 * Utf8Codec decodes through read and every byte is counted.
 */
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

final class WbxmlReader extends InputStream
{
    /**
     * Set to 2 once readStringTable has read the header; the initial 0 is the only other value set
     * here.
     */
    byte state = 0;
    /**
     * tagPage and attributePage are the code pages for tag and attribute tokens, changed by
     * page-switch tokens.
     */
    private byte tagPage = 0;
    private byte attributePage = 0;
    /**
     * Holds opaque bytes in chunks of up to 128 for sink.emitOpaque.
     */
    private byte[] byteBuffer = new byte[128];
    /**
     * Characters waiting for sink.emitChars; charCount is how many are filled.
     */
    private char[] charBuffer = new char[128];
    int charCount = 0;
    /**
     * Flag of the characters now in charBuffer; a different flag forces a flush, so each emitChars
     * batch shares one flag.
     */
    private boolean currentFlag = true;
    private WbxmlParser sink;
    InputStream source;
    /**
     * Last byte from fetchByte, stored signed: values above 0x7F come out negative, so 0x83 is
     * -125 and 0xC3 is -61.
     */
    byte currentCode;
    /**
     * Keys are each string's byte offset from the table start, negated when the string held
     * characters above U+FFFF; values are char arrays.
     */
    private Hashtable stringTable = new Hashtable();
    /**
     * Bytes read since readStringTable reset it at the table start; table offsets and the text
     * limit in copyBytes are measured in it.
     */
    private long bytesRead;
    /**
     * length must be set before reading, since read returns -1 as soon as position equals it.
     */
    long position;
    /**
     * textBuffer and textIsWide hold the result of the last readText; lookupString also sets
     * textIsWide.
     */
    private StringBuffer textBuffer = new StringBuffer();
    private boolean textIsWide;
    long length;

    WbxmlReader(WbxmlParser sink) {
        this.sink = sink;
    }

    /**
     * Counts each byte in both bytesRead and position, including those Utf8Codec reads through
     * this method.
     */
    public final int read() throws IOException {
        if (this.position == this.length) {
            return -1;
        } else {
            int value = this.source.read();
            ++this.bytesRead;
            ++this.position;
            return value;
        }
    }

    private void decodeBody(boolean inAttributes) {
        try {
            boolean done = false;
            boolean tokenHandled;
            firstToken:
            {
                // The first token has to start an attribute: a page switch is applied first, a
                // string-table name (4) is appended as text, and any token with the high bit set
                // raises WvException 2203 carrying its hex value.
                if(this.fetchByte(true)) {
                    switch (this.currentCode) {
                        case 0:
                            this.switchPage(false);
                            break;
                        case 4:
                            emitStringRef();
                            tokenHandled = true;
                            break firstToken;
                        default:
                            break;
                    }
                    if(this.currentCode < 0) {
                        WvException exception;
                        (exception = new WvException(2203, null, false)).detail = Integer.toHexString(this.currentCode & 255);
                        throw exception;
                    }
                    tokenHandled = false;
                } else {
                    tokenHandled = true;
                }
            }

            // tokenHandled false means currentCode holds an attribute start or value token not yet
            // passed to sink.emitCode.
            while(true) {
                if(tokenHandled) {
                    if(done) {
                        return;
                    }

                    // Value tokens inside attributes use the same handlers as element content.
                    this.fetchByte(true);
                    switch (this.currentCode) {
                        case -128:
                        case -127:
                        case -126:
                        case -64:
                        case -63:
                        case -62:
                        case 64:
                        case 65:
                        case 66:
                            decodeLiteral();
                            tokenHandled = true;
                            continue;
                        case -125:
                            emitStringRef();
                            tokenHandled = true;
                            continue;
                        case -61:
                            copyBytes();
                            tokenHandled = true;
                            continue;
                        // After a page switch, currentCode holds the next token, handled below.
                        case 0:
                            switchPage(false);
                            break;
                        // The end token flushes pending text and sets done; the next pass returns.
                        case 1:
                            this.flushBuffer();
                            done = true;
                            tokenHandled = true;
                            continue;
                        case 2:
                            emitIntegerValue();
                            tokenHandled = true;
                            continue;
                        case 3:
                            emitTextRun();
                            tokenHandled = true;
                            continue;
                        default:
                            break;
                    }

                    // Attribute starts (below 0x80) and string-table names close the previous
                    // attribute by flushing charBuffer and the sink's text, then resetting it.
                    // Value tokens with the high bit set only flush charBuffer before
                    // sink.emitCode, so 0x05 then 0x85 emits 5 and -123 within one attribute.
                    if(this.currentCode == 4 || this.currentCode >= 0) {
                        this.flushBuffer();
                        this.sink.flushText();
                        this.sink.resetText();
                    }

                    if(this.currentCode == 4) {
                        this.emitStringRef();
                        tokenHandled = true;
                        continue;
                    }
                    this.flushBuffer();
                    tokenHandled = false;
                    continue;
                }

                this.sink.emitCode(this.attributePage, this.currentCode);
                tokenHandled = true;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Recurses for each child element and returns after this element's end token.
     */
    void parseElement() {
        try {
            // Pending text belongs to the parent, so it is flushed before this element is
            // announced.
            this.flushBuffer();
            boolean done = false;
            boolean hasAttributes;
            boolean hasContent;
            switch (this.currentCode) {
                // These tokens name the element by string table index, which must exist or
                // WvException 2202 is raised. Bits 7 and 6 mark attributes and content: 0xC4 has
                // both, 4 has neither.
                case -124:
                case -60:
                case 4:
                case 68:
                    this.lookupString(this.readVarint());
                    hasAttributes = (128 & this.currentCode) != 0;
                    hasContent = (64 & this.currentCode) != 0;
                    this.sink.emitStart();
                    break;
                // The page switch sets tagPage and reads the real tag token, then falls through to
                // decode it.
                case 0:
                    this.switchPage(true);
                default:
                    // Bit 7 flags attributes, bit 6 content, and the low six bits give the tag:
                    // 0x45 is tag 5 with content and no attributes.
                    hasAttributes = (128 & this.currentCode) != 0;
                    hasContent = (64 & this.currentCode) != 0;
                    byte tag = (byte)(63 & this.currentCode);
                    this.sink.emitTag(this.tagPage, tag, hasAttributes, hasContent);
            }

            if(hasAttributes) {
                this.sink.resetText();
                this.decodeBody(true);
                this.sink.flushText();
            }

            if(hasContent) {
                while(!done) {
                    this.fetchByte(true);
                    switch (this.currentCode) {
                        case -128:
                        case -127:
                        case -126:
                        case -64:
                        case -63:
                        case -62:
                        case 64:
                        case 65:
                        case 66:
                            this.decodeLiteral();
                            break;
                        case -125:
                            this.emitStringRef();
                            break;
                        case -61:
                            this.copyBytes();
                            break;
                        // A page switch between children only sets tagPage; the next pass reads
                        // the child token.
                        case 0:
                            this.fetchByte(true);
                            this.tagPage = this.currentCode;
                            break;
                        case 1:
                            done = true;
                            break;
                        case 2:
                            this.emitIntegerValue();
                            break;
                        case 3:
                            this.emitTextRun();
                            break;
                        // Token 67 raises WvException 2200.
                        case 67:
                            throw new WvException(2200, null, false);
                        // Anything else starts a child element, parsed with currentCode already
                        // set.
                        default:
                            this.parseElement();
                    }
                }
            }

            this.flushBuffer();
            this.sink.endTag();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private void emitIntegerValue() {
        long value;
        // Values above 65535 do not fit in a char and are dropped; bytes 0x81 0x00 give 128,
        // appended as char 128.
        if((value = this.readVarint()) <= 65535L) {
            this.appendChar((char)value, true);
        }
    }

    private void decodeLiteral() {
        try {
            // The high nibble picks the family and the low nibble the variant: -127 (0x81) is
            // family 0x80 with variant 1, passed to sink.emitLong with the varint that follows.
            // Families 0xC0 and 0x40 raise WvException 2200.
            byte variant = (byte)(15 & this.currentCode);
            this.flushBuffer();
            switch (this.currentCode & -16) {
                case -128:
                    this.sink.emitLong(variant, this.readVarint());
                    return;
                case -64:
                    throw new WvException(2200, null, false);
                case 64:
                    throw new WvException(2200, null, false);
                default:
                    return;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private void emitTextRun() {
        // Inline text runs up to its zero byte; an empty run appends nothing.
        if(this.readText(-1) > 0) {
            for(int i = 0; i < this.textBuffer.length(); ++i) {
                this.appendChar(this.textBuffer.charAt(i), !this.textIsWide);
            }

        }
    }

    /**
     * A length varint is followed by that many bytes. If the sink takes opaque content, they go
     * out raw in chunks of up to 128, so 300 bytes make calls of 128, 128 and 44. Otherwise they
     * are decoded as UTF-8 up to bytesRead plus the count.
     */
    private void copyBytes() {
        int filled = 0;
        long count = this.readVarint();
        this.flushBuffer();
        if(this.sink.hasOpaqueContent()) {
            for(long copied = 0L; copied < count; ++copied) {
                this.fetchByte(true);
                this.byteBuffer[filled++] = this.currentCode;
                if(filled == this.byteBuffer.length) {
                    this.sink.emitOpaque(this.byteBuffer, 0, filled);
                    filled = 0;
                }
            }

            if(filled > 0) {
                this.sink.emitOpaque(this.byteBuffer, 0, filled);
            }

        } else {
            if(this.readText((int)(count + this.bytesRead)) > 0) {
                for(int i = 0; i < this.textBuffer.length(); ++i) {
                    this.appendChar(this.textBuffer.charAt(i), !this.textIsWide);
                }
            }
        }
    }

    void readStringTable() {
        try {
            long publicIdIndex = 0L;
            if(this.currentCode != 3) {
                WvException exception;
                (exception = new WvException(2201, null, false)).detail = Integer.toHexString(this.currentCode & 255);
                throw exception;
            } else {
                this.fetchByte(true);
                byte publicId;
                // A zero public-id byte means the id is a string table index, resolved once the
                // table is loaded; any other byte resets the sink at once.
                if((publicId = this.currentCode) == 0) {
                    publicIdIndex = this.readVarint();
                } else {
                    this.sink.reset();
                }

                long charset;
                // Only charset 106 is accepted; any other raises UnsupportedEncodingException
                // naming the number.
                if((charset = this.readVarint()) != 106L) {
                    throw new UnsupportedEncodingException(Integer.toString((int)charset));
                } else {
                    long tableLength = this.readVarint();
                    // Resetting bytesRead makes each key the string's offset from the table start,
                    // the same indexes later tokens use.
                    this.bytesRead = 0L;
                    this.stringTable.clear();

                    while(this.bytesRead < tableLength) {
                        long offset = this.bytesRead;
                        this.readText(-1);
                        char[] chars = new char[this.textBuffer.length()];
                        this.textBuffer.getChars(0, chars.length, chars, 0);
                        if(this.textIsWide) {
                            offset = -offset;
                        }

                        this.stringTable.put(new Long(offset), chars);
                    }

                    if(publicId == 0) {
                        // The id lookup only has to succeed; its text is not used, and the sink is
                        // reset afterwards.
                        this.lookupString(publicIdIndex);
                        this.sink.reset();
                    }

                    this.tagPage = 0;
                    // Marks the header as read; tagPage is reset to code page 0 for the body.
                    this.state = 2;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Reads the page number into the tag or attribute page, then reads the next token into
     * currentCode.
     */
    private void switchPage(boolean forTags) {
        this.fetchByte(true);
        if(forTags) {
            this.tagPage = this.currentCode;
        } else {
            this.attributePage = this.currentCode;
        }

        this.fetchByte(true);
    }

    private void emitStringRef() {
        long index = this.readVarint();
        char[] chars = this.lookupString(index);
        this.appendChars(chars, !this.textIsWide);
    }

    /**
     * Scans every key for index or its negation; textIsWide becomes true when the key found equals
     * -index. An unknown index raises WvException 2202 with the index as detail.
     */
    private char[] lookupString(long index) {
        try {
            Enumeration keys = this.stringTable.keys();

            Long key;
            do {
                if(!keys.hasMoreElements()) {
                    WvException exception;
                    (exception = new WvException(2202, null, false)).detail = Long.toString(index);
                    throw exception;
                }
            } while((key = (Long)keys.nextElement()).longValue() != index && key.longValue() != -index);

            this.textIsWide = key.longValue() == -index;
            return (char[])this.stringTable.get(key);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * limit is an absolute bytesRead value, or -1 to read up to the zero; returns the number of
     * chars stored.
     */
    private int readText(int limit) {
        boolean more = limit == -1 || this.bytesRead < limit;
        int codePoint = 0;
        this.textBuffer.setLength(0);
        this.textIsWide = false;

        // A zero code point ends the string, and so does reaching the limit, which a zero-length
        // run has reached before its first byte. Characters above U+FFFF are not stored; they only
        // set textIsWide.
        while(more && (codePoint = Utf8Codec.readUtf8Char(this)) != 0) {
            if(codePoint > '\uffff') {
                this.textIsWide = true;
            } else {
                this.textBuffer.append((char)codePoint);
            }

            more = limit == -1 || this.bytesRead < limit;
        }

        return this.textBuffer.length();
    }

    /**
     * Seven bits per byte, most significant first, while the high bit is set: 0x81 0x20 gives 1 <<
     * 7 | 0x20 = 160. A missing byte raises EOFException through fetchByte.
     */
    private long readVarint() {
        long value = 0L;
        while(this.fetchByte(true)) {
            value = value << 7 | (127 & this.currentCode);
            if((this.currentCode & -128) == 0) {
                break;
            }
        }

        return value;
    }

    /**
     * At end of input returns false when required is false; otherwise raises EOFException,
     * rethrown unchecked.
     */
    boolean fetchByte(boolean required) {
        try {
            int value;
            if((value = this.read()) != -1) {
                this.currentCode = (byte)value;
                return true;
            } else if(required) {
                throw new EOFException();
            } else {
                return false;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private void appendChar(char c, boolean flag) {
        // A full buffer is flushed before the new char goes in, so charBuffer never overflows.
        if(flag != this.currentFlag || this.charCount == this.charBuffer.length) {
            this.flushBuffer();
            this.currentFlag = flag;
        }

        this.charBuffer[this.charCount++] = c;
    }

    private void appendChars(char[] chars, boolean flag) {
        int offset = 0;
        int remaining = chars.length;
        if (flag != this.currentFlag || this.charCount == this.charBuffer.length) {
            this.flushBuffer();
            this.currentFlag = flag;
        }
        int space = this.charBuffer.length - this.charCount;

        // With 100 chars pending and 200 to add, 28 fill the buffer and flush, 128 more fill it
        // and flush, and the last 44 stay pending. An exact fill is flushed by the next append.
        while (remaining > space) {
            System.arraycopy(chars, offset, this.charBuffer, this.charCount, space);
            this.charCount += space;
            this.flushBuffer();
            offset += space;
            remaining -= space;
            space = this.charBuffer.length;
        }
        System.arraycopy(chars, offset, this.charBuffer, this.charCount, remaining);
        this.charCount += remaining;
    }

    /**
     * emitChars gets no flag; currentFlag only decides where batches split.
     */
    private void flushBuffer() {
        if(this.charCount > 0) {
            this.sink.emitChars(this.charBuffer, 0, this.charCount);
            this.charCount = 0;
        }
    }

    // lets checked exceptions pass through methods that don't declare them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The declared return type lets callers write throw rethrow(e), so the compiler sees the
        // path end; the method always throws the exception it was given.
        throw (T) thrown;
    }
}
