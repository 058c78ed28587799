/*
 * Shows one of two bundled license text files in a WebView, picking the file from a string extra
 * on the launching intent; any options menu selection closes the screen.
 */
package com.lanvalio.ixound;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import com.lanvalio.ixound.lemon.NVXUtils;

/**
 * Shows a license text in a WebView.
 *
 */
public class WebViewActivity extends NVXBaseActivity {

    /**
     * Intent extra key whose value "app" selects the app license; any other value loads the base
     * license.
     */
    public static final String EXTRA_LICENSE = "com.lanvalio.ixound.WebViewActitity.License";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.menu_licenses);
        }

        setContentView(R.layout.activity_webview);

        // Get webview
        WebView mWebView = (WebView) findViewById(R.id.webViewMain);

        Intent intent = getIntent();
        String license = intent.getStringExtra(EXTRA_LICENSE);
        if (NVXUtils.safeEquals(license, "app")) {
            mWebView.loadUrl("file:///android_asset/license_app.txt");
        } else {
            mWebView.loadUrl("file:///android_asset/license_base.txt");
        }
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // The item is not checked, so every menu selection, including the action bar's up button,
        // finishes the activity.
        finish();
        return true;
    }

}
