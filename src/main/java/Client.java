import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

//
// Client
// ==========
//
// The client MIDlet. On its own thread it creates the DataManager and the
// MainMidlet, and it routes the events it receives to the MainMidlet.
//
public class Client extends MIDlet implements Runnable, SelectionListener {

    // The running client instance
    private static Client instance;

    // Current display
    protected Display display;

    // Client thread object, started from startApp()
    private Thread thread;

    // Application Splash screen, shown while starting up
    private SplashScreen splash;

    // The application, which receives the routed events
    private MainMidlet application;

    // The data manager
    private DataManager session;

    // Values read from the '/Screens.cfg' file
    private static ResourceTable config;

    // Alert history. Entries are pushed by pushHistory() and popped by goBack().
    private Vector history = new Vector();
    /**
     * Screen remembered when the first alert is pushed outside a blocking call; reactivated by
     * goBack() when the history empties.
     */
    private Screen currentScreen;

    /**
     * Set when alerts started during a blocking call, so goBack() must finish or resume that call
     * instead of the remembered screen.
     */
    private boolean deferred = false;
    /**
     * Set when an alert ended the blocking call early; cleared once goBack() has handed the result
     * to the loader.
     */
    private boolean recovered = false;

    // Parameters identifying blocking call in progress.
    // Only effective while "active" is set
    private WvProtocolHandler loader;
    private FormScreen blockedForm; // blocked form screen, if any
    private Result currentTarget; // current target of event (valid only during routing)
    private Vector pendingArgs; // current args of event (valid only during routing)

    // Event id that ends the blocking call
    private int state;

    // Value handed to the loader when the blocking call ends
    private int mode;

    // Blocking call in progress flag
    private boolean active = false;

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    // Creates and starts the client thread if it is not running yet.
    protected void startApp() {
        if (thread == null) {
            // Taken on the host's thread: the host creates the display on first use, and a
            // second thread asking at the same time would get a display of its own.
            display = Display.getDisplay(this);
            thread = new Thread(this);
            thread.start();
        }
    }

    // Main client start-up function.
    public void run() {
        // Published before anything else so the static helpers such as hasTarget() can reach this
        // instance.
        instance = this;
        try {
            // Create the splash screen and display it
            splash = new SplashScreen();
            display.setCurrent(splash);
            // Gives the display a chance to paint the splash screen before the slow start-up work
            // begins.
            Thread.yield();
            setStatus("");

            // Create and initialise our data session
            session = new DataManager();
            session.setClient(this);
            setStatus("");

            // Read in configuration file
            config = new ResourceTable("/Screens.cfg");
            setStatus("");

            // Give the screens the display
            Screen.init(display);

            // Needs the session and the screens initialised above, so it must stay after
            // Screen.init().
            WvProtocolHandler.initialize(this, session);

            setStatus("");

            // Start the application and show its first form
            application = new MainMidlet();
            application.start();
            setStatus("");
            application.showForm(0);

            // Dispose the splash screen
            splash = null;
        }
        catch (Throwable e) {
            // Report the failure on the console
            System.out.println(e.toString());
            // Start-up stops at the first failure; the splash screen stays up because it is never
            // replaced.
            e.printStackTrace();
        }

    }

    // Routes an event to the application. Events 32 and 2, and every other
    // event except 25 whose result code is not 200, are pushed onto the
    // history and shown; the others may end the blocking call.
    public final synchronized void onEvent(int eventId, final Result result, final Vector messageSet) {
        // Keep the message set size, the application may append to it
        int count = messageSet.size();

        // Whether the event goes onto the history, and whether that
        // ends the blocking call
        boolean recycle = false;
        // True when pushing this event onto the history should also end the blocking call.
        boolean finish = false;
        if (eventId != 32 && eventId != 2) {
            if (eventId == 25) {
                recycle = false;
            }
            else {
                if (result.code != 200L) {
                    recycle = true;
                    finish = matchesMode(eventId);
                }
            }
        }
        else {
            recycle = true;
            // Mode -1 matches any active blocking call, so events 32 and 2 always end it.
            finish = matchesMode(-1);
        }

        try {
            // Assign the key/result of the current event
            this.currentTarget = result;
            this.pendingArgs = messageSet;

            // The application may read getTargetId() and getTargetName() here; outside routing
            // those throw IllegalStateException.
            application.onEvent(eventId, result, messageSet);

            if (recycle) {
                pushHistory(result.name, finish);
            }
            else {
                // Successful results, and every event 25, may end the blocking call waiting for
                // this event id.
                finishIfMatches(eventId);
            }
        }
        finally {
            // Restore the event vector size, and unassign the result & event key
            messageSet.setSize(count);
            this.currentTarget = null;
            this.pendingArgs = null;
        }
    }

    // Pushes an alert onto the history and shows it. For the first entry the
    // current screen is remembered or, while a blocking call is active, the
    // call is marked as deferred and, if finishCurrent is set, ended.
    final synchronized void pushHistory(String alert, boolean finishCurrent) {
        // Only the first entry decides what goBack() will return to; later entries just stack.
        if (history.size() == 0) {
            if (!active) {
                this.currentScreen = Screen.getCurrent();
            }
            else {
                this.deferred = true;
                if (finishCurrent) {
                    // Ending the call here leaves loader, mode and blockedForm set, so goBack() can
                    // still call the loader once the alerts are gone.
                    active = false;
                    this.recovered = true;
                }
            }
        }
        // Newest alert first; goBack() removes and shows from index 0.
        history.insertElementAt(alert, 0);
        showAlert(alert);
    }

    // Removes the top alert and shows the next one. When the history is
    // empty one of these happens:
    //    1) the remembered screen is activated again
    //    2) the deferred blocking call is finished through the loader
    //    3) the form of the still active blocking call is activated again
    final synchronized void goBack() {
        if (history.size() > 0) {
            history.removeElementAt(0);
            if (history.size() > 0) {
                showAlert((String) history.firstElement());
            }
            else {
                if (!deferred) {
                    // currentScreen is null if no screen was current when the first alert was
                    // pushed.
                    this.currentScreen.activate();
                }
                else if (!active) {
                    // Runs only after the call was ended by pushHistory(), so the loader gets its
                    // result after the user dismissed every alert.
                    loader.load(mode, blockedForm);
                    reset();
                    recovered = false;
                }
                else {
                    blockedForm.activate();
                }
            }
        }
    }

    // If the application cannot show the alert, play the error sound
    // and go back
    private void showAlert(String alert) {
        if (!application.showMessage(alert)) {
            AlertType.ERROR.playSound(display);
            // Recursion: a failing alert is popped and the next one tried until one shows or the
            // history empties.
            goBack();
        }
    }

    // Whether an event is being routed
    private static boolean hasTarget() {
        // Reads the shared instance, so this works even when called through another reference.
        return instance.currentTarget != null;
    }

    // Returns the code of the result being routed
    public final long getTargetId() {
        if (hasTarget()) {
            return (currentTarget.code);
        }
        throw new IllegalStateException();
    }

    // Returns the name of the result being routed
    public final String getTargetName() {
        if (hasTarget()) {
            return (currentTarget.name);
        }
        throw new IllegalStateException();
    }

    // Update status of blocking event.
    // While starting up, change splash screen.
    public final synchronized void setStatus(String comment) {

        if (splash != null) {
            splash.setMessage(comment);
        }
        else if (active) {
            // Only blocking calls waiting for event 1 or 25 forward status text to their form.
            switch (state) {
                default:
                    break;
                case 1:
                case 25:
                    // Forward
                    blockedForm.addStringItem(null, comment);
                    break;
            }
        }
    }

    // The status is the title of the splash screen or of the blocked form.
    public final void onTitleChanged(String title) {
        setStatus(title);
    }

    private synchronized boolean matchesMode(int mode) {
        return active && (mode == -1 || mode == state);
    }

    // Ends the blocking call if the event matches it
    private synchronized boolean finishIfMatches(int mode) {
        boolean matched;
        // Assignment in the condition: the match result is both tested and returned.
        if (matched = matchesMode(mode)) {
            loader.load(this.mode, blockedForm);
            reset();
        }
        return matched;
    }

    // Starts a blocking call and activates its form. When the call ends,
    // the protocol handler is given the mode and the form.
    public final synchronized void openForm(int state, FormScreen form, WvProtocolHandler protocolHandler, int mode) {

        // Throw exception if a wait is already pending
        if (active) {
            // Only one blocking call may be pending at a time.
            throw new IllegalStateException();
        }
        if (form == null) {
            throw new IllegalArgumentException();
        }

        // Mark the wait as pending
        active = true;
        // Saved so an alert during the call does not overwrite it; pushHistory() skips this while
        // active.
        currentScreen = Screen.getCurrent();
        this.state = state;
        this.loader = protocolHandler;
        this.mode = mode;
        this.blockedForm = form;

        // Activate form
        blockedForm.activate();
    }

    // Reset everything, waiting for another event
    private synchronized void reset() {
        // loader and mode are kept; they are only read while active or deferred.
        active = false;
        deferred = false;
        blockedForm = null;
    }

    public final synchronized boolean isRecovered() {
        return recovered;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Static methods
    ////////////////////////////////////////////////////////////////////////////////

    // Looks up a configured string. Key 0 gives null, a missing
    // key an empty string.
    public static String getString(int key) {
        String result;
        // Key 0 means no string; callers such as getString(int, String, String) pass null through.
        if (key != 0) {
            try {
                result = config.getString(key);
            }
            catch (NoSuchElementException e) {
                result = "";
            }
        }
        else {
            result = null;
        }
        return result;
    }

    // Looks up a configured string and fills in the arguments.
    public static String getString(int key, String arg1) {
        return getString(key, arg1, null);
    }

    public static String getString(int key, String arg1, String arg2) {
        String s = getString(key);
        return s != null ? Utf8Codec.substitute(s, arg1, arg2, null, null) :
                           null;
    }

    //
    // Fills in the numbered parameters chosen by the low four bits of type:
    // 1 to 9 a single parameter, 15 all of them with null; 0 returns arg.
    //
    public static String transform(String s, int type, String arg) {
        int lwb;
        int upb;
        switch (type & 0xf) {
            case 0:
                // The argument replaces the string; the empty range below skips the loop.
                s = arg;
                // falls through, nothing left to fill in
            default:
                lwb = 1;
                upb = 0;
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                // A single parameter: lwb equals upb, so the loop runs once.
                upb = lwb = type & 0xf;
                break;
            case 15:
                lwb = 1;
                upb = 9;
                // All parameters 1 to 9 are filled with null.
                arg = null;
                break;
        }
        for (int pos = lwb; pos <= upb; pos++) {
            s = Utf8Codec.substitute(s, pos, arg);
        }
        return s;
    }

    // Get Image corresponding to Image Element
    public static Image getImage(int key) {

        Image image = null;

        if (config.hasKey(key)) {
            // Load it
            Object value;
            // Entries start as resource paths and are replaced by the loaded Image on first use.
            if (!((value = config.getValue(key)) instanceof Image)) {
                if (value instanceof String) {
                    try {
                        image = Image.createImage((String) value);
                    }
                    catch (IOException e) {
                        // A path that cannot be loaded is reported with the path as message; the
                        // entry keeps its string.
                        throw new NoSuchElementException((String) value);
                    }
                    // Replace entry to access it faster
                    config.put(key, image);
                }
            }
            else {
                image = (Image) value;
            }
        }

        // Null when the key is absent or its value is neither an Image nor a String.
        return image;
    }

}
