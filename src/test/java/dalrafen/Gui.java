/*
 * Test helper shared by the GUI tests. When the class loads, it starts a daemon thread that looks
 * every 100 ms for showing dialogs. For each one it records the message of the JOptionPane inside
 * and disposes the dialog, so code that blocks on a modal message box can continue while tests
 * check the recorded texts. The other helpers reset stored state, wait up to about 30 seconds for
 * a condition, look up windows and components, and run code on the event thread.
 */
package dalrafen;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import utils.Variabili;

/** Drives the program's windows in tests: closes its message dialogs and keeps their texts. */
public class Gui {

    /**
     * The list is copy-on-write because the closer thread adds to it while test threads read and
     * clear it.
     */
    public static final List<String> messages = new CopyOnWriteArrayList<>();

    static {
        Thread closer = new Thread(() -> {
            while (true) {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing()) {
                        messages.add(String.valueOf(find(w, JOptionPane.class).getMessage()));
                        w.dispose();
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        closer.setDaemon(true);
        closer.start();
    }

    /** Empties the data folder and the preferences under the test home. */
    public static Preferences reset() throws Exception {
        // This guards against emptying a real data folder: the path must lie under a target
        // folder.
        assertTrue(Variabili.DATA_STORE_DIR.getPath().contains("target"));
        File[] files = Variabili.DATA_STORE_DIR.listFiles();
        // listFiles gives null when the folder does not exist. Only direct children are deleted,
        // and delete just returns false for a non-empty subfolder.
        for (File f : files == null ? new File[0] : files) {
            f.delete();
        }
        Preferences sp = Preferences.userNodeForPackage(Main.class);
        sp.clear();
        messages.clear();
        return sp;
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // This allows up to 300 polls of 100 ms, about 30 seconds. A final check then fails the
        // test if the condition still does not hold.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    public static List<Window> showing(Class<? extends Window> type) {
        return Arrays.stream(Window.getWindows()).filter(w -> type.isInstance(w) && w.isShowing()).toList();
    }

    public static <T extends Window> T await(Class<T> type) throws InterruptedException {
        waitFor(() -> !showing(type).isEmpty());
        // When several such windows are showing, the first in Window.getWindows order is returned.
        return type.cast(showing(type).get(0));
    }

    /**
     * Depth-first search. It returns the root itself if it matches, otherwise the first match
     * among the children in order, and null when nothing matches.
     */
    public static <T extends Component> T find(Component root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof Container) {
            for (Component c : ((Container) root).getComponents()) {
                T found = find(c, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static void onEdt(Runnable action) throws Exception {
        // Blocks until the action has run on the event thread. Calling it from the event thread
        // itself throws an Error.
        SwingUtilities.invokeAndWait(action);
    }

    public static void disposeAll() {
        for (Window w : Window.getWindows()) {
            w.dispose();
        }
    }
}
