/*
 * Loads the URL carried as the launching intent's data into a full-screen WebView, with a close
 * icon and no title, and finishes when that icon is pressed.
 */
package com.rallavan.androidtiendaalemana.view;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import com.rallavan.androidtiendaalemana.R;

public class WebViewActivity extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();

        if(actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.action_close);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

		setContentView(R.layout.webview);
		WebView webView = (WebView)findViewById(R.id.webView);
		webView.loadUrl(getIntent().getDataString());
	}

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return false;
    }
}
