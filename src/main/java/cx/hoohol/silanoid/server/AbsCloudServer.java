/*
 * Base for media servers backed by an OAuth 2.0 cloud service instead of UPnP, so the UPnP
 * lifecycle methods do nothing. Subclasses set endpoints, client credentials and mPrefPrefix, then
 * call initialize, which derives the preference keys for access token, authorization code and
 * refresh token and loads the stored access token. requestToken exchanges a stored code or refresh
 * token at the token endpoint, and requestJsonPost and requestJsonGet call the service, clearing
 * the access token and fetching another when a reply rejects it. Sign-in and sign-out come from
 * subclasses and the device context menu.
 */
package cx.hoohol.silanoid.server;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.ContextMenu;

import cx.hoohol.silanoid.AndrDeviceIfc;
import cx.hoohol.silanoid.MediaObject;
import cx.hoohol.silanoid.MediaQueue;
import cx.hoohol.silanoid.R;
import cx.hoohol.silanoid.SilService;
import cx.hoohol.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

// When server interacts with cloud service in authorized way
public abstract class AbsCloudServer implements ServerIfc, AndrDeviceIfc {
    private static final String TAG = "AbsCloudServer";
    
    protected SilService mService;
    protected SharedPreferences mPrefs;
    /**
     * Keeps this server's preference keys apart from other servers'; must be set before
     * initialize.
     */
    protected String mPrefPrefix;

    protected String mFriendlyName;
    protected String mUDN;
    protected String mHomeRoot;
    /**
     * Token endpoint that requestToken posts the form-encoded grant to.
     */
    protected String mTokenRoot;
    protected String mClientId;
    protected String mClientSecret;
    protected String mRedirectUri;
    protected String mTosUrl;
    /**
     * In-memory copy of the stored access token; an empty string means none, which makes
     * requestToken fetch a new one.
     */
    protected String mAccessToken;

    protected String mAccessPref;
    protected String mCodePref;
    protected String mRefreshPref;
    protected long mLinkLifeTime;

    AbsCloudServer(SilService service) {
        mService = service;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mService);
    }

    // Call from object constructor when all members ready
    void initialize() {
        // Keys are built by plain concatenation, e.g. prefix "x_" gives "x_access", "x_code" and
        // "x_refresh"; a prefix left null would yield "nullaccess".
        mAccessPref = mPrefPrefix + "access";
        mCodePref = mPrefPrefix + "code";
        mRefreshPref = mPrefPrefix + "refresh";

        // Loads a token saved earlier, so requests can start without a new token exchange.
        mAccessToken = mPrefs.getString(mAccessPref, "");
    }

    public void eventReceived(String uuid, String events) {
        // Local device not used to receive media events
        // and therefore does not subscribe
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }

    public String getUDN() {
        return mUDN;
    }

    public boolean getVisible() {
        return true;
    }

    public void createContextMenu(int position, ContextMenu cm) {
        MediaObject mo = mService.getBrowserItem(position);

        // Only the device row itself gets sign-in, sign-out and terms entries, not items browsed
        // inside it.
        if (mo.isDevice()) {
            // The ids 8, 2 and 12 must match the cases in contextItemSelected.
            cm.add(0, 8, 0, R.string.signin);
            cm.add(0, 2, 0, R.string.signout);
            cm.add(0, 12, 0, R.string.tos);
        }
    }

    public boolean contextItemSelected(int id, int pos) {
        boolean handled = true;

        switch (id) {
        case 2: // sign out
            signOut();
            break;
        case 8: // sign in
            signIn();
            break;
        case 12: // terms of service
            mService.getActivity().view(mTosUrl);
            break;

        default:
            handled = false;
            break;
        }
        return handled;
    }

    public int deviceType() {
        return SERVER;
    }

    public void release() {
        // UPnP not used
    }

    public void unsubscribe() {
        // UPnP not used
    }

    public void subscribe() {
        // UPnP not used
    }

    public void syncUdnPrefs() {
        // UPnP not used
    }

    // Obvious implementations
    public boolean hasAction(String action) { return false; }
    public long getProperties() { return 0L; }
    public long updateId() { return -1; }
    public void search(MediaObject container) { }
    public boolean isSearchable(MediaObject container) { return false; }
    public MediaQueue requestPlaylist() { return null; }
    public boolean setRating(MediaObject mo, String rating) { return false; }
    public boolean getCapability(int act) { return false; }

    // Authorization
    abstract void signIn();
    abstract void signOut();

    /**
     * Drops every stored token and code first, so requestToken cannot reuse credentials from the
     * previous sign-in, then opens the Auth20Login activity on url, passing the redirect URI and
     * mCodePref, the key requestToken later reads the authorization code from.
     */
    void signIn(String url) {
        clearTokens();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setClassName(mService, "cx.hoohol.silanoid.server.Auth20Login");
        intent.putExtra("cx.hoohol.silanoid.EXTRA_REDIRECT_URI", mRedirectUri);
        intent.putExtra("cx.hoohol.silanoid.EXTRA_EXTRA_CODE_PREF", mCodePref);
        mService.getActivity().startActivity(intent);
    }

    void requestToken() {
        Log.v(TAG, "requestToken");

        mAccessToken = "";
        // Rereads the stored value rather than trusting the field, so a token saved to preferences
        // since the last read is picked up.
        if (mPrefs.contains(mAccessPref)) {
            mAccessToken = mPrefs.getString(mAccessPref, "");
        }

        // Keep using access token till it proves to fail
        if (!mAccessToken.equals("")) {
            return;
        }

        String refreshToken = mPrefs.getString(mRefreshPref, "");
        String code = mPrefs.getString(mCodePref, "");

        // Without a code no grant is possible, so the subclass's signIn starts a new authorization
        // and this call ends without a token.
        if (code.equals("")) {
            // Request fresh code
            signIn();
        } else {
            String grantType = "authorization_code";
            String contentType = "application/x-www-form-urlencoded";

            String urlParameters = "client_id="+mClientId
                                    +"&redirect_uri="+mRedirectUri
                                    +"&client_secret="+mClientSecret;
            // A stored refresh token takes precedence over the code; e.g. refresh token r1 gives a
            // body ending "&refresh_token=r1&grant_type=refresh_token", while with none it ends
            // "&code=<code>&grant_type=authorization_code".
            if (refreshToken.equals("")) {
                urlParameters += "&code="+code
                                  + "&grant_type="+grantType;
            } else {
                urlParameters += "&refresh_token="+refreshToken
                                  + "&grant_type="+"refresh_token";
            }
            // Content-Length is set from this byte count, not from the string length.
            byte[] postData = urlParameters.getBytes();
            URL url;

            try {
                url = new URL(mTokenRoot);
                HttpURLConnection conn =
                        (HttpURLConnection) url.openConnection();

                try {
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", contentType);
                    conn.setRequestProperty("Content-Length",
                                            Integer.toString(postData.length));
                    DataOutputStream out = new
                            DataOutputStream(conn.getOutputStream());
                    out.write(postData);
                    int responseCode = conn.getResponseCode();
                    Log.v(TAG, "token response code: " + responseCode);

                    BufferedInputStream in =
                            new BufferedInputStream(conn.getInputStream());
                    Object json = readJson(in);
                    // The reply is handed to saveTokens without checking responseCode.
                    saveTokens(json);

                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    conn.disconnect();
                }

            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    // Forget only the access token; the refresh token and code stay
    void clearAccessToken() {
        mAccessToken = "";
        SharedPreferences.Editor sp = mPrefs.edit();
        sp.putString(mAccessPref, "");
        sp.commit();
    }

    // Request completely new codes, and both new tokens after
    void clearTokens() {
        mAccessToken = "";
        SharedPreferences.Editor sp = mPrefs.edit();
        sp.putString(mAccessPref, "");
        sp.putString(mCodePref, "");
        sp.putString(mRefreshPref, "");
        sp.commit();
    }

    /**
     * A reply without refresh_token, as renewals often are, keeps the stored refresh token. If json
     * is not a JSONObject, including null, nothing is stored.
     */
    void saveTokens(Object json) {
        try {
            JSONObject jobj = (JSONObject) json;
            // optString returns an empty string when access_token is absent, so such a reply
            // leaves no usable access token and the next requestToken exchanges again.
            String accessToken = jobj.optString("access_token");
            String refreshToken = jobj.optString("refresh_token", mPrefs.getString(mRefreshPref, ""));

            SharedPreferences.Editor sp = mPrefs.edit();
            sp.putString(mAccessPref, accessToken);
            sp.putString(mRefreshPref, refreshToken);
            sp.commit();

            // The field is updated only after the commit, so memory and preferences agree.
            mAccessToken = accessToken;
            Log.v(TAG, "new token saved");

        } catch (Exception e) {
            Log.e(TAG, "getting tokens failed");
        }
    }

    // JSON read

    byte[] readBytes(BufferedInputStream bis) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];

        // Reads in 1 KB chunks until read returns -1, so the whole body is buffered in memory; the
        // stream is closed here, not by the caller.
        for (;;) {
            int len = bis.read(buf);
            if (len == -1) break;
            baos.write(buf, 0, len);
        }

        bis.close();
        return baos.toByteArray();
    }

    Object readJson(BufferedInputStream in) throws IOException {
        byte[] data = readBytes(in);
        Object json = null;
        try {
            // nextValue returns the first JSON value in the text, e.g. a JSONObject for a body
            // starting with {; a parse failure leaves json null.
            json = new JSONTokener(new String(data, "UTF-8")).nextValue();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Posts contentOrParameters as a JSON body with the access token in a Bearer header, making up
     * to three attempts while the service answers 401. Returns the parsed body of a 200 reply and
     * null otherwise.
     */
    Object requestJsonPost(String uriRoot, String contentOrParameters) {
        Log.v(TAG, "requestJsonPost: " + uriRoot + "?" + contentOrParameters);
        Object json = null;
        byte[] postData = contentOrParameters.getBytes();
        String contentType = "application/json";
        // Starts at 200 so an exception before any response ends the loop after the first attempt;
        // on later attempts it keeps the previous 401 and the loop continues.
        int responseCode = 200;
        int trials = 0;

        do {
            // Access tokens may be revoked at any time, so the
            // request is retried after fetching a new token.

            Log.v(TAG, "trial " + (trials+1));
            // Built inside the loop so a retry uses the token that requestToken just fetched.
            String auth = "Bearer " + mAccessToken;
            URL url;

            try {
                url = new URL(uriRoot);
                HttpURLConnection conn =
                            (HttpURLConnection) url.openConnection();

                try {
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", contentType);
                    conn.setRequestProperty("Authorization", auth);
                    conn.setRequestProperty("Content-Length",
                                            Integer.toString(postData.length));
                    DataOutputStream out = new
                            DataOutputStream(conn.getOutputStream());
                    out.write(postData);
                    responseCode = conn.getResponseCode();
                    Log.v(TAG, "response code: " + responseCode);

                    // clearAccessToken empties the field so requestToken does not return early and
                    // instead exchanges the refresh token or code; if it has neither, signIn runs
                    // and the retry still carries an empty token.
                    if (responseCode == 401) {
                        clearAccessToken();
                        requestToken();
                    } else if (responseCode == 200) {
                        BufferedInputStream in =
                                new BufferedInputStream(conn.getInputStream());
                        json = readJson(in);
                        Log.v(TAG, "json: " + json);
                    } else if (responseCode > 400) {
                        // JSON describes errors
                        BufferedInputStream in =
                                new BufferedInputStream(conn.getInputStream());
                        json = readJson(in);
                        Log.v(TAG, "json error: " + json);
                        // but return null to outside
                        json = null;
                    }

                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                    e.printStackTrace();
                } finally {
                    conn.disconnect();
                }

            } catch (IOException e1) {
                e1.printStackTrace();
            }

            // Example: a 401, then a 200 after the token refresh, returns the second reply's JSON
            // after two attempts; three 401s give null.
            trials++;
        } while (responseCode == 401 && trials < 3);

        return json;
    }

    /**
     * Same retry scheme as requestJsonPost for a plain GET, but the token travels in the query
     * string and 404 also counts as a rejected token.
     */
    Object requestJsonGet(String uriRoot) {
        Log.v(TAG, "requestJsonGet: " + uriRoot);
        Object json = null;
        int responseCode = 200;
        int trials = 0;

        do {
            Log.v(TAG, "trial " + (trials+1));
            // Token is passed as access_token= query parameter
            String auth = "access_token=" + mAccessToken;
            URL url;

            try {
                // auth is appended directly, so uriRoot must already end with "?" or "&"; e.g.
                // "…/files?" becomes "…/files?access_token=t".
                url = new URL(uriRoot + auth);
                HttpURLConnection conn =
                            (HttpURLConnection) url.openConnection();

                try {
                    responseCode = conn.getResponseCode();
                    Log.v(TAG, "response code: " + responseCode);

                    // 404 is also treated as an expired token
                    if (responseCode == 401 || responseCode == 404) {
                        clearAccessToken();
                        requestToken();

                    } else if (responseCode == 200) {
                        BufferedInputStream in =
                                new BufferedInputStream(conn.getInputStream());
                        json = readJson(in);
                        Log.v(TAG, "json: " + json);
                    }

                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                    e.printStackTrace();
                } finally {
                    conn.disconnect();
                }

            } catch (IOException e1) {
                e1.printStackTrace();
            }

            trials++;
        } while ((responseCode == 401 || responseCode == 404)
                    && trials < 3);

        return json;
    }

}
