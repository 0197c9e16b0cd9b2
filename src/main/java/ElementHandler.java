/**
 * The message transport DataManager sends its requests through; the constructor is
 * package-private, so subclasses must be in the same package.
 */
public abstract class ElementHandler {
    ElementHandler() {
    }

    public abstract void setManager(DataManager manager);

    public abstract void setUrl(String url);

    public abstract void start();

    public abstract void send(ResourceTable request) throws WvException;

    public abstract void stop();
}
