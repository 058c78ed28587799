/*
 * Loads the URL from the launching intent's EXTRA_URL extra into the layout's WebView, with the
 * action bar's home icon acting as Up.
 */
package com.lanvalio.ixound;

import android.app.ActionBar;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the web page named by the EXTRA_URL extra.
 */
public class WebActivity extends NVXBaseActivity {

    /**
     * Key under which the launching intent carries the URL as a String.
     */
    public static final String EXTRA_URL = "com.lanvalio.ixound.WebActivity.URL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.activity_webview);

        WebView webView = (WebView) findViewById(R.id.webViewMain);
        // The page is loaded in onCreate only, so a recreated activity loads it again from the
        // same intent.
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // Every menu item, including the up arrow, closes the activity.
        finish();
        return true;
    }
}
