/*
 * Reads the whole text at the update URL into the static versionCode, trimmed of surrounding
 * whitespace. On a network error it throws, and versionCode keeps its earlier value.
 */
package utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Legge il codice dell'ultima versione pubblicata sul sito.
 */
public class Check_aggiornamento {

    public static String versionCode;

    public static void check() throws IOException {
        try (InputStream in = new URL(Variabili.URL_CHECK_UPDATE).openStream()) {
            versionCode = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }
}
