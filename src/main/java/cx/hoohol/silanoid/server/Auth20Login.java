/*
 * Shows an authorization page in a WebView and waits for the browser to reach a given redirect
 * URI. The page URL comes as the intent's data. The redirect prefix and the name of the preference
 * that receives the code come as extras. When the redirect is reached, its single code query
 * parameter is written to the default shared preferences and the activity closes.
 */
package cx.hoohol.silanoid.server;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cx.hoohol.silanoid.R;

import java.util.List;

public class Auth20Login extends Activity
{
    public static final String TAG = "OneDriveLogin";
    WebView webview;
    private String mRedirectUri;
    private String mCodePref;
    public static final String EXTRA_REDIRECT_URI = "cx.hoohol.silanoid.EXTRA_REDIRECT_URI";
    public static final String EXTRA_CODE_PREF = "cx.hoohol.silanoid.EXTRA_EXTRA_CODE_PREF";

    @Override
    public void onCreate(Bundle icicle)
    {
        Uri uri = null;

        super.onCreate(icicle);
        setContentView(R.layout.html_view);

        webview = (WebView) findViewById(R.id.webkit);
        webview.getSettings().setJavaScriptEnabled(true);

        webview.setWebViewClient(new MyWebViewClient());

        Intent intent = getIntent();
        if (intent != null)
            uri = intent.getData();

        mRedirectUri = intent.getStringExtra(EXTRA_REDIRECT_URI);
        mCodePref = intent.getStringExtra(EXTRA_CODE_PREF);

        // Without a data URI nothing is loaded and the view stays empty.
        if (uri != null)
            webview.loadUrl(uri.toString());
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // the authorization code arrives as query parameter of the redirect URI
            if (url.startsWith(mRedirectUri)) {
                Uri uri = Uri.parse(url);
                List<String> codes = uri.getQueryParameters("code");
                // The code is stored only when exactly one code parameter is present; otherwise
                // the activity still finishes without storing anything.
                if (codes != null && codes.size() == 1) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Auth20Login.this);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(mCodePref, codes.get(0));
                    editor.commit();
                }
                finish();
            } else {
                // Any other URL is loaded inside this same view rather than handed to another app.
                view.loadUrl(url);
            }
            return (false);
        }
    }
}
