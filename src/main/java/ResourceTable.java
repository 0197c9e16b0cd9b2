/*
 * Loads a table of typed values from a classpath resource and serves them by integer key. The
 * binary format is a 4-byte big-endian entry count, then for each entry a 4-byte key, a one-byte
 * type tag and the value. Values sit in a Hashtable wrapped in IntKey objects, and the getters
 * convert between stored forms: numeric strings read as numbers, "t"/"true"/"f"/"false" read as
 * booleans, and any number is stored in the narrowest box that holds it. Keys built by makeKey
 * carry a field number minus one in the top byte and an index in the low 24 bits, and findKey
 * searches field 1 by string value.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

public final class ResourceTable
{
  /**
   * Set only after every entry has parsed, so a failed load leaves it null; it is also null for
   * the no-argument constructor and appears in findKey's error text.
   */
  private String resourceName = null;
  private static Boolean trueValue = Boolean.TRUE;
  private static Boolean falseValue = Boolean.FALSE;

  Hashtable values = new Hashtable();
  /**
   * One probe key shared by hasKey and getValue, which overwrite its value before each lookup;
   * their synchronization keeps two threads from clobbering each other's probe.
   */
  private IntKey lookupKey = new IntKey(0);

  public ResourceTable()
  {}

  public ResourceTable(String resourceName) throws IOException
  {
    try {
      InputStream s = getClass().getResourceAsStream(resourceName);
      if (s == null) {
        throw new IOException(Utf8Codec.substitute(
            "|1| - File |2|.|+3 Extended Info: ||3||+4, ||4|",
            Integer.toString(101),
            resourceName, null, null));
      }
      DataInputStream input = null;

      try {
        input = new DataInputStream(new BufferedStream(s));
        // The count is read unsigned, then cast to int, so a count above Integer.MAX_VALUE turns
        // negative and no entries are read.
        int length = (int) readUnsigned(4, input);
        for (int i = 0; i < length; i++) {
          int key = (int) readUnsigned(4, input);
          // The tag is one raw byte. 'c' reads a 2-byte char and 's' reads modified UTF-8 with a
          // 2-byte length prefix. '1', '2', '4' and '8' give the value's width in bytes, read
          // unsigned big-endian and narrowed by put(int, long): '4' followed by 00 00 01 2C gives
          // 300, stored as a Short.
          int type = input.read();
          switch (type) {
            case 'c':
              put(key, Character.valueOf(input.readChar()));
              break;
            case 's':
              put(key, input.readUTF());
              break;
            case 'T':
              put(key, true);
              break;
            case 'F':
              put(key, false);
              break;
            case '1':
              put(key, readUnsigned(1, input));
              break;
            case '2':
              put(key, readUnsigned(2, input));
              break;
            case '4':
              put(key, readUnsigned(4, input));
              break;
            case '8':
              put(key, readUnsigned(8, input));
              break;
            // Any other tag ends the load; i is the zero-based entry number.
            default:
              throw new IOException(Utf8Codec.substitute(
                  "|1| - File |2|. Line |3|.|+4 Extended Info: ||4|",
                  Integer.toString(100),
                  resourceName, Integer.toString(i), null));
          }
        }
        this.resourceName = resourceName;
      } finally {
        // Null here means the stream wrappers were never built; closing the outer stream closes
        // the ones it wraps.
        if (input != null) {
          input.close();
        }
      }
    } catch (IOException ex) {
      // The same IOException object reaches the caller, passed through the generic helper.
      throw rethrowUnchecked(ex);
    }
  }

  public final synchronized boolean hasKey(int keyValue)
  {
    this.lookupKey.value = keyValue;
    return this.values.containsKey(this.lookupKey);
  }

  public final synchronized Object getValue(int keyValue)
  {
    this.lookupKey.value = keyValue;
    Object value = this.values.get(this.lookupKey);
    if (value != null) {
      return value;
    }
    throw new NoSuchElementException(Integer.toString(keyValue));
  }

  /**
   * Walks every key whose top byte is 0 (field 1) and returns the low 24 bits of the first whose
   * string form has the same length as name and matches it exactly. Hashtable enumeration order is
   * unspecified, so if several entries hold the same string, any one of them may be returned.
   */
  public final synchronized int findKey(int type, String name, boolean caseSensitive)
  {
    int topByte = 0;
    final int field = 1;
    validateKey(topByte, field);

    for (Enumeration e = this.values.keys(); e.hasMoreElements(); ) {
      int key = ((IntKey) e.nextElement()).value;
      // With top byte 0 the key is non-negative, so the arithmetic shift yields exactly 0.
      if (((key >> 24) == topByte)) {
        String value = getString(key);
        if (value.length() == name.length() &&
            name.regionMatches(false, 0, value, 0, name.length())) {
          return key & 0x00FFFFFF;
        }
      }
    }
    throw new NoSuchElementException(Utf8Codec.substitute(
        "|1| - File |2|.|+3 Extended Info: ||3||+4, ||4|",
        Integer.toString(104),
        this.resourceName, name, Integer.toString(topByte)));
  }

  /**
   * Accumulates bytes most significant first: 01 02 gives 258. With 8 bytes the full long is used,
   * so a first byte of 0x80 or more gives a negative result.
   */
  private static long readUnsigned(int numBytes, InputStream stream) throws IOException
  {
    long unsigned = 0;
    for (int i = 0; i < numBytes; i++) {
      int b = stream.read();
      unsigned = (unsigned << 8) | b;
    }
    return unsigned;
  }

  /**
   * The field must fit the top byte as field - 1, and the index must leave the top byte clear; a
   * negative index is rejected because its top bit is set. Example: makeKey(5, 2) is 0x01000005.
   */
  private static void validateKey(int index, int field)
  {
    if (!((field > 0) && (field <= 255))) {
      throw new IllegalArgumentException(Utf8Codec.substitute(
          "|1| - File |2|.|+3 Extended Info: ||3||+4, ||4|",
          Integer.toString(102),
          null, Integer.toString(field), null));
    }
    if ((index & 0xFF000000) != 0) {
      throw new IllegalArgumentException(Utf8Codec.substitute(
          "|1| - File |2|.|+3 Extended Info: ||3||+4, ||4|",
          Integer.toString(103),
          null, Integer.toString(index), null));
    }
  }

  /**
   * The top byte holds field - 1, where field must be 1..255, and index must fit in the low 24
   * bits. For example makeKey(5, 1) is 5.
   */
  public static int makeKey(int index, int field)
  {
    validateKey(index, field);
    return (((field - 1) << 24) | index);
  }

  public final synchronized void put(int key, Object value)
  {
    // Stored keys get a fresh IntKey, never the shared probe, so later lookups cannot change a key
    // already in the table; an existing entry under the same key is replaced.
    this.values.put(new IntKey(key), value);
  }

  public final boolean getBoolean(int key)
  {
    // A missing key throws NoSuchElementException. A stored number or Character fails the String
    // cast below with ClassCastException.
    Object val = getValue(key);
    if ((val instanceof Boolean)) {
      return ((Boolean) getValue(key)).booleanValue();
    }
    String sval = ((String) val).toLowerCase();
    if ((sval.equals("t")) || (sval.equals("true"))) {
      return true;
    }
    if ((sval.equals("f")) || (sval.equals("false"))) {
      return false;
    }
    throw new ClassCastException();
  }

  public final void put(int key, boolean value)
  {
    put(key, value ? trueValue : falseValue);
  }

  public final ResourceTable getTable(int key)
  {
    return ((ResourceTable) getValue(key));
  }

  public final int getInt(int key)
  {
    long val = getLong(key);
    // A stored 3000000000 fits a long but fails here with ClassCastException.
    if (!((val >= Integer.MIN_VALUE) && (Integer.MAX_VALUE >= val))) {
      throw new ClassCastException();
    }
    return (int) val;
  }

  public final long getLong(int key)
  {
    Object value = getValue(key);
    if ((value instanceof Long)) {
      return ((Long) value).longValue();
    }
    if ((value instanceof Integer)) {
      return ((Integer) value).intValue();
    }
    if ((value instanceof Short)) {
      return ((Short) value).shortValue();
    }
    if ((value instanceof Byte)) {
      return ((Byte) value).byteValue();
    }
    // Strings are parsed as decimal; a Boolean or Character fails the cast and an unparseable
    // string is turned into ClassCastException, so callers see one exception type for every
    // wrong-type case.
    try {
      return Long.parseLong((String) value);
    } catch (NumberFormatException ex) {
      throw new ClassCastException();
    }
  }

  /**
   * Chooses the smallest box: 100 becomes a Byte, 300 a Short, 70000 an Integer and 5000000000 a
   * Long. getLong widens each of them back to the same value.
   */
  public final void put(int key, long value)
  {
    Number output;
    if ((Byte.MIN_VALUE <= value) && (value <= Byte.MAX_VALUE)) {
      output = new Byte((byte) value);
    } else if ((Short.MIN_VALUE <= value) && (value <= Short.MAX_VALUE)) {
      output = new Short((short) value);
    } else if ((Integer.MIN_VALUE <= value) && (value <= Integer.MAX_VALUE)) {
      output = new Integer((int) value);
    } else {
      output = new Long(value);
    }
    put(key, output);
  }

  public final String getString(int key)
  {
    String value;
    Object raw = getValue(key);
    if ((raw instanceof String)) {
      value = (String) raw;
    } else if ((raw instanceof Boolean)) {
      // "T" and "F" are the same strings getBoolean accepts, so a boolean converts to a string and
      // back.
      value = ((Boolean) raw).booleanValue() ? "T" : "F";
    } else {
      value = ((raw != null) ? raw.toString() : null);
    }
    return value;
  }

  // Throws a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
  {
    // The cast is erased at runtime, so the original throwable is thrown unchanged; T is inferred
    // as an unchecked type at each call site, which lets the compiler accept the call without a
    // throws clause.
    throw (T) thrown;
  }
}
