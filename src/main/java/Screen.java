import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

// Represents a GUI. Static methods control a single instance
// of a concrete class derived from Screen.
public abstract class Screen {
    // Pending title, shown by an auto-refreshing current screen
    // instead of its own title.

    // Pending data code
    private static int currentCode;
    // Pending data description
    private static String currentTitle;
    // Pending data payload
    private static Object currentPayload;

    /**
     * Set once by init(); later calls leave it unchanged.
     */
    private static Display display;
    private static boolean initialized = false;
    /**
     * Protocol handler told when this screen is left (isReady) and entered (onAfter).
     */
    private WvProtocolHandler owner;
    private String title;
    private static Screen current;
    /**
     * When set, the title comes from the pending title if there is one, else from this screen's
     * own title.
     */
    private boolean autoRefresh = false;

    public static void init(Display display) {
        if (!initialized) {
            Screen.display = display;
            initialized = true;
        }
    }

    public static Screen getCurrent() {
        return Screen.current;
    }

    // init(Display) must have been called first.
    public Screen() {
        if (!initialized) {
            // Every screen needs the display from init(), which activate() uses.
            throw new IllegalStateException();
        }
    }

    public final void show(String title, WvProtocolHandler owner, boolean autoRefresh) {
        this.owner = owner;
        this.autoRefresh = autoRefresh;
        setTitle(title);
    }

    public final WvProtocolHandler getOwner() {
        return this.owner;
    }

    // The javax.microedition.lcdui.Displayable which this screen wraps
    protected abstract Displayable createDisplayable();

    /////////////////////////////////////////////////////////////////////
    // Methods that operate on current display
    /////////////////////////////////////////////////////////////////////
    // Makes this the current screen and displays it.
    public final void activate() {
        // Built before the current screen changes, so the outgoing screen is still current while
        // its owner is notified.
        Displayable next = createDisplayable();
        // Notify the owner of the screen being left
        if (Screen.current != null) {
            Screen releasing;
            if (((releasing = Screen.current).owner != null)) {
                releasing.owner.isReady();
            }
        }
        // Any pending title belongs to the screen being left; it is dropped and the old screen
        // redrawn first.
        clearPending(-1, null, true);
        // Delegate to associated protocol handler
        Screen.current = this;
        if (owner != null) {
            owner.onAfter(this);
        }
        // Refresh the title if requested
        if (autoRefresh) {
            // An auto-refreshing screen shows a pending title set by setPending() instead of its
            // own.
            Screen.refreshCurrent();
        }
        display.setCurrent(next);
    }

    // Sets the title, or refreshes the current screen when auto-refreshing
    public final void setTitle(String text) {
        // Stored first so refreshCurrent() falls back to it when there is no pending title.
        title = text;
        if (autoRefresh) {
            Screen.refreshCurrent();
        }
        else {
            applyTitle(text);
        }
    }

    // Shows the given title.
    protected abstract void applyTitle(String title);

    // Adds a command labelled with the configured string
    public final void addCommand(int key, int type, int location) {
        Displayable target = createDisplayable();
        target.addCommand(new MenuCommand(Client.getString(key), type, 1, location));
    }

    /////////////////////////////////////////////////////////////////////
    // Static methods for manage the currently displayed screen
    /////////////////////////////////////////////////////////////////////
    // Sets the pending data and refreshes the current screen.
    public static void setPending(int code, String title, NameElement payload) {
        Screen.currentCode = code;
        Screen.currentTitle = title;
        Screen.currentPayload = payload;
        Screen.refreshCurrent();
    }

    /**
     * Clears only if code and payload both match; -1 and null act as wildcards. For example,
     * clearPending(5, null, false) clears any pending data with code 5.
     */
    public static void clearPending(int code, Object payload, boolean redraw) {
        if ((Screen.currentCode == code || code == -1) &&
                (Screen.currentPayload == payload || payload == null)) {
            Screen.currentCode = -1;
            Screen.currentTitle = null;
            Screen.currentPayload = null;
            if (redraw) {
                Screen.refreshCurrent();
            }
        }
    }

    // Refresh current screen.
    public static void refreshCurrent() {
        Screen current;
        if ((current = Screen.current) != null) {
            // Screens without autoRefresh always show their own title, even if a title is pending.
            if (current.autoRefresh && Screen.currentTitle != null) {
                current.applyTitle(Screen.currentTitle);
            }
            else {
                current.applyTitle(current.title);
            }
        }
    }

    public static String getLocalizedString(int key, int param) {
        return Screen.localize(Client.getString(key), param);
    }

    // Formats string 900 with the text and, if positive, the number
    public static String localize(String key, int param) {
        // Zero and negative numbers are left out of the formatted string.
        return Client.getString(900, key,
                param > 0 ? Integer.toString(param) : null);
    }

}
