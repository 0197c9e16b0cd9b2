/*
 * An LCDUI Command that also carries an integer id set at construction.
 */
import javax.microedition.lcdui.Command;

public final class MenuCommand extends Command {
    int id;

    public MenuCommand(String label, int type, int priority, int id) {
        super(label, type, 1);
        this.id = id;
    }
}
