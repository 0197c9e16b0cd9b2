/*
 * Base for handlers that share one static Client and DataManager, which initialize must set before
 * any handler is constructed, because the constructor throws IllegalStateException otherwise.
 * Handlers open forms through the client and pass themselves as the callback target. Errors reach
 * the user as history messages through showMessage. getCount, getText and imageFor return zero,
 * empty and null defaults for subclasses to override. An optional MainMidlet listener, set through
 * setListener, receives notifyListener calls.
 */
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;

public abstract class WvProtocolHandler implements SelectionListener {

    protected static byte notifyFlags;
    protected static byte alertFlags;
    private static boolean initialized = false;
    private static Client client;
    private static DataManager handler;
    private static MainMidlet listener;
    public static WvProtocolHandler instance;

    public static void initialize(Client client, DataManager handler) {
        // Once initialized, later calls are ignored, so the first client and handler stay in
        // place. A null handler throws IllegalArgumentException and leaves the class
        // uninitialized, but a null client is accepted.
        if (!initialized) {
            if (handler == null) {
                throw new IllegalArgumentException();
            }

            WvProtocolHandler.client = client;
            WvProtocolHandler.handler = handler;
            // Both flag bytes are set to 7 only on the first successful initialization.
            notifyFlags = 7;
            alertFlags = 7;
            initialized = true;
        }
    }

    public WvProtocolHandler() {
        // Without this guard, an instance could exist while client is still null, and every
        // instance method that uses client would fail.
        if (!initialized) {
            throw new IllegalStateException();
        }
    }

    protected static void setListener(MainMidlet listener) {
        WvProtocolHandler.listener = listener;
    }

    /**
     * Returns whatever was last assigned to the public instance field; it is never assigned here,
     * so it stays null until other code sets it.
     */
    public static WvProtocolHandler getInstance() {
        return instance;
    }

    public void update() {
    }

    public static Client getClient() {
        return client;
    }

    public static DataManager getHandler() {
        return handler;
    }

    protected void notifyListener() {
        if (listener != null) {
            listener.notifyListener();
        }
    }

    /**
     * True when an error alert ended the last blocking call; the screen is then shown again so
     * the user can retry.
     */
    public static boolean restoreScreen(Screen screen) {
        boolean ready;
        if (ready = client.isRecovered()) {
            screen.activate();
        }
        return ready;
    }

    private static void showMessage(String message) {
        client.pushHistory(message, true);
    }

    public final void showError(Throwable error) {
        String message;
        // A WvException formats its own text; any other throwable falls back to toString, which
        // gives the class name and, if present, the message.
        if (error instanceof WvException) {
            message = ((WvException) error).buildMessage();
        } else {
            message = error.toString();
        }

        showMessage(message);
    }

    /**
     * The eventId, mode and textId arguments are not used, so every call posts the same form and
     * message.
     */
    protected final void sendStatus(int eventId, int mode, int textId) {
        postForm(24, 31, Client.getString(326));
    }

    protected final void postForm(int eventId, int mode, String msg) {
        FormScreen form = FormScreen.getInstance();

        // Only a non-empty message is added as a string item before the form is opened; null or
        // empty leaves the form's items unchanged.
        if (msg != null && msg.length() > 0) {
            form.addStringItem(null, msg);
        }

        client.openForm(eventId, form, this, mode);
    }

    protected final void post(int eventId, FormScreen form, int mode) {
        client.openForm(eventId, form, this, mode);
    }

    public void onScreen(int recordId, Screen screen) {
    }

    public int getCount(int list) {
        return 0;
    }

    public String getText(int list, int index) {
        return "";
    }

    public Image imageFor(int list, int index) {
        return null;
    }

    public final void onTitleChanged(String msg) {
    }

    public void onEvent(int eventId, Result result, Vector changed) {
    }

    protected final FormScreen getForm(int titleId, boolean isEmbedding) {
        // titleId is resolved through Client.getString, but isEmbedding is ignored and false is
        // always passed to create.
        return FormScreen.create(Client.getString(titleId), false, this);
    }

    protected final ListForm getList(int titleId, int mode, int formType, boolean autoRefresh) {
        // The formType argument is ignored here: the string overload always receives 3.
        return getList(Client.getString(titleId), mode, 3, autoRefresh);
    }

    protected final ListForm getList(String title, int mode, int formType, boolean autoRefresh) {
        return ListForm.create(title, autoRefresh, formType, mode, this);
    }

    /**
     * Command callback of the screens this handler owns.
     */
    public void onCommand(int id, Screen screen) {
    }

    /**
     * Callback of a blocking call (Client.openForm): the call's mode is handled as a command.
     */
    public final void load(int mode, FormScreen form) {
        onCommand(mode, form);
    }

    protected void onAfter(Screen screen) {
    }

    protected boolean isReady() {
        return true;
    }

    public static void playAlert(AlertType type) {
        // A null type falls back to INFO, so a sound is always played on the client's display.
        if (type == null) {
            type = AlertType.INFO;
        }

        type.playSound(client.display);
    }
}
