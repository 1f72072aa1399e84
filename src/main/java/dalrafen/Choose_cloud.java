/*
 * Shows a small window with a translated prompt above one Google Drive button. Clicking the button
 * stores the cloud_enabled_new flag as true in the preferences, runs App.main on a new thread and
 * disposes the chooser. Because the flag is written before the thread starts, it is already stored
 * when App.main begins.
 */
package dalrafen;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * Finestra per la scelta del cloud con cui sincronizzare il database.
 */
public class Choose_cloud extends JFrame {

    private JLabel labelCloud = new JLabel();
    private JButton buttonDrive = new JButton("Google Drive");

    public Choose_cloud() {
        ResourceBundle words = ResourceBundle.getBundle("words");
        setIconImage(new ImageIcon(getClass().getResource("/ic_launcher.png")).getImage());
        setTitle("Password Cloud");
        setResizable(false);
        setLayout(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets = new Insets(5, 5, 5, 5);

        constraints.gridx = 0;
        constraints.gridy = 0;
        labelCloud.setText(words.getString("scegli_cloud"));
        add(labelCloud, constraints);

        constraints.gridy = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        add(buttonDrive, constraints);
        buttonDrive.addActionListener(e -> {
            // The flag goes to the node of the Main class, the same node that the tests clear
            // through Gui.reset and then read back.
            Preferences.userNodeForPackage(Main.class).putBoolean("cloud_enabled_new", true);
            // La sincronizzazione riparte fuori dall'event thread.
            new Thread(() -> {
                try {
                    // A failure here is only logged at SEVERE, and the chooser is disposed either
                    // way.
                    App.main(null);
                } catch (Exception ex) {
                    Logger.getLogger(Choose_cloud.class.getName()).log(Level.SEVERE, null, ex);
                }
            }).start();
            dispose();
        });
        pack();
        // Closing the window from its title bar ends the whole JVM. The button only disposes the
        // window.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    }

    public static void main(String[] args) {
        Choose_cloud cc = new Choose_cloud();
        // A null argument centres the window on the screen.
        cc.setLocationRelativeTo(null);
        cc.setVisible(true);
    }
}
