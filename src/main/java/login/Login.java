/*
 * Asks for the master password and uses it to decrypt the encrypted database file into the
 * decrypted one. The key is the SHA-256 digest of the password's UTF-8 bytes, which gives the 32
 * bytes of an AES-256 key. The first 12 bytes of the file are the GCM nonce, and the rest is the
 * ciphertext followed by the 128-bit tag. On success the password is kept in Variabili.varPass and
 * the window closes. On any failure an error dialog appears and the window stays open for another
 * try.
 */
package login;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ResourceBundle;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import utils.Variabili;

/**
 * Finestra di accesso: la password principale decripta il database.
 */
public class Login extends JFrame {

    private ResourceBundle words;
    private JLabel labelPassword = new JLabel();
    private JPasswordField password = new JPasswordField(20);
    private JButton buttonAccedi = new JButton();

    public Login() {
        words = ResourceBundle.getBundle("words");
        setIconImage(new ImageIcon(getClass().getResource("/ic_launcher.png")).getImage());
        setTitle("Password Cloud");
        setResizable(false);
        setLayout(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets = new Insets(5, 5, 5, 5);

        constraints.gridx = 0;
        constraints.gridy = 0;
        labelPassword.setText(words.getString("password"));
        add(labelPassword, constraints);

        constraints.gridx = 1;
        add(password, constraints);

        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.gridwidth = 2;
        buttonAccedi.setText(words.getString("accedi"));
        buttonAccedi.addActionListener(e -> accedi());
        add(buttonAccedi, constraints);
        // Pressing Enter in the password field runs the same login as clicking the button.
        getRootPane().setDefaultButton(buttonAccedi);
        pack();
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    }

    /**
     * Il database e' cifrato con AES-GCM: i primi 12 byte sono l'IV, la chiave e' lo SHA-256
     * della password.
     */
    private void accedi() {
        String pass = new String(password.getPassword());
        // An empty password is refused with its own message before the file is read.
        if (pass.isEmpty()) {
            JOptionPane.showMessageDialog(this, words.getString("password_vuota"), words.getString("errore"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        try {
            byte[] data = Files.readAllBytes(Variabili.ENCRYPTED_DB.toPath());
            byte[] key = MessageDigest.getInstance("SHA-256").digest(pass.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The nonce is taken in place from bytes 0 to 11 of the file. A file shorter than 12
            // bytes makes this throw IllegalArgumentException, which is caught below.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, data, 0, 12));
            // doFinal verifies the GCM tag before it returns any output. With a wrong password it
            // throws AEADBadTagException, so no decrypted file is written.
            Files.write(Variabili.DECRYPTED_DB.toPath(), cipher.doFinal(data, 12, data.length - 12));
            // The password is set only after the decrypted file has been written.
            Variabili.varPass = pass;
            dispose();
        } catch (IOException | GeneralSecurityException | IllegalArgumentException ex) {
            // A missing file, a wrong password and a corrupt file all give the same wrong-password
            // message, and LoginTest expects exactly that.
            JOptionPane.showMessageDialog(this, words.getString("password_errata"), words.getString("errore"), JOptionPane.ERROR_MESSAGE);
        }
    }
}
