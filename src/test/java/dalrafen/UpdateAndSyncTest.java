/*
 * End-to-end tests of the start sequence against a local HTTP server on port 8089, run as a
 * separate Java process. The server provides the update site, the sign-in endpoints and the Drive
 * calls from files under target/stub-data. The tests run in their declared order and share state
 * from one to the next: the server's in-memory tokens, the stored credential, the preferences, and
 * the local and remote database files. Standard output is captured so the consent URL the program
 * prints can be opened as a browser would.
 */
package dalrafen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import clouds.Date_sync;

import com.google.api.services.drive.Drive;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;

import login.Login;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import utils.Variabili;
import utils.download.DownloadUpdate;

/** The update and the Drive sync, run against the stand-in of stubs/StubServer.java. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UpdateAndSyncTest {

    static final Path DATA = Path.of("target/stub-data");
    static final Path DRIVE_DB = DATA.resolve("drive/DalraFen.db");
    /**
     * Collects everything written to System.out. It is never cleared, so the consent-URL count in
     * test 4 also covers test 3.
     */
    static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    static Process stub;
    static Preferences sp;

    static void startStub() throws Exception {
        // Runs the server source file with the java launcher of the running JDK and passes it the
        // data folder. Its stderr is merged into stdout, so a startup failure shows up in the
        // first line read.
        stub = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/StubServer.java", DATA.toString()).redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
        // readLine blocks until the server prints its banner, which happens after the port is
        // bound. Requests made afterwards therefore find it listening.
        assertTrue(line.startsWith("Stub listening"), line);
    }

    @BeforeAll
    static void start() throws Exception {
        // Both the website and the Drive base address point at the local server started below.
        System.setProperty("website", "http://127.0.0.1:8089");
        System.setProperty("drive.url", "http://127.0.0.1:8089/");
        sp = Gui.reset();
        Files.createDirectories(DATA.resolve("site/download"));
        Files.createDirectories(DATA.resolve("drive"));
        // Each run begins with no remote database; test 3 writes a fresh one.
        Files.deleteIfExists(DRIVE_DB);
        startStub();
        PrintStream console = System.out;
        // Output goes to the buffer and is also echoed to the real console, so logs stay visible.
        System.setOut(new PrintStream(out, true) {
            @Override
            public void write(byte[] b, int off, int len) {
                super.write(b, off, len);
                console.write(b, off, len);
            }
        });
    }

    @AfterAll
    static void stop() {
        stub.destroy();
        Gui.disposeAll();
    }

    static void versionCode(String code) throws Exception {
        Files.writeString(DATA.resolve("site/download/version_code.txt"), code);
    }

    @Test
    @Order(1)
    void differingVersionCodeDownloadsTheInstaller() throws Exception {
        // The 300,000 bytes are seeded with 1, so every run writes the same content, and the file
        // is large enough to need many reads.
        byte[] installer = new byte[300_000];
        new Random(1).nextBytes(installer);
        Files.write(DATA.resolve("site/download/DalraFen_desktop.jar"), installer);
        // A version code that differs from the program's own is expected to lead to the installer
        // download.
        versionCode("116");

        App.main(null);

        Gui.await(DownloadUpdate.class);
        String done = ResourceBundle.getBundle("words").getString("download_completato");
        Gui.waitFor(() -> Gui.messages.contains(done));
        Path saved = Variabili.DATA_STORE_DIR.toPath().resolve("DalraFen_desktop.jar");
        // The saved copy must match the served file byte for byte.
        assertArrayEquals(installer, Files.readAllBytes(saved));
        Gui.disposeAll();

        // The updater started on its own downloads the same installer.
        Files.delete(saved);
        Gui.messages.clear();
        DownloadUpdate.main(null);
        Gui.await(DownloadUpdate.class);
        Gui.waitFor(() -> Gui.messages.contains(done));
        assertArrayEquals(installer, Files.readAllBytes(saved));
        Gui.disposeAll();
    }

    @Test
    @Order(2)
    void syncOffOpensLogin() throws Exception {
        // From here on the site reports 115, and the later tests expect no update to be offered.
        versionCode("115");
        sp.putBoolean("sync_start", false);

        App.main(null);

        Gui.await(Login.class);
        // Sync at start is restored, because every following test expects it.
        sp.putBoolean("sync_start", true);
        Gui.disposeAll();
    }

    @Test
    @Order(3)
    void firstRunChooserLeadsThroughConsentToOneLogin() throws Exception {
        Files.writeString(DRIVE_DB, "database v1");
        App.main(null);
        Choose_cloud chooser = Gui.await(Choose_cloud.class);
        // The click runs on the event thread, as Swing requires.
        Gui.onEdt(() -> Gui.find(chooser, JButton.class).doClick());

        Pattern consent = Pattern.compile("http://127\\.0\\.0\\.1:8089/auth\\?\\S+");
        // The consent URL is read from the captured output. Opening it makes the server redirect,
        // with a fresh code, to the redirect_uri carried in the URL.
        Gui.waitFor(() -> consent.matcher(out.toString()).find());
        Matcher url = consent.matcher(out.toString());
        url.find();
        new URL(url.group()).openStream().readAllBytes();

        Gui.await(Login.class);
        // An extra second catches any second Login window that opens late.
        Thread.sleep(1000);
        assertEquals(1, Gui.showing(Login.class).size());
        assertTrue(sp.getBoolean("cloud_enabled_new", false));
        assertTrue(Variabili.DRIVE_CREDENTIAL.exists());
        assertEquals("database v1", Files.readString(Variabili.ENCRYPTED_DB.toPath()));
        // The stored sync time must equal the remote file's modification time, formatted by
        // driveTime.
        assertEquals(driveTime(), Date_sync.getDate());
        Gui.disposeAll();
    }

    static String driveTime() throws Exception {
        Date driveTime = new Date(Files.getLastModifiedTime(DRIVE_DB).toMillis());
        // Millisecond precision, with the Z written as a literal character rather than taken from
        // a time zone.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH).format(driveTime);
    }

    @Test
    @Order(4)
    void driveNewerOrNoStoredTimeIsDownloadedAndItsTimeStored() throws Exception {
        Files.writeString(DRIVE_DB, "database v2");
        // Two cases, a stored time far older than the remote file and no stored time at all; both
        // must lead to a download.
        for (String stored : Arrays.asList("2000-01-01T00:00:00.000Z", null)) {
            sp.remove("date_sync");
            if (stored != null) {
                Date_sync.storeDate(stored);
            }
            // The local copy is reset each time, so a download shows up as v2.
            Files.writeString(Variabili.ENCRYPTED_DB.toPath(), "database v1");

            App.main(null);

            assertEquals("database v2", Files.readString(Variabili.ENCRYPTED_DB.toPath()));
            assertEquals(driveTime(), Date_sync.getDate());
            Gui.await(Login.class);
            Gui.disposeAll();
        }
        // The stored token was reused: the consent page was asked for once only.
        assertEquals(1, out.toString().split("/auth\\?", -1).length - 1);
    }

    @Test
    @Order(5)
    void storedTimeNewerUploadsTheLocalDatabase() throws Exception {
        // A stored time far in the future counts as newer than the remote file, so the local
        // database is expected to be uploaded instead.
        Date_sync.storeDate("2999-01-01T00:00:00.000Z");
        Files.writeString(Variabili.ENCRYPTED_DB.toPath(), "database v3");

        App.main(null);

        assertEquals("database v3", Files.readString(DRIVE_DB));
        Gui.await(Login.class);
        Gui.disposeAll();
    }

    @Test
    @Order(6)
    void noRemoteCopyShowsTheError() throws Exception {
        // Without the remote file, the start is expected to show the could-not-start message and
        // to open no login.
        Files.delete(DRIVE_DB);

        App.main(null);

        assertTrue(Gui.messages.contains(ResourceBundle.getBundle("words").getString("testo_impossibile_avviare")));
        assertTrue(Gui.showing(Login.class).isEmpty());
    }

    @Test
    @Order(7)
    void downloadCutOffKeepsTheLocalDatabase() throws Exception {
        Files.writeString(Variabili.ENCRYPTED_DB.toPath(), "database v3");
        // The service is built while the server runs. The server is then stopped, so the download
        // below fails with an IOException.
        Drive service = App.getDriveService();
        stub.destroy();
        stub.waitFor();

        assertThrows(IOException.class, () -> App.downloadDrive(service, "DalraFen.db", "DalraFen.db", null));
        // The failed download must leave the existing local file untouched.
        assertEquals("database v3", Files.readString(Variabili.ENCRYPTED_DB.toPath()));
    }

    @Test
    @Order(8)
    void refusedTokenDeletesTheCredentialAndOpensTheChooser() throws Exception {
        // A restarted stand-in no longer knows the stored tokens.
        stub.destroy();
        stub.waitFor();
        startStub();

        // The refused token is expected to delete the credential file and reopen the cloud
        // chooser.
        App.main(null);

        Gui.await(Choose_cloud.class);
        assertFalse(Variabili.DRIVE_CREDENTIAL.exists());
    }
}
