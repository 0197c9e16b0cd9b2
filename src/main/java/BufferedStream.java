import java.io.IOException;
import java.io.InputStream;

/**
 * This class provides buffered input over a stream
 * that does not have marking capabilities
 */
final class BufferedStream extends InputStream
{
  private InputStream input;

  private byte[] buffer;
  private int position = 0;
  private int limit = 0;

  public BufferedStream (InputStream stream)
  {
    if (stream == null) throw new NullPointerException();
    input = stream;
  }

  public final int read() throws IOException
  {
    int capacity;

  /*
   *  If the buffer is empty, read from the true stream
   */
    if (position == limit)
    {
      // The buffer is sized once, on the first refill, from available(), or 1000 bytes when that
      // reports nothing. Later refills reuse it.
      if (buffer == null)
      {
        if ((capacity = input.available()) > 0)
          buffer = new byte[capacity];
        else
          buffer = new byte[1000];
      }
      limit = input.read(buffer);
      position = 0;
    }

  /*
   *  Return the value at the next buffer offset.
   */
    if (limit > 0)
      return ((int)buffer[position++]) & 0x00FF;
    else
      limit = -1;

    return -1;
  }

  public final void close() throws IOException
  {
  /*
   *  Reset the buffer and close the true stream.
   */
    buffer = null;
    // After close, the next read would allocate a new buffer and read from the closed stream.
    limit = position = 0;
    input.close();
  }
}
