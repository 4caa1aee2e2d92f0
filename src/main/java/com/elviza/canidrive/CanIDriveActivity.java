/*
 * Shows the bundled index.html page full-screen in a WebView whose link taps go to
 * MyWebViewClient, then asks for fine location permission.
 */
package com.elviza.canidrive;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class CanIDriveActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set first, because findViewById below finds nothing before it.
		setContentView(R.layout.main);

		WebView webView = findViewById(R.id.fullscreen_content);
		webView.setWebViewClient(new MyWebViewClient());
		webView.loadUrl("file:///android_asset/index.html");

		// The taxi search needs a location provider, which Android 6+ offers only once granted.
		requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 0);
	}
}
