/*
 * Tests the file bridge the way the page uses it: Robolectric starts MainActivity, takes the
 * WebView from its content view and fetches the object registered as "DateiBruecke", then calls
 * its methods directly. The tests check what those calls leave behind: the chooser intent started
 * by the activity, files under the cache folder "geteilt", removal of old exports, and the toast
 * shown when saving fails.
 */
package app.brisavik.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Map;

/** Startet MainActivity und ruft die Brücke so auf, wie es die Seite tut. */
@RunWith(RobolectricTestRunner.class)
public class DateiBrueckeTest {

    private MainActivity activity;
    private WebView webView;
    private DateiBruecke bruecke;
    private File ordner;

    @Before
    public void starten() throws Exception {
        // FileProvider merkt sich seine Wurzeln statisch; Robolectric gibt jedem Test einen neuen Cache-Ordner.
        Field wurzeln = FileProvider.class.getDeclaredField("sCache");
        wurzeln.setAccessible(true);
        ((Map<?, ?>) wurzeln.get(null)).clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setContentView put the WebView into the android.R.id.content frame, so it is that
        // frame's first child.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        bruecke = (DateiBruecke) shadowOf(webView).getJavascriptInterface("DateiBruecke");
        // Per the URI asserted below, FileProvider's "geteilt" path maps to this folder.
        ordner = new File(activity.getCacheDir(), "geteilt");
    }

    private Intent gesendet() {
        // Each call consumes the next started activity, a chooser whose EXTRA_INTENT holds the
        // actual send intent.
        Intent auswahl = shadowOf(activity).getNextStartedActivity();
        return auswahl.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    @Test
    public void startZeigtSeiteMitBruecke() throws Exception {
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        // open throws if the asset is missing; closing it avoids leaking the stream.
        activity.getAssets().open("index.html").close();
        assertTrue(bruecke.vorhanden());
    }

    @Test
    public void teilenSendetDateiUeberFileProvider() throws Exception {
        assertEquals("ok", bruecke.teilen("bericht.txt", "text/plain", "SGFsbG8K"));
        Intent senden = gesendet();
        assertEquals(Intent.ACTION_SEND, senden.getAction());
        assertEquals("text/plain", senden.getType());
        assertTrue((senden.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = senden.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content://app.brisavik.android.fileprovider/geteilt/bericht.txt", uri.toString());
        // Reading through the ContentResolver proves the content URI resolves to the written file,
        // whose bytes must decode from the Base64 payload.
        try (InputStream ein = activity.getContentResolver().openInputStream(uri)) {
            assertEquals("Hallo\n", new String(ein.readAllBytes(), "UTF-8"));
        }
    }

    @Test
    public void namenUndTypBekommenVorgaben() {
        // Directory parts of the name are dropped, so the file lands directly in the share folder.
        assertEquals("ok", bruecke.teilen("../../geheim.txt", "text/plain", "QQ=="));
        assertTrue(new File(ordner, "geheim.txt").isFile());
        // Drains the first chooser so the next gesendet() reads the second share.
        gesendet();
        assertEquals("ok", bruecke.teilen("", "", "QQ=="));
        Intent senden = gesendet();
        assertEquals("application/octet-stream", senden.getType());
        assertTrue(new File(ordner, "brisavik-datei").isFile());
    }

    @Test
    public void teilenEntferntNurExporteAelterAlsEinTag() throws Exception {
        File alt = new File(ordner, "alt.txt");
        File jung = new File(ordner, "jung.txt");
        long stunde = 60L * 60 * 1000;
        assertTrue(ordner.mkdirs() && alt.createNewFile() && jung.createNewFile());
        // 25 and 23 hours straddle the one-day cutoff, so only alt.txt must be deleted.
        alt.setLastModified(System.currentTimeMillis() - 25 * stunde);
        jung.setLastModified(System.currentTimeMillis() - 23 * stunde);
        assertEquals("ok", bruecke.teilen("neu.txt", "text/plain", "QQ=="));
        assertFalse(alt.exists());
        assertTrue(jung.exists());
    }

    @Test
    public void ungueltigesBase64MeldetFehler() {
        // A single Base64 character is not a valid length, so decoding fails and the result starts
        // with "fehler: " plus the exception's class name.
        assertTrue(bruecke.teilen("x.txt", "text/plain", "A").startsWith("fehler: IllegalArgumentException"));
        assertEquals("Speichern fehlgeschlagen", ShadowToast.getTextOfLatestToast());
    }
}
