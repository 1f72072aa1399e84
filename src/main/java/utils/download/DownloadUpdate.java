/*
 * Shows a small window with a label and a progress bar while the newest build for the current
 * platform is downloaded into the Password Cloud folder under the user's home. The constructor
 * picks the download address from the os string, lays out the window and starts the download at
 * once. The download task it creates reports back through property change events, and
 * propertyChange copies each progress value into the bar. Closing the window ends the application,
 * after an error message if progress has not reached 100.
 */
package utils.download;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import utils.OsChecker;
import utils.Variabili;

/**
 * Description: This frame contains methods needed for downloading new version
 * of the application.
 */
public class DownloadUpdate extends JFrame implements PropertyChangeListener {

    /**
     * Static, so it is shared by every instance and reloaded from the words bundle by each
     * constructor call.
     */
    private static ResourceBundle words;
    private JLabel labelAgg = new JLabel();
    private JProgressBar progressBar = new JProgressBar(0, 100);
    /**
     * Full download address, set once by the constructor's switch and then handed to the download
     * task.
     */
    private String typeURL;

    /**
     * Inizializza e inserisce i componenti nel JFrame
     */
    public DownloadUpdate(String os) {
        words = ResourceBundle.getBundle("words");
        // Picks the file by platform: the .exe for windows, the .dmg for mac and the .jar for
        // linux. Any other string leaves typeURL null.
        switch (os) {
            case "windows":
                this.typeURL = Variabili.WEBSITE + "/download/DalraFen_desktop.exe";
                break;
            case "mac":
                this.typeURL = Variabili.WEBSITE + "/download/DalraFen_desktop.dmg";
                break;
            case "linux":
                this.typeURL = Variabili.WEBSITE + "/download/DalraFen_desktop.jar";
        }
        //Imposta l'icona
        setIconImage(new ImageIcon(getClass().getResource("/ic_launcher.png")).getImage());
        setTitle("Password Cloud");

        //Imposta il layout e vincoli
        setResizable(false);
        setLayout(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets = new Insets(5, 5, 5, 5);

        //Inizializza progresBar
        progressBar.setPreferredSize(new Dimension(500, 30));
        progressBar.setStringPainted(true);
        progressBar.setForeground(Color.decode("#303f9f"));
        progressBar.setFont(new Font("Arial", Font.PLAIN, 14));

        // Set constraints for labelAgg
        constraints.gridx = 0;
        constraints.weightx = 0.0;
        constraints.gridwidth = 2;
        constraints.fill = GridBagConstraints.NONE;
        labelAgg.setText(words.getString("aggiornamento"));
        constraints.gridy = 2;
        constraints.anchor = GridBagConstraints.CENTER;
        add(labelAgg, constraints);
        // Set constraints for progressBar
        constraints.gridx = 0;
        constraints.gridy = 3;
        constraints.weightx = 1.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        add(progressBar, constraints);
        pack();
        setLocationRelativeTo(null);

        // JFrame runs the window listeners before its default close operation, so the error dialog
        // below is shown and dismissed before the application exits.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent windowEvent) {
                // Any value below 100 counts as unfinished. For example, closing at 99 shows the
                // dialog, while closing at 100 exits at once.
                if (progressBar.getValue() <= 99) {
                    JOptionPane.showMessageDialog(DownloadUpdate.this, "Download not completed!!", "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        //Esegui il download
        download();
    }

    /**
     * Used by main: windows is checked first, then mac, and anything else falls back to linux.
     */
    private DownloadUpdate() {
        this(OsChecker.isWindows() ? "windows" : OsChecker.isMac() ? "mac" : "linux");
    }

    /**
     * Metodo che effettua il download dell'ultima versione dell'applicazione
     */
    private void download() {
        /*
         * Se la directory data_store_dir non esiste viene creata
         */
        if (!Variabili.DATA_STORE_DIR.exists()) {
            //Creazione directory per il data store
            Variabili.DATA_STORE_DIR.mkdir();
        }
        //Directory in cui salvare il file scaricato
        String home = System.getProperty("user.home") + "/Password Cloud/";

        // The bar is reset to 0 before the task starts. An exception thrown while the task is
        // created or started is reported in a dialog instead of ending the program.
        try {
            progressBar.setValue(0);
            DownloadTask task = new DownloadTask(this, this.typeURL, home);
            task.addPropertyChangeListener(this);
            task.execute();
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Error executing task: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }


    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only events named progress are used. Their new value is cast to Integer, which is what
        // the bar's setValue expects.
        if (evt.getPropertyName().equals("progress")) {
            int progress = (Integer) evt.getNewValue();
            progressBar.setValue(progress);
        }
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // If the system look and feel cannot be set, the error is ignored and Swing keeps its
        // default look.
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException | UnsupportedLookAndFeelException e) {
        }
        SwingUtilities.invokeLater(() -> {
            new DownloadUpdate().setVisible(true);
        });
    }
}
