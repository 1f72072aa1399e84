package clouds;

import java.util.prefs.Preferences;

/**
 * Data e ora dell'ultima sincronizzazione del database, salvate nelle preferenze.
 */
public class Date_sync {

    private static final Preferences sp = Preferences.userNodeForPackage(dalrafen.Main.class);

    public static String getDate() {
        return sp.get("date_sync", null);
    }

    public static void storeDate(String date) {
        sp.put("date_sync", date);
    }
}
