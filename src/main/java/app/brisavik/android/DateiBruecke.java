package app.brisavik.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Brücke für das WebView, über die Dateien mit Android-Apps geteilt werden.
 *
 * Die Datei wird in einem FileProvider veröffentlicht und als Content-URI nativ
 * an den Share-Sheet übergeben.
 */
public class DateiBruecke {

    private final Activity activity;

    DateiBruecke(Activity activity) {
        this.activity = activity;
    }

    /**
     * Teilt/öffnet base64-dekodierten Inhalt mit einer zum MIME-Typ passenden Android-App.
     *
     * @param dateiname Zieldateiname für Chooser und Empfänger-App.
     * @param mimeType  MIME-Typ der ausgewählten Datei.
     * @param daten     Dateiinhalt als Base64 ohne data-URL-Präfix.
     * @return "ok" oder "fehler: " mit dem Grund.
     */
    @JavascriptInterface
    public String teilen(String dateiname, String mimeType, String daten) {
        try {
            // A null or empty name falls back to a fixed default, so the file and the chooser
            // title are never empty.
            String sicherName = dateiname == null || dateiname.isEmpty() ? "brisavik-datei" : dateiname;
            // Path-Traversal verhindern (Datei könnte sonst außerhalb des Freigabe-Ordners landen).
            sicherName = new File(sicherName).getName().replace("..", "_");
            // Invalid Base64 throws IllegalArgumentException, which is returned as "fehler:
            // IllegalArgumentException: …".
            byte[] inhalt = Base64.decode(daten, Base64.DEFAULT);
            File ausgabeOrdner = new File(activity.getCacheDir(), "geteilt");

            // Nothing is written if the folder is missing and cannot be created.
            if (!ausgabeOrdner.exists() && !ausgabeOrdner.mkdirs()) {
                return "fehler: Ordner nicht anlegbar";
            }

            // Exports, die älter als ein Tag sind, aus dem App-Cache entfernen.
            File[] alt = ausgabeOrdner.listFiles();
            if (alt != null) {
                // A cutoff of 24 h is 86,400,000 ms. Older files are removed before the new file
                // is written, so the current export is never affected.
                long grenze = System.currentTimeMillis() - 24L * 60 * 60 * 1000;
                for (File f : alt) {
                    if (f.lastModified() < grenze) f.delete();
                }
            }

            File zieldatei = new File(ausgabeOrdner, sicherName);
            // FileOutputStream truncates an existing file, so sharing the same name again
            // overwrites the earlier export.
            try (OutputStream os = new FileOutputStream(zieldatei)) {
                os.write(inhalt);
            }

            // This authority must match the one declared for the FileProvider. getUriForFile
            // throws if the file is outside its configured paths, and that lands in the catch.
            String authority = activity.getPackageName() + ".fileprovider";
            Uri uri = FileProvider.getUriForFile(activity, authority, zieldatei);

            Intent senden = new Intent(Intent.ACTION_SEND);
            senden.setType(mimeType == null || mimeType.isEmpty() ? "application/octet-stream" : mimeType);
            senden.putExtra(Intent.EXTRA_STREAM, uri);
            senden.putExtra(Intent.EXTRA_TITLE, sicherName);
            // Empfänger-App darf die FileProvider-URI lesen.
            senden.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Intent auswahl = Intent.createChooser(senden, sicherName);
            auswahl.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(auswahl);
            return "ok";
        } catch (Exception e) {
            // Detaillierten Grund zusätzlich zum Toast an den Aufrufer melden.
            String grund = e.getClass().getSimpleName()
                    + (e.getMessage() == null ? "" : ": " + e.getMessage());
            // JavascriptInterface methods run on a WebView background thread, so the Toast has to
            // be posted to the UI thread.
            activity.runOnUiThread(() ->
                Toast.makeText(activity, "Speichern fehlgeschlagen", Toast.LENGTH_LONG).show()
            );
            return "fehler: " + grund;
        }
    }

    /** Erkennt, ob diese Brücke in dieser APK verfügbar ist. */
    @JavascriptInterface
    public boolean vorhanden() {
        // JavaScript can call this to check that the bridge is present before calling teilen.
        return true;
    }
}
