/**
 * Receives parse callbacks; the constructor is package-private, so subclasses must be in the same
 * package.
 */
public abstract class ElementHandler {
    ElementHandler() {
    }

    public abstract void handleElement(Transaction transaction);

    public abstract void handleText(String text);

    public abstract void handleEnd();

    public abstract void handleResult(Result result) throws WvException;

    public abstract void handleStart();
}
