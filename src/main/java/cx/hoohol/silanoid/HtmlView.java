/*
 * Activity that shows a web view and loads the URI passed as the intent's data.
 */
package cx.hoohol.silanoid;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

public class HtmlView extends Activity {
	WebView browser;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.html_view);
        
        browser=(WebView)findViewById(R.id.webkit);
        
        Intent intent = getIntent();
        // With no intent or no data, the view stays empty.
        Uri data = (intent==null)? null : intent.getData();
        if (data!=null) {
        	browser.loadUrl(data.toString());
        }
    }
}
