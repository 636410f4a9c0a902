/*
 * Shows the bundled FAQ page in a web view, with a progress bar that disappears once loading ends.
 */
package com.norvidor.switchproduct.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.norvidor.switchproduct.R;

/**
 * The FAQ page, shipped in the assets.
 */
public class WebActivity extends Activity {

	private static final String FAQ_URL = "file:///android_asset/faq.html";

	private ProgressBar mProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.servers_faq);
		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
		WebView webView = (WebView) findViewById(R.id.wv);
		// Having its own client also keeps link loads inside this view instead of handing them to
		// another app.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Called at the end of every page load, so the bar stays hidden after the first
				// one.
				mProgressBar.setVisibility(View.GONE);
			}
		});
		webView.loadUrl(FAQ_URL);
	}
}
