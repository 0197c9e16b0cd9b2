import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * When encoder is set, every write call is mirrored to it before this writer encodes its own
 * bytes.
 */
final class WbxmlWriter extends WbxmlEncoder
{
  private int tagPage = 0;
  private int attributePage = 0;
  private boolean opaqueActive = false;

  WbxmlEncoder encoder;

  WbxmlWriter(int initialSize)
  {
    super(initialSize);
  }

  final void writeString(String str)
  {
    if (this.encoder != null) {
      this.encoder.writeString(str);
    }
    // inline string, terminated by a zero byte
    write(3);
    int len;
    try {
      len = Utf8Codec.encode(buf, count, str);
    } catch (ArrayIndexOutOfBoundsException ex) {
      throw rethrowUnchecked(new WvException(2005, ex, false));
    }
    count += len;
    write(0);
  }

  final void writeBoolean(boolean value)
  {
    writeString(value ? "T" : "F");
  }

  final void writeCode(int intVal)
  {
    // A code packs the page in bits 8-15 and the tag in bits 0-7. For example 0x0105 is page 1,
    // tag 5.
    int page = (intVal >> 8) & 255;
    int tag = intVal & 255;
    if (this.encoder != null) {
      this.encoder.writeCode(intVal);
    }
    switchPage(false, page);
    write(tag);
  }

  final void writeHeader()
  {
    reset();
    if (this.encoder != null) {
      this.encoder.writeHeader();
    }
    this.tagPage = 0;
    this.attributePage = 0;
    this.length = 0;
    this.depth = 0;
    // version, public id, charset (UTF-8) and empty string table
    write(3);
    write(1);
    write(106);
    write(0);
  }

  final void writeTag(int code, boolean hasAttributes, boolean hasContent)
  {
    int page = (code >> 8) & 255;
    int tag = code & 255;
    if (this.encoder != null) {
      this.encoder.writeTag(code, hasAttributes, hasContent);
    }
    switchPage(true, page);
    if (hasContent) {
      this.depth++;
      // 64 and 0x80 set the tag's content and attribute bits. depth counts tags opened with
      // content and length those with attributes, and writeEnd() unwinds both.
      tag |= 64;
    }
    if (hasAttributes) {
      tag |= 0xffffff80;
      this.length++;
    }
    write(tag);
  }

  /**
   * Writes an END token (1) and returns true once every open tag has been closed.
   */
  final boolean writeEnd()
  {
    if (this.encoder != null) {
      this.encoder.writeEnd();
    }
    if (this.length > 0) {
      this.length--;
    } else {
      this.depth--;
    }
    write(1);
    if ((this.depth == 0) && (this.length == 0)) {
      return true;
    }
    return false;
  }

  final void writeByte(int byteVal)
  {
    int page = (byteVal >> 8) & 255;
    int tag = byteVal & 255;
    if (this.encoder != null) {
      this.encoder.writeByte(byteVal);
    }
    switchPage(false, page);
    write(tag);
  }

  /**
   * Always yields exactly two digits, keeping the last two or padding with '0'. The pad and
   * minLength arguments are not used.
   */
  private static String padNumber(int number, char pad, int minLength)
  {
    StringBuffer str = new StringBuffer(Integer.toString(number));
    if (str.length() > 2) {
      str.delete(0, str.length() - 2);
    } else {
      for (int i = 0; i < 2 - str.length(); i++) {
        str.insert(0, '0');
      }
    }
    return str.toString();
  }

  final void writeDate(Calendar date)
  {
    StringBuffer dateStr = new StringBuffer();
    TimeZone timezone = TimeZone.getDefault();
    int tz = timezone.getRawOffset();
    // The fields are written in UTC, as the parser reads a time without 'Z' as GMT.
    Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    utc.setTime(date.getTime());
    date = utc;
    dateStr.append(Integer.toString(date.get(Calendar.YEAR)));
    dateStr.append(padNumber(date.get(Calendar.MONTH) + 1, '0', 2));
    dateStr.append(padNumber(date.get(Calendar.DATE), '0', 2));
    dateStr.append('T');
    // 'Z' is appended only when the default time zone's offset is zero.
    dateStr.append(padNumber(date.get(Calendar.HOUR_OF_DAY), '0', 2));
    dateStr.append(padNumber(date.get(Calendar.MINUTE), '0', 2));
    dateStr.append(padNumber(date.get(Calendar.SECOND), '0', 2));
    if (tz == 0) {
      dateStr.append('Z');
    }
    writeString(dateStr.toString());
  }

  final void writeLong(long number)
  {
    if (this.encoder != null) {
      this.encoder.writeLong(number);
    }
    int length;
    // Picks the fewest bytes that hold the value. For example 300 gives length 2 and the bytes
    // 0x01 0x2C. Values above 6 bytes are still written with length 6.
    if (number > 1099511627775L) {
      length = 6;
    } else if (number > 4294967295L) {
      length = 5;
    } else if (number > 16777215L) {
      length = 4;
    } else if (number > 65535L) {
      length = 3;
    } else if (number > 255L) {
      length = 2;
    } else if (number < 0L) {
      throw new IllegalArgumentException();
    } else {
      length = 1;
    }
    // opaque data: byte count followed by the value, most significant byte first
    write(-61);
    write(length);
    for (int i = length - 1; i >= 0; i--) {
      write((int) (number >> (i << 3) & 255L));
    }
  }

  /**
   * The tag page and the attribute page are tracked separately. A SWITCH_PAGE (0, page) is emitted
   * only when the page changes.
   */
  private void switchPage(boolean forTags, int page)
  {
    if (forTags) {
      if (page != this.tagPage) {
        write(0);
        write(page);
        this.tagPage = page;
      }
    } else if (page != this.attributePage) {
      write(0);
      write(page);
      this.attributePage = page;
    }
  }

  final WbxmlWriter startOpaque(long length)
  {
    if (this.encoder != null) {
      this.encoder.startOpaque(length);
    }
    this.opaqueActive = true;
    write(-61);
    // Splits the length into 7-bit groups, least significant first, with the continuation bit on
    // all but the least significant, then writes them most significant first. For example 200
    // gives offsets {0x48, 0x81} and writes 0x81 0x48; 5 writes 0x05.
    long value = length;
    final int bitsPerByte = 7;
    final int lengthBits = 28;
    final int[] offsets = new int[(lengthBits + bitsPerByte - 1) / bitsPerByte];
    int existingBits = 0;
    boolean done = false;
    while (!done) {
      offsets[existingBits] = (int) value & ((1 << bitsPerByte) - 1);
      if (existingBits > 0) {
        offsets[existingBits] |= (1 << bitsPerByte);
      }
      existingBits++;
      value >>= bitsPerByte;
      done = value == 0;
    }
    for (int i = existingBits - 1; i >= 0; i--) {
      write(offsets[i]);
    }
    return this;
  }

  final WbxmlWriter endOpaque(long length)
  {
    if (this.encoder != null) {
      this.encoder.endOpaque(length);
    }
    this.opaqueActive = false;
    write(3);
    return this;
  }

  final void finishPending()
  {
    if (this.encoder != null) {
      this.encoder.finishPending();
    }
    // Inside an opaque block no terminating 0 byte is written.
    if (!this.opaqueActive) {
      write(0);
    }
  }

  public final void writeTo(OutputStream stream)
  {
    try {
      stream.write(this.buf, 0, this.count);
    } catch (IOException ex) {
      throw rethrowUnchecked(ex);
    }
    reset();
  }

  // Throws a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
  {
    throw (T) thrown;
  }
}
