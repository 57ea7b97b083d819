/*
 * Shows the photo gallery web page for MyGlobals.cookie in a JavaScript-enabled WebView when
 * Tools.isInternetOn reports a connection, and a no-network layout otherwise.
 */
package eu.talnorel.android.campdroid.natureetloisirs;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class GalleryActivity extends Activity
{
    @Override public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
       	String url;

        if (Tools.isInternetOn ())
        {
        	this.setContentView (R.layout.webcontent_gallery);
            final WebView myWebView = (WebView) this.findViewById (R.id.webViewGallery);
            myWebView.setWebChromeClient (new WebChromeClient ());
            myWebView.getSettings ().setJavaScriptEnabled (true);
            // replaceAll takes a regex, so the brackets are escaped to match the literal text
            // "[ID]"; every occurrence becomes the cookie's string form.
            url = MyGlobals.default_photoUrl.replaceAll ("\\[ID\\]", String.valueOf (MyGlobals.cookie));
            myWebView.loadUrl (url);
        }
        else
        {
	        this.setContentView (R.layout.webcontent_without_network);
        }
	}
}
