/*
 * Tests Login against a database file built here in the layout Login reads: AES-GCM keyed by the
 * SHA-256 of the password, with a 12-byte IV written in front of the ciphertext. Each test starts
 * from a reset data folder and reset preferences. It submits a password through the real window on
 * the event thread, then checks the decrypted file, the kept password and the messages that Gui
 * collected.
 */
package login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dalrafen.Gui;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.ResourceBundle;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JButton;
import javax.swing.JPasswordField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import utils.Variabili;

class LoginTest {

    private final ResourceBundle words = ResourceBundle.getBundle("words");

    @BeforeEach
    void encryptDatabase() throws Exception {
        Gui.reset();
        Variabili.DATA_STORE_DIR.mkdirs();
        // The fixed 12-character ASCII IV gives exactly the 12 bytes that Login reads as the
        // nonce.
        byte[] iv = "0123456789ab".getBytes(StandardCharsets.UTF_8);
        byte[] key = MessageDigest.getInstance("SHA-256").digest("segreta".getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        byte[] body = cipher.doFinal("le mie password".getBytes(StandardCharsets.UTF_8));
        // Layout: 12 IV bytes, then the ciphertext with the 16-byte tag that doFinal appends.
        byte[] file = new byte[12 + body.length];
        System.arraycopy(iv, 0, file, 0, 12);
        System.arraycopy(body, 0, file, 12, body.length);
        Files.write(Variabili.ENCRYPTED_DB.toPath(), file);
    }

    private Login submit(String password) throws Exception {
        Login l = new Login();
        // Typing and clicking happen in one event-thread task. doClick runs the listener
        // synchronously, so the outcome is settled when onEdt returns.
        Gui.onEdt(() -> {
            l.setVisible(true);
            Gui.find(l, JPasswordField.class).setText(password);
            Gui.find(l, JButton.class).doClick();
        });
        return l;
    }

    @Test
    void rightPasswordDecryptsTheDatabaseAndCloses() throws Exception {
        Login l = submit("segreta");
        assertEquals("le mie password", Files.readString(Variabili.DECRYPTED_DB.toPath()));
        assertEquals("segreta", Variabili.varPass);
        // A disposed window is no longer displayable.
        assertFalse(l.isDisplayable());
        assertTrue(Gui.messages.isEmpty());
    }

    @Test
    void emptyOrWrongPasswordOrMissingDatabaseShowsErrorAndStays() throws Exception {
        // The first two attempts use the same encrypted file, which is deleted before the third.
        // The windows stay open until disposeAll.
        Login empty = submit("");
        Login wrong = submit("sbagliata");
        Files.delete(Variabili.ENCRYPTED_DB.toPath());
        Login missing = submit("segreta");

        // The empty password gets its own message, while the wrong password and the missing file
        // share one.
        assertEquals(List.of(words.getString("password_vuota"), words.getString("password_errata"),
                words.getString("password_errata")), Gui.messages);
        for (Login l : List.of(empty, wrong, missing)) {
            assertTrue(l.isShowing());
        }
        // No attempt may have written a decrypted file; the reset at the start emptied the folder.
        assertFalse(Variabili.DECRYPTED_DB.exists());
        Gui.disposeAll();
    }
}
