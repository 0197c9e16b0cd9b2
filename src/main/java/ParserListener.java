/**
 * Callbacks a parser reports through; onElement can carry both parsed tables and an error, so
 * check error before trusting the tables.
 */
public interface ParserListener
{
    /**
     * Called when a new element has been parsed
     * @param info the message header
     * @param body the message body
     * @param error an exception that may have occured during parsing, or null
     */
    void onElement(ResourceTable info,ResourceTable body,WvException error);

    /**
     * Called when a recoverable error is observed
     * @param e the exception that caused the error
     */
    void onError(WvException e);

    /**
     * Called when there is fatal error during the parsing process.
     * @param e the exception to process
     */
    void onFatal(WvException e);

    /** Called when parsing starts */
    void onStart();

    /** Called when parsing ends */
    void onEnd();

    /** Called when the server asks the client, on the TCP channel, to poll */
    void onServerRequest();
}
