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
    void offlineStartWarnsTwiceWithoutDatabaseThenOpensLoginInStoredTheme() throws Exception {
        // Nothing listens on this port: the website does not answer.
        System.setProperty("website", "http://127.0.0.1:9");
        Gui.reset().putInt("theme", 1);

        App.main(null);

        Gui.await(Login.class);
        String warning = ResourceBundle.getBundle("words").getString("internet_not_available");
        assertEquals(List.of(warning, warning), Gui.messages);
        assertInstanceOf(FlatDarkLaf.class, UIManager.getLookAndFeel());
        Gui.disposeAll();
    }

    @Test
    void menuReturnsTheChoiceOrZero() {
        System.setIn(new ByteArrayInputStream("2\n".getBytes()));
        assertEquals(2, App.menu());
        System.setIn(new ByteArrayInputStream("7\n".getBytes()));
        assertEquals(0, App.menu());
    }
}
