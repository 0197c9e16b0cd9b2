/*
 * Receives title changes and numbered events listing the changed items.
 */
import java.util.Vector;

public interface SelectionListener {
    void onTitleChanged(String title);

    void onEvent(int eventId, Result result, Vector changed);
}
