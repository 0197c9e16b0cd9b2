import java.util.Vector;

/**
 * Receives title changes and item events from a list or form.
 */
public interface SelectionListener {
    void onTitleChanged(String s);

    void onEvent(int i, Result item, Vector vector);
}
