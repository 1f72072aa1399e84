package dalrafen;

/**
 * Nodo delle preferenze dell'applicazione e dati dell'utente del cloud.
 */
public class Main {

    /** Email di chi ha modificato per ultimo il database nel cloud. */
    public static String userDropboxEmail;
}
