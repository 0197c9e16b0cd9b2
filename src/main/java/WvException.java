/**
 * Carries a numeric error code, a message template looked up by that code, an optional cause and
 * detail, and a fatal flag that SocketClient uses to decide whether to end the connection. The
 * template comes from the table given to setMessageTable, else from a ResourceTable loaded once
 * from "/WVException.cfg", else a generic "Unknown error code" text. buildMessage fills template
 * fields 9, 8 and 7 with the cause's message, the cause's string form and the detail.
 */
public final class WvException extends java.lang.RuntimeException
{
  private static ResourceTable messageTable;
  public int code;
  private String message;
  public Throwable cause;
  public String detail;
  public boolean fatal;

  private static ResourceTable fallbackTable = null;

  public static void setMessageTable(ResourceTable table)
  {
    messageTable = table;
  }

  public WvException(int code)
  {
    this(code, null, false);
  }

  public WvException(int code, Throwable cause, boolean fatal)
  {
    super();
    this.code = code;
    try {
      this.message = messageTable.getString(code);
    } catch (Exception ex) {
      try {
        // An unset messageTable also lands here. If loading fails, the field stays null and the
        // load is retried on the next construction.
        if (fallbackTable == null) {
          fallbackTable = new ResourceTable("/" + "WVException"+".cfg");
        }
        this.message = fallbackTable.getString(code);
      } catch (Exception ex2) {
        this.message = new StringBuffer().append(
            "Unknown error code (").append(code).append(")").toString();
      }
    }
    this.cause = cause;
    this.fatal = fatal;
  }

  public final String buildMessage()
  {
    String format = this.message;
    try {
      String exceptionMessage = null;
      if (this.cause != null) {
        exceptionMessage = this.cause.getMessage();
        if ((exceptionMessage == null) ||
            (exceptionMessage.length() == 0)) {
          exceptionMessage = this.cause.toString();
        }
      }
      appendField(9, exceptionMessage);
      appendField(8,
                  (this.cause != null) ? this.cause.toString() : null);
      appendField(7, this.detail);
      return this.message;
    } finally {
      // Restores the unfilled template, so each call substitutes fresh values.
      this.message = format;
    }
  }

  private void appendField(int field, String value)
  {
    this.message =
        Utf8Codec.substitute(this.message, field, value);
  }

  public final String toString()
  {
    return new StringBuffer().append("WVException: ")
        .append(buildMessage()).toString();
  }
}
