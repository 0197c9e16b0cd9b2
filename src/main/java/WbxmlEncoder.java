/*
 * Abstract byte-array output stream for WBXML encoding, whose subclasses supply every token, value
 * and opaque writer, while the shared depth and length counters decide how long drain keeps asking
 * writeEnd to close structure.
 */
import java.io.ByteArrayOutputStream;
import java.util.Calendar;

abstract class WbxmlEncoder
    extends ByteArrayOutputStream {

  int depth = 0;
  int length = 0;

  abstract void writeTag( int id, boolean hasAttributes, boolean hasContent );

  abstract void writeHeader();

  abstract void writeByte( int b );

  abstract void writeCode( int id );
  
  abstract boolean writeEnd();

  abstract void writeString( String s );

  abstract void writeLong( long l );

  abstract void writeBoolean( boolean b );

  abstract void writeDate( Calendar c );

  abstract WbxmlEncoder startOpaque( long totalLen );

  abstract WbxmlEncoder endOpaque( long totalLen );

  abstract void finishPending();

  WbxmlEncoder() {
    super();
  }

  WbxmlEncoder( int size ) {
    super( size );
  }

  final void writeEscaped( String s ) {
    StringBuffer buf = new StringBuffer();
    char c;
    for (int i=0; i<s.length(); i++) {
      // Each percent or backslash becomes '%' plus its uppercase hex char code, so '%' turns into
      // "%25" and '\' into "%5C"; other characters pass through unchanged.
      if ( (c = s.charAt(i)) == '%' || c == '\\' ) {
        buf.append( '%' );
        buf.append( Integer.toHexString( c ).toUpperCase() );
      } else {
        buf.append( c );
      }
    }
    writeString( buf.toString() );
  }
  
  /**
   * Writes END tokens until writeEnd reports that every open tag is closed; with no open tag it
   * writes nothing.
   */
  final void drain() {
    while ((depth > 0 || length > 0) && !writeEnd()) {
    }
  }
}
