/**
 * The base content object. This factory class is capable of creating
 * the specialized data sink from the MIME type specification, looking
 * up the name of the sink class in the resource table set through
 * {@link #setFactory Content.setFactory}.
 */

public
class Content
{
  // Private data ------------------------------------------------------------

  public static ResourceTable factory;
  protected String text;
  protected String mimeType;

  // Public interface --------------------------------------------------------

  /**
   * Sets the resource table used to look up the content sink classes.
   *
   * @param factory the factory resource table.
   */

  public static
  void setFactory (ResourceTable factory)
  {
    Content.factory = factory;
  }

  /**
   * Creates a data sink of the specified MIME type.
   * 
   * @param mimeType the MIME content type. If <i>null</i>, a plain
   *                 text content is created.
   * @return the data sink.
   * @throws WvException if error getting the MIME sink.
   */

  public static
  Content create (String mimeType)
  {
    Content content;

    try {
      if (mimeType == null) {
        content = new Content();
        content.mimeType = "text/plain"; //XXX: Do something sensible
        return content;
      }
  
      if (factory == null) {
        throw new IllegalStateException ();
      }
  
      // The MIME type is looked up in field 1 and the sink class name is read from field 2 of the
      // same index.
      int index = factory.findKey (1, mimeType, false);
      String className = factory.getString (ResourceTable.makeKey (index, 2));
  
      // The named class needs a public no-argument constructor and must extend Content, otherwise
      // the cast fails and is reported as WvException 2101.
      content = (Content)
        Class.forName (className).newInstance();  // FIXME set an interface
  
      content.mimeType = mimeType;
   
    } catch (Exception err) {
      // Every failure, including an unset factory, is wrapped as 2101 with the MIME type as detail
      // and rethrown without a throws clause.
      WvException sysErr = new WvException (
          2101, err, false
          );
      sysErr.detail = mimeType;
      throw sneakyThrow (sysErr);
    }
  
    return content;
  }

  /**
   * Clear the data content.
   */

  public final
  void clearText ()
  {
    text = null;
  }

  /**
   * Appends the specified string to the content buffer.
   *
   * @param buffer the character buffer.
   * @param offset starting offset into the buffer from
   *               which to copy the characters.
   * @param size   size of the buffer to copy.
   */

  public final
  void appendText (final char buffer[], int offset, int size)
  {
    if (text != null) {
      // Each append builds a new String, so the cost grows with the text already held.
      text = text + new String (buffer, offset, size);
    } else {
      text = new String (buffer, offset, size);
    }
  }

  /**
   * Gets the text message.
   * 
   * @param maxLen Ensures that the message length is not
   *               greater than this value. If it is, a 
   *               {@link WvException} is raised.
   * @return the text content.
   */

  public final
  String getText (int maxLen) throws WvException
  {
    // A null text passes regardless of maxLen.
    if (text != null && text.length() > maxLen) {
      throw new WvException (2114);
    }
    return text;
  }

  /**
   * Gets the MIME type.
   * 
   * @return the MIME content type.
   */

  public final
  String getMimeType ()
  {
    return mimeType;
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
