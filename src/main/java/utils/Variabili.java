package utils;

import java.io.File;

public class Variabili {

    /**
     * informazioni riguardo l'applicazione installata
     */
    public static String ver_installed = "5.5";
    public static String versione_code = "115";
    public static String varPass;
    public static String WEBSITE = System.getProperty("website", "https://updates.example/passwordcloud");
    public static String URL_CHECK_UPDATE = WEBSITE + "/download/version_code.txt";

    /**
     * Indirizzo di base delle API di Google Drive
     */
    public static final String DRIVE_URL = System.getProperty("drive.url", "https://www.googleapis.com/");
    
    /**
     * File per il salvataggio delle informazioni di autenticazione dell'utente a
     * Google Drive
     */
    public static final File DRIVE_CREDENTIAL = new File(System.getProperty("user.home"), "Password Cloud/StoredCredential");

    /**
     * Directory di salvataggio dei dati dell'applicazione
     */
    public static final File DATA_STORE_DIR = new File(System.getProperty("user.home"), "Password Cloud");

    /**
     * Database criptato
     */
    public static final File ENCRYPTED_DB = new File(System.getProperty("user.home"), "Password Cloud/DalraFen.db");

    /**
     * Database decriptato
     */
    public static final File DECRYPTED_DB = new File(System.getProperty("user.home"), "Password Cloud/Temp.db");
    
    /**
     * Installation file
     */
    public static final File INSTALLATION_FILE = new File(System.getProperty("user.home"), "Password Cloud/DalraFen_desktop.exe");
}
