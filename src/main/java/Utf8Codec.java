import java.io.EOFException;
import java.io.InputStream;
import java.io.UTFDataFormatException;

/**
 * The utility class for encoding/decoding characters into/from
 * UTF-8 format. Also supports simple string templating through
 * "section substitution".
 */
public final
class Utf8Codec
{
  // Private constants.

  private static final int RANGES[][] =
  {
    // Mask  Pattern  Bits  Min         Max         Shift
    // ----  -------  ----  ----------  ----------  -----
    {0x80, 0x00, 0x7F, 0x00000000, 0x0000007F,  0},
    {0xE0, 0xC0, 0x1F, 0x00000080, 0x000007FF,  6},
    {0xF0, 0xE0, 0x0F, 0x00000800, 0x0000FFFF, 12},
    {0xF8, 0xF0, 0x07, 0x00010000, 0x001FFFFF, 18},
    {0xFC, 0xF8, 0x03, 0x00200000, 0x03FFFFFF, 24},
    {0xFE, 0xFC, 0x01, 0x04000000, 0x7FFFFFFF, 30},
  };

  // Public interface --------------------------------------------------------

  /**
   * Reads the next character in the buffer in UTF-8 format.
   *
   * @param in the byte source.
   * @return the character read or -1 if no more data.
   * @throws EOFException if the data ends in the middle of a character.
   * @throws UTFDataFormatException if the bytes are no UTF-8 character or an overlong one.
   */

  public static
  int readUtf8Char (
      InputStream in
      )
  {
    try {
      int value, ndx, ch, minVal;
      int [] range = null;
      int extraBytes = -1; // Continuation bytes; -1 if no range matched.

      if ((ch = in.read()) == -1) {
        return ch;
      }

      for (ndx = 0; ndx < RANGES.length; ndx++) {
        range = RANGES[ndx];
        // The first row whose mask and pattern match the lead byte fixes how many continuation
        // bytes follow; its index equals that count, so row 0 (0xxxxxxx) reads none and row 5
        // (1111110x) reads five.
        if ((ch & range[0]) == range[1]) {
          extraBytes = ndx;
          break;
        }
      }

      // If no row matched (a continuation byte or 0xFE/0xFF as lead), the byte starts no character.
      if (extraBytes < 0) {
        throw new UTFDataFormatException();
      }
      value = ch & range[2];

      // Each continuation byte adds six payload bits; for 0xC3 0xA9 the value is (0x03 << 6) |
      // 0x29 = 0xE9.
      for (int i = 0; i < extraBytes; i++) {
        ch = in.read();
        if (ch == -1) {
          // The stream ended after a lead byte promised more data, so the partial character cannot
          // be returned.
          throw new EOFException();
        }
        // Each further byte must be a continuation byte (10xxxxxx).
        if ((ch & 0xC0) != 0x80) {
          throw new UTFDataFormatException();
        }
        value = (value << 6) | (ch & 0x3F);
      }

      // A value below the row's minimum is an overlong form, which a shorter row holds.
      minVal = range[3];
      if (value < minVal) {
        throw new UTFDataFormatException();
      }

      return value;
    } catch (Throwable err) {
      // Lets the checked EOFException, or anything thrown by the byte source, pass without a
      // throws clause.
      throw sneakyThrow (err);
    }
  }

  /**
   * Encodes a string into UTF-8 format.
   *
   * @param buffer result encoded data.
   * @param offset starting offset into the supplied buffer.
   * @param str string to encode.
   * @return number of bytes written to the buffer.
   */

  public static int encode(byte[] buffer, int offset, String str)
  {
    int len = 0;

    try {
      for (int i = 0; i < str.length(); i++) {
        int bits;
        char c = str.charAt(i);
  
        // A char is unsigned, so this test never holds and the catch below never runs.
        if (c < 0) {
          throw new UTFDataFormatException();
        }
  
        int[] r = null;
  
        // The first row whose maximum covers c gives the byte count; a char never exceeds 0xFFFF,
        // so only the first three rows are reached and surrogate halves are encoded one by one.
        for (int j = 0; j < RANGES.length; j++) {
            r = RANGES[j];
            if (c <= r[4]) {
              break;
            }
        }
        bits = r[5];
        // The lead byte carries the pattern plus the top bits; for 'é' (0xE9) row 1 gives 0xC0 |
        // (0xE9 >> 6) = 0xC3.
        buffer[offset + len++] = (byte)(r[1] | (c >> bits));
    
        // Emits one 10xxxxxx byte per remaining six-bit group, highest first; the caller must size
        // buffer for up to three bytes per char.
        for (bits -= 6; bits >= 0; bits -= 6) {
          buffer[offset + len++] = (byte)(0x80 | ((c >> bits) & 0x3F));
        }
      }
    } catch (UTFDataFormatException err) {
	// Never mind
    }
    // The count covers only bytes written from offset on, not the buffer's total length.
    return len;
  }

  /**
   * Section substitution. A section starts with a <i>|</i>, followed by
   * an optional operator and a single digit from <i>1</i> to <i>9</i>
   * selecting one of the parameters, and ends at the next <i>|</i>.
   * A <i>\\</i> takes the following character as is.
   *
   * The operators behave as follows (where <i>x</i> denotes the
   * parameter corresponding to the digit):<ul>
   * <li><i>+</i>: if <i>x</i> is non-null, the section text is copied
   *     to the output, else it is omitted;</li>
   * <li><i>-</i>: if <i>x</i> is null, the section text is copied
   *     to the output, else it is omitted; and</li>
   * <li>no operator: if <i>x</i> is non-null, it is inserted and the
   *     section text is omitted, else the section text is copied.</li>
   * </ul>
   * A section whose digit matches no parameter is copied as is,
   * including its delimiters and escapes.
   *
   * @param str string containing the sections.
   * @param digit1 digit value bound to the parameter.
   * @param value1 string parameter. <tt>null</tt> if not defined.
   * @return the resulting string.
   * @throws IllegalArgumentException if the string is malformed.
   */

  public static
  String substitute (String str, int digit1, String value1)
  {
    // -1 never matches a digit, so only digit1 can select a parameter.
    return expand (str, digit1, value1, -1, null, -1, null, -1, null);
  }

  /**
   * Convenience version of the substitute member, binding the
   * digits 1 to 4 to the given parameters.
   */

  public static
  String substitute (
      String str,
      String value1,
      String value2,
      String value3,
      String value4
      )
  {
    return expand (str, 1, value1, 2, value2, 3, value3, 4, value4);
  }

  // Private member methods --------------------------------------------------

  /**
   * Implements the section substitution algorithm referred to in the
   * <i>substitute</i> member.
   */

  private static
  String expand (
      String str, int digit1, String value1,
      int digit2, String value2,
      int digit3, String value3,
      int digit4, String value4
      )
  {
    String data = null;
    StringBuffer sink = new StringBuffer (str.length() + 10);
    int state = 0; // 0: normal, 1: skip section, 2: copy section, 3: copy unmatched section.

    for (int i = 0; i < str.length(); i++)
    {
      switch (str.charAt (i))
      {
      // A trailing backslash has nothing to escape and is rejected.
      case '\\':
        if (++i >= str.length()) {
          throw new IllegalArgumentException (
               Integer.toString (201) + ", " + str
               );
        }
        // Inside an unmatched section the escape is kept so the section reappears exactly as
        // written.
        if (state == 3) {
          sink.append ('\\');
        }
      // The escaped character falls through and is handled like ordinary text, so an escaped bar
      // never opens or closes a section.
      default:
        if (state != 1) {
          sink.append (str.charAt (i));
        }
        break;

      case '|': // Next instruction.
        if (state == 0) // Start processing construct?
        {
          // The bar itself stands for the no-operator case when no + or - follows.
          char op = str.charAt (i); // Save op code.
          
          i++;
          
          if (i < str.length()) {
            switch (str.charAt (i)) // Next token.
            {
            case '+': // Conditional substitution?
            case '-': // Conditional omission?
              op = str.charAt (i);
              i++;
            }
          }
          
          if (i >= str.length()) {
            throw new IllegalArgumentException (
                                Integer.toString (202) + ", " + str
                                );
          }
          
          if (str.charAt (i) < '1' || str.charAt (i) > '9') {
            throw new IllegalArgumentException (
                                Integer.toString (200) + ", " + str
                                );
          }
          
          // The parameters are tried in order, so if two bindings share a digit the first one
          // wins.
          if (str.charAt (i) == digit1 + '0') {
            data = value1;
          } else if (str.charAt (i) == digit2 + '0') {
            data = value2;
          } else if (str.charAt (i) == digit3 + '0') {
            data = value3;
          } else if (str.charAt (i) == digit4 + '0') {
            data = value4;
          } else {
            /*
             * Not a parameter that we can substitute;
             * so just copy the section as is.
             */
            state = 3;
            // The opening bar, operator and digit are put back so the section is copied unchanged
            // up to its closing bar.
            sink.append ('|');
            if (op != '|') {
              sink.append (op);
            }
            sink.append (str.charAt (i));
            break;
          }
          
          switch (op) // Result.
          {
          case '-':
            if (data == null) {
              state = 2;
            } else {
              state = 1;
            } break;
          
          case '+':
            if (data != null) {
              state = 2;
            } else {
              state = 1;
            } break;
          
          case '|':
            if (data == null) {
              state = 2;
            } else {
              state = 1;
              // With a non-null value the value replaces the section and the section text is
              // skipped.
              sink.append (data);
            } break;
          }
        } else { // Just stop processing
          // Any bar seen inside a section closes it; only an unmatched section echoes the closing
          // bar.
          if (state == 3) {
        	  sink.append ('|');
          }
          state = 0;
        }
      }
    }

    // A section opened but never closed makes the whole template invalid.
    if (state != 0) {
        throw new IllegalArgumentException (
                          Integer.toString (202) + ", " + str
                          );
    }

    return sink.toString ();
  }

  /**
   * Rethrows the given exception without declaring it.
   */

  @SuppressWarnings ("unchecked")
  private static <T extends Throwable>
  RuntimeException sneakyThrow (Throwable thrown) throws T
  {
    throw (T) thrown;
  }

}
