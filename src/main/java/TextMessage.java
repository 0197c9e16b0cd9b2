/*
 * Plain-text message content that holds its text, recipients and sender, with a small form flow
 * for typing the text. handleAction drives the flow: 100000 opens a form titled with the first
 * recipient's name, 100002 reads the typed text back, and 100001 drops the form. readAll gathers
 * up to ten stored strings from factory, while the stream methods always throw.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.Vector;

public final class TextMessage extends Content implements Persistable {
  String name;
  Vector recipients = null;
  Address sender;
  boolean deliveryReport = false;
  int count = 0;
  boolean closed = false; 
  private FormScreen form;
  int stage;
  String transactionId;
  
  public TextMessage() {
    mimeType = "text/plain";
  }
  
  public final void setText(String data) {
    text = data;
  }
  
  /**
   * The recipient Vector is created lazily, so it stays null until the first add.
   */
  public final void addRecipient(Address dest) {
    if (recipients == null) {
      recipients = new Vector();
    }
    recipients.addElement(dest);
  }

  /**
   * Returns false only for 100002 with empty text, and then the form stays open so the user can
   * type again. Action 100000 requires no open form and at least one recipient; any other code
   * throws.
   */
  public final boolean handleAction(int action) {
    boolean result = true;
    switch (action) {
      case 100000: {
        if (form != null) {
          throw new IllegalStateException();
        }
        if (recipients == null) {
          throw new ArrayIndexOutOfBoundsException();
        }
        Address dest = (Address)recipients.elementAt(0);
        form = FormScreen.create(dest.getName(), true, WvProtocolHandler.getInstance());
        form.addTextField(0, null, 255);
        form.addCommand(108, 4, 100011);
        form.addCommand(104, 2, 100010);
        form.activate();
        break;
      }
      case 100001:
        form = null;
        break;
      case 100002: {
        if (form == null) {
          throw new IllegalStateException();
        }
        text = form.getItemValue(0, 32);
        if (text.length() == 0) {
          result = false;
        }
        else {
          form = null;
        }
        break;
      }
      default:
        throw new IllegalArgumentException();
    }
    return result;
  }
    
  public final String getText() {
    return text;
  }
    
  /** A fresh id for each send of this message. */
  public final int nextId() {
    // Pre-increment makes the first id 1, and because the counter belongs to the instance, every
    // new message starts again from 1.
    return ++count;
  }

  public static Vector readAll() {
    Vector result = new Vector();
    if (factory != null) {
      // Keys come from makeKey(i, 1) for i from 0 to 9. Reading stops at the first missing key, so
      // a gap hides every later string.
      for (int i = 0 ; i < 10; i++) {
        try {
          int index = ResourceTable.makeKey(i, 1);
          String stored = factory.getString(index);
          result.addElement(stored);
        }
        catch (NoSuchElementException nsee) {
          break;
        }
      }
    }
    return result;
  }

  public final String getTypeName() {
    return null;
  }
  
  /**
   * Both stream methods always throw IOException, so neither reading nor writing through them ever
   * succeeds.
   */
  public final void readFrom(DataInputStream is) throws IOException {
    throw new IOException();
  }
    
  public final void writeTo(DataOutputStream os) throws IOException {
    throw new IOException();
  }
}
