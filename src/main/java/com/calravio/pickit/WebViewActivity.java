/*
 * Fills the screen with a WebView and loads the address passed in the intent's "url" string extra.
 */
package com.calravio.pickit;

import android.os.Bundle;
import android.webkit.WebView;

import com.calravio.pickit.commonui.PickitActivity;

/** Shows the page of its "url" extra. */
public class WebViewActivity extends PickitActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView web = new WebView(this);
        setContentView(web);
        // The address is read once, at creation, and loaded straight away.
        web.loadUrl(getIntent().getStringExtra("url"));
    }
}
