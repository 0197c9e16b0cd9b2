import javax.microedition.lcdui.Command;

/**
 * A command that carries an application id; the priority argument is ignored and always set to 1.
 */
public final class MenuCommand extends Command {
    int id;

    public MenuCommand(String s, int n, int n2, int id) {
        super(s, n, 1);
        this.id = id;
    }
}
