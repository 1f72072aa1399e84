/*
 * Checks a start with an unreachable website and no database, and checks how the console menu
 * turns typed input into a choice.
 */
package dalrafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.formdev.flatlaf.FlatDarkLaf;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.UIManager;

import login.Login;

import org.junit.jupiter.api.Test;

class OfflineStartTest {

    @Test
    void offlineStartWithoutDatabaseWarnsOfBothThenOpensLoginInStoredTheme() throws Exception {
        // Nothing listens on this port: the website does not answer.
        System.setProperty("website", "http://127.0.0.1:9");
        // Theme value 1 is stored before the start, and the test later expects FlatDarkLaf to be
        // the installed look and feel.
        Gui.reset().putInt("theme", 1);

        App.main(null);

        Gui.await(Login.class);
        ResourceBundle words = ResourceBundle.getBundle("words");
        // Both warnings must appear, in this order and with nothing else. Gui's closer thread
        // dismisses them so the start can go on to the login window.
        assertEquals(List.of(words.getString("internet_not_available"), words.getString("database_assente")), Gui.messages);
        assertInstanceOf(FlatDarkLaf.class, UIManager.getLookAndFeel());
        Gui.disposeAll();
    }

    @Test
    void menuReturnsTheChoiceOrZero() {
        System.setIn(new ByteArrayInputStream("2\n".getBytes()));
        assertEquals(2, App.menu());
        // An entry outside the offered choices, such as 7, is expected to give 0.
        System.setIn(new ByteArrayInputStream("7\n".getBytes()));
        assertEquals(0, App.menu());
    }
}
