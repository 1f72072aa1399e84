/*
 * Builds a window that cannot be resized, with a translated label above a progress bar that runs
 * from 0 to 100.
 */
package dalrafen;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

/**
 * Finestra mostrata durante la sincronizzazione con il cloud.
 */
public class Progress_start extends JFrame {

    /**
     * The bar is static and public, so other code can move it without holding a reference to the
     * window. It is created when the class loads and every instance shares it.
     */
    public static JProgressBar progSync = new JProgressBar(0, 100);
    private JLabel labelSync = new JLabel();

    public Progress_start() {
        ResourceBundle words = ResourceBundle.getBundle("words");
        setIconImage(new ImageIcon(getClass().getResource("/ic_launcher.png")).getImage());
        setTitle("Password Cloud");
        setResizable(false);
        setLayout(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets = new Insets(5, 5, 5, 5);

        constraints.gridx = 0;
        constraints.gridy = 0;
        labelSync.setText(words.getString("sincronizzazione"));
        add(labelSync, constraints);

        constraints.gridy = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        // The 300-pixel preferred width decides the frame width, because pack sizes the frame to
        // its contents.
        progSync.setPreferredSize(new Dimension(300, 20));
        add(progSync, constraints);
        pack();
        // Closing this window exits the JVM.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    }
}
