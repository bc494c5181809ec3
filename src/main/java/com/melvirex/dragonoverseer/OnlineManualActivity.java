/*
 * Shows a full-screen web page whose URL arrives in the intent extra "mode". Links on the same
 * host open in place with the progress bar shown; a link to any other host is cancelled and the
 * starting URL is loaded again. If the main page fails before it has finished loading, it is
 * retried after 300 ms. Cookies are cleared each time the activity is created, long presses are
 * swallowed, and lifting a touch on the close button finishes the activity.
 */
package com.melvirex.dragonoverseer;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.melvirex.dragonoverseer.free.R;

public class OnlineManualActivity extends AppCompatActivity implements View.OnClickListener {

	public ProgressBar progressBar;
	/**
	 * Host of the starting URL; each link's host is compared to it.
	 */
	String hostName;
	private WebView webView;
	/**
	 * Set when a page finishes and cleared by loadPage, so only failures of a loading main page
	 * trigger a retry.
	 */
	volatile boolean pageLoaded = false;

	String url;

	class ManualWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url){
			progressBar.animate().alpha(0);
			pageLoaded = true;

		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			super.onReceivedError(view, request, error);
			// Errors after the page has finished loading, and errors of sub-resources, do not
			// cause a reload.
			if (pageLoaded || !request.isForMainFrame()) return;
			// The retry goes through the UI thread with a 300 ms delay. It keeps repeating for as
			// long as the main-frame load keeps failing.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {

							loadPage();
						}
					}, 300);
				}
			});
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// A link with no host, as some URI schemes have, takes the else branch.
			String url = request.getUrl().getHost();
			if (url != null && url.equals(hostName)) {
				progressBar.animate().alpha(1);
				// Returning false lets the WebView follow the link itself.
				return false;
			} else {
				loadPage();
				// Returning true cancels the navigation, and the starting page is loaded in its
				// place.
				return true;
			}
		}

	}

	private void loadPage() {
		pageLoaded = false;
		webView.loadUrl(url);
	}

	protected void hideSystemUi(){
		View decorView = getWindow().getDecorView();
		// Immersive sticky mode hides the status and navigation bars. A swipe shows them only for
		// a moment.
		int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		decorView.setSystemUiVisibility(uiOptions);
	}

	@Override
	public void onClick (View view) {

	}

	public OnlineManualActivity() {}


	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Expects the launching intent to carry extras with "mode" holding the page URL.
		url = getIntent().getExtras().getString("mode");

		setContentView(R.layout.activity_onlinemanual);

		progressBar = findViewById(R.id.onlinemanual_webviewprogress);



		hostName = Uri.parse(url).getHost();

		webView = findViewById(R.id.onlinemanual_webview);

		webView.setBackgroundColor(Color.parseColor("#FF000000"));
		webView.setVisibility(View.VISIBLE);


		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setLoadsImagesAutomatically(true);
		settings.setAllowFileAccess(false);
		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(false);
		settings.setDisplayZoomControls(false);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(false);

		settings.setAppCacheEnabled(true);
		settings.setDatabaseEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setAllowFileAccess(false);
		settings.setAllowContentAccess(false);
		settings.setDomStorageEnabled(true);
		settings.setAppCacheEnabled(true);
		settings.setAppCachePath(getApplicationContext().getFilesDir().getAbsolutePath() + "/cache");

		settings.setMediaPlaybackRequiresUserGesture(false);


		WebChromeClient wbc = new WebChromeClient();
		webView.setWebChromeClient(wbc);
		// The client is set before loadPage below, so the first load already gets the host check
		// and retry.
		ManualWebViewClient webViewClient = new ManualWebViewClient();

		webView.setWebViewClient(webViewClient);

		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		// Passing null clears the cookies without a callback; flush writes the cleared store out.
		cookieManager.removeAllCookies(null);
		cookieManager.flush();

		// Consuming every long press keeps the WebView's selection and context menu from
		// appearing.
		webView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				return true;
			}
		});

		webView.setLongClickable(false);

		WebView.setWebContentsDebuggingEnabled(true);

		loadPage();


		findViewById(R.id.onlinemanual_close).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					// ACTION_DOWN is consumed by returning true, which is what lets this listener
					// receive the later ACTION_UP.
					case (MotionEvent.ACTION_DOWN):
						break;
					case (MotionEvent.ACTION_UP):
						finish();
						break;
				}
				return true;
			}
		});

	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		webView.destroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		hideSystemUi();
	}
}
