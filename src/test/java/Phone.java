import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs the MIDlet Client in MicroEmulator, in this JVM and without a display, with
 * its record stores under a throw-away home, and acts as its user on the current Displayable:
 * reads titles and items, picks list rows, fills fields and fires the screen's commands.
 * The MIDlet keeps static state, so one JVM runs it once (Surefire forks a JVM per test class).
 */
final class Phone {
    /**
     * Every wait gives up after 20 seconds.
     */
    static final long WAIT_MS = 20000;

    /** Starts the MIDlet with its descriptor and its record stores under home, and waits for its first form. */
    static Phone start(Path home) throws Exception {
        // user.home is set before the emulator starts, so its file record stores go under this
        // home.
        Files.createDirectories(home);
        System.setProperty("user.home", home.toString());
        // The system class loader loads the MIDlet, so tests can reach its classes and statics, as
        // WvProtocolHandler.getHandler() does.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file",
                "--propertiesjad", "src/main/jad/Client.jad", "Client"});
        Phone phone = new Phone();
        // Waits until Client is the current MIDlet and shows its first form.
        phone.waitFor("the first form", () -> phone.midlet() instanceof Client && phone.current() instanceof Form);
        return phone;
    }

    MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    Displayable current() {
        MIDlet midlet = midlet();
        // null while no MIDlet is current, for example after it has ended.
        return midlet == null ? null : Display.getDisplay(midlet).getCurrent();
    }

    /** Title of the current screen; the shared status form shows its title in the ticker. */
    String title() {
        Displayable d = current();
        if (d == null) {
            return null;
        }
        // The ticker wins over the title, so the shared status form is known by its ticker.
        return d.getTicker() != null ? d.getTicker().getString() : d.getTitle();
    }

    void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms; on time-out the error describes the current screen.
        long end = System.currentTimeMillis() + WAIT_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; screen: " + describe());
            }
            Thread.sleep(50);
        }
    }

    /** Waits until the current screen has this title and returns it. */
    Displayable waitForTitle(String title) throws InterruptedException {
        waitFor("screen '" + title + "'", () -> title.equals(title()));
        return current();
    }

    /** Waits until a line of the current screen contains this text. */
    void waitForLine(String text) throws InterruptedException {
        // The text is matched against the joined list, "[a, b]", so a text containing ", " can
        // match across two rows.
        waitFor("a line with '" + text + "'", () -> lines().toString().contains(text));
    }

    /** Texts of the current screen: list rows, or form items as "label=text". */
    List<String> lines() {
        List<String> lines = new ArrayList<>();
        Displayable d = current();
        if (d instanceof javax.microedition.lcdui.List) {
            javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) d;
            for (int i = 0; i < list.size(); i++) {
                lines.add(list.getString(i));
            }
        } else if (d instanceof Form) {
            Form form = (Form) d;
            for (int i = 0; i < form.size(); i++) {
                Item item = form.get(i);
                // A choice shows only its first element and whether that element is selected.
                String text = item instanceof StringItem ? ((StringItem) item).getText()
                        : item instanceof TextField ? ((TextField) item).getString()
                        : item instanceof Choice ? ((Choice) item).getString(0) + "=" + ((Choice) item).isSelected(0)
                        : String.valueOf(item);
                // An item without a label gives lines starting with "null=".
                lines.add(item.getLabel() + "=" + text);
            }
        }
        return lines;
    }

    String describe() {
        Displayable d = current();
        return d == null ? "none" : d.getClass().getSimpleName() + " '" + title() + "' " + lines() + " " + commands();
    }

    /** Labels of the commands of the current screen. */
    List<String> commands() {
        List<String> labels = new ArrayList<>();
        for (Command c : commandsOf(current())) {
            labels.add(c.getLabel());
        }
        return labels;
    }

    @SuppressWarnings("unchecked")
    private static List<Command> commandsOf(Displayable d) {
        List<Command> result = new ArrayList<>();
        if (d == null) {
            return result;
        }
        try {
            // getCommands is reached by reflection with access checks turned off.
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            for (Object o : (Vector<Object>) m.invoke(d)) {
                result.add((Command) o);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    /** Presses the soft key with this label on the current screen. */
    void press(String label) {
        Displayable d = current();
        for (Command c : commandsOf(d)) {
            // The first command with this label is fired.
            if (c.getLabel().equals(label)) {
                fire(c, d);
                return;
            }
        }
        throw new AssertionError("no command '" + label + "' on " + describe());
    }

    /** Picks the list row that starts with this text. */
    void pick(String rowStart) {
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).startsWith(rowStart)) {
                // Selects the row, then fires SELECT_COMMAND as an implicit list does when a row
                // is chosen.
                list.setSelectedIndex(i, true);
                fire(javax.microedition.lcdui.List.SELECT_COMMAND, list);
                return;
            }
        }
        throw new AssertionError("no row '" + rowStart + "' on " + describe());
    }

    /** Types into the text field at this index of the current form. */
    void type(int index, String text) {
        ((TextField) ((Form) current()).get(index)).setString(text);
    }

    /** Sets the check box at this index of the current form. */
    void check(int index, boolean on) {
        ((Choice) ((Form) current()).get(index)).setSelectedIndex(0, on);
    }

    String field(int index) {
        return ((TextField) ((Form) current()).get(index)).getString();
    }

    private void fire(Command c, Displayable d) {
        MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess().commandAction(c, d);
    }

    /** Fills the account form: user id, password and server address. */
    void fillAccount(String userId, String password, String server) {
        type(0, userId);
        type(1, password);
        // Index 4 is the server address; fields 2 and 3 are left as they are.
        type(4, server);
    }

    /** Logs in from the account form and waits for the contacts. */
    void logIn(ImpsServerStub server, String userId, String password) throws InterruptedException {
        waitForTitle("Account");
        fillAccount(userId, password, server.url());
        press("Log in");
        // The contacts list always ends with "[Add contact]", so its appearance marks a finished
        // login.
        waitFor("the contacts", () -> lines().contains("[Add contact]"));
    }

    /**
     * alice with bob ("Bobby") in her list, allowed to watch him while he is online: logged in
     * and on her Online list once bob shows there.
     */
    static Phone aliceSeesBobOnline(ImpsServerStub server) throws Exception {
        server.addContactAs("alice", "bob", "Bobby");
        server.authoriseAs("bob", "alice");
        server.setPresenceAs("bob", true, null);
        Phone phone = start(tempHome());
        phone.logIn(server, "alice", "alice1");
        phone.menu("Online");
        phone.waitForLine("Bobby");
        return phone;
    }

    /** Goes back to the main menu. */
    void home() throws InterruptedException {
        // A screen with Exit counts as the main menu. Each Back waits for the screen to change, so
        // one screen is never left twice.
        while (!commands().contains("Exit")) {
            Displayable left = current();
            press("Back");
            // Waits for the screen to change before the next Back.
            waitFor("leaving " + left, () -> current() != left);
        }
    }

    /** Goes back to the main menu and picks a row there. */
    void menu(String row) throws InterruptedException {
        home();
        pick(row);
    }

    /** Runs main of the class in a JVM of its own, with this JVM's class path, and waits for it. */
    static void runInOwnJvm(Class<?> main, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), main.getName()));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).inheritIO().start();
        // Fails if the child runs longer than 120 seconds or exits with anything but 0; the child
        // is then killed.
        if (!process.waitFor(120, TimeUnit.SECONDS) || process.exitValue() != 0) {
            process.destroyForcibly();
            throw new AssertionError(main.getName() + " failed in its own JVM");
        }
    }

    /** The server stand-in on free loopback ports, with the accounts shipped in stubs/. */
    static ImpsServerStub server() {
        try {
            return ImpsServerStub.start(0, 0, Paths.get("stubs/accounts.txt"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The port is free once the socket closes, so connecting to it is refused.
     */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** A fresh throw-away home for the record stores. */
    static Path tempHome() throws IOException {
        // A new directory on each call keeps earlier record stores out.
        return Files.createTempDirectory("phone-home");
    }
}
