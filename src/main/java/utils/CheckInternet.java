/*
 * Reports whether the configured website answers at all. Any HTTP status counts as reachable, even
 * an error status, while a refused connection or a five-second timeout gives false.
 */
package utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Controlla se il sito dell'applicazione risponde.
 */
public class CheckInternet {

    public static boolean available() {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(Variabili.WEBSITE).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.getResponseCode();
            conn.disconnect();
            return true;
        } catch (IOException ex) {
            return false;
        }
    }
}
