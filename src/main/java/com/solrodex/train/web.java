package com.solrodex.train;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the web page given in the extra "url".
 */
public class web extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView page = new WebView(this);
        // With a client set, pages the user navigates to load in this view instead of leaving the
        // app.
        page.setWebViewClient(new WebViewClient());
        setContentView(page);
        page.loadUrl(getIntent().getStringExtra("url"));
    }
}
