/*
 * Starts the password app. It either opens the login window at once, hands off to an update
 * downloader, or first syncs a local encrypted database file with a copy kept in the Google Drive
 * app-data folder. The sync authorizes through the OAuth installed-app flow, with tokens kept in a
 * file data store. It then finds the remote database, compares Drive's modified time with a
 * locally stored sync time, and downloads, uploads or leaves both copies alone. A static
 * initializer sets up the HTTP transport and data store that every Drive call shares. main sets
 * the preferences node and string bundle, and main must run before googleDrive or openLogin, which
 * read them. The download and upload methods both end by opening login and disposing the window
 * passed to them.
 */
package dalrafen;

import clouds.Date_sync;

import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLightLaf;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.extensions.java6.auth.oauth2.AuthorizationCodeInstalledApp;
import com.google.api.client.extensions.jetty.auth.oauth2.LocalServerReceiver;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.store.FileDataStoreFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import login.Login;

import utils.CheckInternet;
import utils.Check_aggiornamento;
import utils.OsChecker;
import utils.Variabili;
import utils.download.DownloadUpdate;

public class App {

    /** Application name. */
    private static final String APPLICATION_NAME = "Password Cloud";

    /** Directory to store user credentials for this application. */
    private static FileDataStoreFactory DATA_STORE_FACTORY;

    /** Global instance of the JSON factory. */
    private static final JsonFactory JSON_FACTORY = JacksonFactory.getDefaultInstance();

    /** Global instance of the HTTP transport. */
    private static HttpTransport HTTP_TRANSPORT;

    /**
     * Global instance of the scopes required by the application.
     */
    private static final List<String> SCOPES
            = Arrays.asList("https://www.googleapis.com/auth/drive.appdata");
    /**
     * UI strings, loaded in main; googleDrive reads error texts from it, so it is null until main
     * has run.
     */
    private static ResourceBundle words;
    /**
     * Preferences node keyed on the dalrafen.Main package, read here for theme, sync_start and
     * cloud_enabled_new.
     */
    static Preferences sp;
    static String accessToken = "";
    static String userLocale = null;
    public static String getAccessToken;

    static {

        // If either the transport or the credential store cannot be created, the process exits
        // with status 1 before any window opens, so the rest of the class can rely on both being
        // set.
        try {

            HTTP_TRANSPORT = GoogleNetHttpTransport.newTrustedTransport();
            DATA_STORE_FACTORY = new FileDataStoreFactory(Variabili.DATA_STORE_DIR);
        } catch (IOException | GeneralSecurityException t) {

            System.exit(1);
        }
    }

    /**
     * Creates an authorized Credential object.
     *
     * @return an authorized Credential object.
     * @throws IOException
     */
    public static Credential authorize() throws IOException {
        // Load client secrets.
        GoogleClientSecrets clientSecrets;
        // The client secrets come from the classpath root, and try-with-resources closes the
        // stream once they are parsed.
        try (InputStream in = App.class.getResourceAsStream("/client_secret.json")) {
            clientSecrets = GoogleClientSecrets.load(JSON_FACTORY, new InputStreamReader(in));
        }

        // Build flow and trigger user authorization request.
        GoogleAuthorizationCodeFlow flow = new GoogleAuthorizationCodeFlow.Builder(
                HTTP_TRANSPORT, JSON_FACTORY, clientSecrets, SCOPES)
                .setAuthorizationServerEncodedUrl(clientSecrets.getDetails().getAuthUri())
                .setTokenServerUrl(new GenericUrl(clientSecrets.getDetails().getTokenUri()))
                .setDataStoreFactory(DATA_STORE_FACTORY)
                .setAccessType("offline")
                .build();
        // authorize("user") reuses a credential stored under that id in the data store when one
        // exists; otherwise it opens the browser and waits on a local redirect receiver. Offline
        // access asks for a refresh token, so a stored credential can be renewed later without a
        // new prompt.
        Credential credential = new AuthorizationCodeInstalledApp(
                flow, new LocalServerReceiver()).authorize("user");

        System.out.println("Credentials saved to " + Variabili.DATA_STORE_DIR.getAbsolutePath());
        return credential;
    }

    /**
     * Build and return an authorized Drive client service.
     *
     * @return an authorized Drive client service
     * @throws IOException
     */
    public static Drive getDriveService() throws IOException {
        // Each call re-runs authorize, which picks up the stored credential, so building a new
        // service does not normally prompt the user again.
        Credential credential = authorize();
        return new Drive.Builder(
                HTTP_TRANSPORT, JSON_FACTORY, credential)
                .setApplicationName(APPLICATION_NAME)
                .setRootUrl(Variabili.DRIVE_URL)
                .build();
    }

    /**
     * Reads one integer from standard input. It returns 1 to 3 as entered and 0 for any other
     * number; text that is not an integer makes nextInt throw.
     */
    public static int menu() {
        int option = 0;
        Scanner sc = new Scanner(System.in);

        System.out.println("\nMenu: ");
        System.out.println("1. Download File");
        System.out.println("2. Upload File");
        System.out.println("3. Exit");
        System.out.println("option: ");

        option = sc.nextInt();

        if (option >= 1 && option <= 3) {

            return option;
        } else {

            return 0;
        }
    }

    public static void uploadDrive(Drive service, String fileId, String fileName, JFrame jf) throws IOException {
        // Progress_start.progSync is a static progress bar, set to indeterminate because the
        // transfer reports no progress.
        Progress_start.progSync.setIndeterminate(true);
        String home = System.getProperty("user.home");
        // Local database path under the user's home, the same folder that downloadDrive writes
        // into.
        File filePath = new File(home + "/Password Cloud/" + fileName);
        // File's content.

        FileContent mediaContent = new FileContent(null, filePath);
        // An update with null metadata replaces only the content of the existing Drive file, so
        // its id, name and app-data location stay the same.
        service.files().update(fileId, null, mediaContent).execute();

        System.out.println("Enable_sync: " + fileName + " has been uploaded");

        // Login opens only after the upload returns; an IOException from execute propagates to
        // googleDrive's handler instead.
        openLogin(jf);

    }

    public static void downloadDrive(Drive service, String fileId, String fileName, JFrame jf) throws IOException {
        Progress_start.progSync.setIndeterminate(true);
        String home = System.getProperty("user.home");

        // The download goes to a temporary file that replaces the local one only once complete, so
        // a failure leaves the local copy as it was. Login reads the complete download.
        File part = new File(home + "/Password Cloud/" + fileName + ".part");
        // Closing the stream before the move makes sure all downloaded bytes are written before
        // the part file takes the real name.
        try (FileOutputStream fop = new FileOutputStream(part)) {
            service.files().get(fileId)
                    .executeMediaAndDownloadTo(fop);

        }
        // REPLACE_EXISTING overwrites the current database; if the move throws, the part file
        // stays and the old database is untouched.
        Files.move(part.toPath(), Paths.get(home + "/Password Cloud/" + fileName), StandardCopyOption.REPLACE_EXISTING);
        openLogin(jf);
    }


    /**
     * The checks run in a fixed order. With no connection, login opens on whatever local database
     * exists. When online and an update is reported, only the upgrade window opens. Otherwise
     * preferences choose between syncing and opening login directly.
     */
    public static void main(String[] args) throws IOException, URISyntaxException, BackingStoreException{
        sp = Preferences.userNodeForPackage(dalrafen.Main.class);
        words = ResourceBundle.getBundle("words");
        if (!CheckInternet.available()) {
               
            JFrame frame1 = new JFrame("InputDialog Example #2");
            frame1.setAlwaysOnTop(true);
            JOptionPane.showMessageDialog(frame1, words.getString("internet_not_available"), words.getString("errore"), JOptionPane.WARNING_MESSAGE);
            // A missing database only adds a second warning; login still opens below.
            if (!Variabili.ENCRYPTED_DB.exists()) {
                frame1.setAlwaysOnTop(true);
            JOptionPane.showMessageDialog(frame1, words.getString("database_assente"), words.getString("errore"), JOptionPane.WARNING_MESSAGE);
            
               }
            // Theme preference 0 (the default) gives the light look and any other value the dark
            // one.
            FlatLightLaf.install();
                if (sp.getInt("theme", 0) == 0) {
                    // Apply Flatlaf light theme
                    try {
                        UIManager.setLookAndFeel(new FlatLightLaf());
                    } catch (UnsupportedLookAndFeelException ex) {
                        System.err.println("Failed to initialize LaF");
                    }
                } else {
                    // Apply FlatLaf dark theme
                    try {
                        UIManager.setLookAndFeel(new FlatDarkLaf());
                    } catch (UnsupportedLookAndFeelException ex) {
                        System.err.println("Failed to initialize LaF");
                    }
                }
                 Login l = new Login();
            l.setLocationRelativeTo(null);
            l.setVisible(true);
               
           }else if (checkUpdateAvailable()) {
                // If the OS matches none of the three checks, no window opens and main returns.
                if(OsChecker.isWindows()){
               openUpgrade("windows");
                }else if(OsChecker.isMac()){
                    openUpgrade("mac");
                }else if(OsChecker.isUnix()){
                    openUpgrade("linux");
                }
                
        }else {
                // sync_start defaults to true and cloud_enabled_new to false. On a first run with
                // no preferences the cloud chooser opens instead of a sync.
                if (sp.getBoolean("sync_start", true)) {
                    if(sp.getBoolean("cloud_enabled_new", false)){
                    googleDrive();
                    }else{
                        Choose_cloud.main(null);
                    }
                } else {
                    FlatLightLaf.install();
                    if (sp.getInt("theme", 0) == 0) {
                        // Apply Flatlaf light theme
                        try {
                            UIManager.setLookAndFeel(new FlatLightLaf());
                        } catch (UnsupportedLookAndFeelException ex) {
                            System.err.println("Failed to initialize LaF");
                        }
                    } else {
                        // Apply FlatLaf dark theme
                        try {
                            UIManager.setLookAndFeel(new FlatDarkLaf());
                        } catch (UnsupportedLookAndFeelException ex) {
                            System.err.println("Failed to initialize LaF");
                        }
                    }
                    Login l = new Login();
                    l.setLocationRelativeTo(null);
                    l.setVisible(true);
                }
            }
        }
    

    /**
     * Runs one sync pass while a progress window is shown. Every path ends by either opening login
     * through a transfer or openLogin, showing an error dialog, or falling back to the cloud
     * chooser.
     */
    private static void googleDrive() {
        // Build a new authorized API client service.
        Progress_start ps = new Progress_start();
        ps.setLocationRelativeTo(null);
        ps.setVisible(true);

        try {
            Drive service = getDriveService();

            // Look up the database file in the app data folder.
            FileList result = service.files().list()
                    .setSpaces("appDataFolder")
                    .setFields("files(id, name, createdTime, modifiedTime, lastModifyingUser)")
                    .setQ("name= 'DalraFen.db' and trashed = false")
                    .execute();
            List<com.google.api.services.drive.model.File> files = result.getFiles();
            // With no remote database the progress window closes and only an error dialog stays,
            // so login is not opened on this path.
            if (files == null || files.isEmpty()) {
                ps.dispose();
            JFrame frame1 = new JFrame("InputDialog Example #2");
            frame1.setAlwaysOnTop(true);
            JOptionPane.showMessageDialog(frame1, words.getString("testo_impossibile_avviare"), words.getString("impossibile_avviare"), JOptionPane.ERROR_MESSAGE);
            } else {
                String dateModified = null;
                // Only the first matching file is used.
                Iterator<com.google.api.services.drive.model.File> iterator = files.iterator();
                if (iterator.hasNext()) {
                    com.google.api.services.drive.model.File file = iterator.next();
                    
                    // The last modifier's email is stored in a static field on Main for use
                    // elsewhere.
                    Main.userDropboxEmail = file.getLastModifyingUser().getEmailAddress();

                    // DateTime.toString gives RFC 3339 text ending in Z, which the UTC-set format
                    // below parses.
                    dateModified = file.getModifiedTime().toString();
                    Date dateDrive = null;
                    Date dateLocal = null;
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

                    // Whatever Date_sync last stored, or null. In this class only Drive's modified
                    // time is stored, right after a download.
                    String data_ora_db_locale = Date_sync.getDate();
                    // Drive's time in the form stored after a download.
                    String data_ora_drive = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH).format(new Date(file.getModifiedTime().getValue()));
                    // With no local database, the remote copy is fetched, Drive's time is stored
                    // and the dates are not compared.
                    if (!Variabili.ENCRYPTED_DB.exists()) {
                        System.out.println("NON ESISTE");
                        downloadDrive(service, file.getId(), "DalraFen.db", ps);
                        Date_sync.storeDate(data_ora_drive);
                        return;
                    }
                    // With no stored sync time, or if either parse fails, dateDrive stays null and
                    // the last branch downloads and stores Drive's time.
                    if (data_ora_db_locale != null) {
                        try {
                            dateLocal = format.parse(data_ora_db_locale);
                            // Must come after the local parse. The quoted 'Z' is a literal, not an
                            // offset. The stored time (data_ora_drive) was written in the default
                            // zone and is read back in it, so it round-trips. Drive's time is UTC,
                            // so a value ending T10:00:00.000Z reads as 10:00 UTC.
                            format.setTimeZone(TimeZone.getTimeZone("UTC"));
                            dateDrive = format.parse(dateModified);

                        }
                        catch (ParseException ex) {
                        }
                    }

                    // Drive newer than the stored time leads to a download and storing Drive's
                    // time. Stored time newer leads to an upload. Equal times open login with no
                    // transfer. For example, a stored 10:00:00.000 and a Drive time of
                    // 10:00:00.000 UTC compare equal, so the database is not transferred again.
                    if (dateDrive != null) {

                        if (dateDrive.after(dateLocal)) {
                            System.out.println("DOWNLOAD");

                            // Download a file's content.
                            downloadDrive(service, file.getId(), "DalraFen.db", ps);
                            Date_sync.storeDate(data_ora_drive);
                        } else if (dateDrive.before(dateLocal)) {
                            uploadDrive(service, file.getId(), "DalraFen.db", ps);
                        } else {

                            openLogin(ps);
                        }

                    } else {
                        // Reached when nothing was stored or a parse failed. The remote copy is
                        // taken as authoritative and its time becomes the new stored value.
                        downloadDrive(service, file.getId(), "DalraFen.db", ps);
                        Date_sync.storeDate(data_ora_drive);
                    }

                }

            }
        } catch (IOException ex) {
            // Any IOException from authorization, listing or a transfer lands here. The stored
            // Drive credential file is deleted so the next authorize asks the user again, and the
            // cloud chooser replaces the progress window.
            System.out.println(ex.getMessage());
            Logger.getLogger(App.class.getName()).log(Level.SEVERE, null, ex);
            Choose_cloud cc = new Choose_cloud();
            cc.setLocationRelativeTo(null);
            cc.setVisible(true);
            if (Variabili.DRIVE_CREDENTIAL.exists()) {
                Variabili.DRIVE_CREDENTIAL.delete();
            }
            ps.dispose();
        }
    }

    /**
     * Applies the saved theme before creating Login so the new window picks it up, then disposes
     * the caller's window. sp must already be set by main.
     */
    private static void openLogin(JFrame jf) {
        FlatLightLaf.install();
                if (sp.getInt("theme", 0) == 0) {
                    // Apply Flatlaf light theme
                    try {
                        UIManager.setLookAndFeel(new FlatLightLaf());
                    } catch (UnsupportedLookAndFeelException ex) {
                        System.err.println("Failed to initialize LaF");
                    }
                } else {
                    // Apply FlatLaf dark theme
                    try {
                        UIManager.setLookAndFeel(new FlatDarkLaf());
                    } catch (UnsupportedLookAndFeelException ex) {
                        System.err.println("Failed to initialize LaF");
                    }
                }
                
        Login l = new Login();
        l.setLocationRelativeTo(null);
        l.setVisible(true);
        jf.dispose();
    }

    /**
     * The os string (windows, mac or linux) is passed straight to DownloadUpdate to pick what to
     * fetch.
     */
    private static void openUpgrade(String os) {
        DownloadUpdate dm = new DownloadUpdate(os);
        dm.setLocationRelativeTo(null);
        dm.setVisible(true);
    }

    /**
     * Any difference between the remote version code and the installed one counts as an update,
     * not only a newer code. Any exception, including a failed check, is logged and yields false,
     * so startup goes on to sync or login.
     */
    private static boolean checkUpdateAvailable() {
        boolean update=false;
         try {
        
        Check_aggiornamento.check();
        if (!Check_aggiornamento.versionCode.equals(Variabili.versione_code)) {
            update=true;
            System.out.println("App_versione"+Check_aggiornamento.versionCode);
            System.out.println("ver_installed"+Variabili.ver_installed);

        } 

    } catch (Exception ex) {
        Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
    }
         return update;
    }

}
