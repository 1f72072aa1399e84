/*
 * Downloads one URL to a file in a background SwingWorker and reports the outcome in a dialog over
 * the parent frame. The file name is the text after the URL's last slash. It is appended straight
 * to the save directory, so that string needs its own trailing separator. Progress listeners get
 * percentages while the bytes arrive. Then done runs on the event thread and shows a completion or
 * failure message.
 */
package utils.download;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

/**
 * Scarica in background il file indicato dall'URL nella cartella di destinazione, aggiornando
 * la proprieta' "progress".
 */
public class DownloadTask extends SwingWorker<Void, Void> {

    private final JFrame parent;
    private final String downloadURL;
    private final String saveDirectory;

    public DownloadTask(JFrame parent, String downloadURL, String saveDirectory) {
        this.parent = parent;
        this.downloadURL = downloadURL;
        this.saveDirectory = saveDirectory;
    }

    @Override
    protected Void doInBackground() throws Exception {
        URLConnection conn = new URL(downloadURL).openConnection();
        // This is -1 when the server sends no length. In that case no intermediate progress is
        // set, and the bar jumps to 100 at the end.
        long length = conn.getContentLengthLong();
        String fileName = downloadURL.substring(downloadURL.lastIndexOf('/') + 1);
        try (InputStream in = conn.getInputStream();
                OutputStream out = new FileOutputStream(saveDirectory + fileName)) {
            byte[] buffer = new byte[8192];
            long totalRead = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                totalRead += read;
                if (length > 0) {
                    // For example, 150,000 of 300,000 bytes gives 150000*100/300000 = 50.
                    // Multiplying before dividing keeps whole-percent precision.
                    setProgress((int) (totalRead * 100 / length));
                }
            }
        }
        setProgress(100);
        return null;
    }

    @Override
    protected void done() {
        ResourceBundle words = ResourceBundle.getBundle("words");
        try {
            get();
            JOptionPane.showMessageDialog(parent, words.getString("download_completato"), "Password Cloud", JOptionPane.INFORMATION_MESSAGE);
        } catch (InterruptedException | ExecutionException ex) {
            Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
            JOptionPane.showMessageDialog(parent, words.getString("download_fallito") + " " + cause, words.getString("errore"), JOptionPane.ERROR_MESSAGE);
        }
    }
}
