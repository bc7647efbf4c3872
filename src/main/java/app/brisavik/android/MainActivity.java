package app.brisavik.android;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/** Startet die App: zeigt die Seite im WebView, mit der DateiBruecke registriert. */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Added before loadUrl so the page finds it on first load; the page and the tests use this
        // name.
        webView.addJavascriptInterface(new DateiBruecke(this), "DateiBruecke");
        webView.loadUrl("file:///android_asset/index.html");
        setContentView(webView);
    }
}
