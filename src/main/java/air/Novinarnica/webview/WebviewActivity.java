/*
 * Shows a server page inside an embedded browser and lets the page report results back through
 * three script bridges. getData stores a title and a relative path, and onCreate reads both.
 * onCreate builds the full address from the configured scheme and host, adds every API.buildHeader
 * entry as an encoded query parameter, and loads it. When the page calls success on a bridge, the
 * work moves to the UI thread. It either broadcasts a refresh and closes, or shows the message and
 * resets the application.
 */
package air.Novinarnica.webview;

import air.Novinarnica.API;
import air.Novinarnica.AppActivity;
import air.Novinarnica.R;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalmeria.studio.Config;
import com.dalmeria.studio.LogCat;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("SetJavaScriptEnabled")
public class WebviewActivity extends AppActivity {

	/**
	 * Resource id for the header title; zero leaves the default header in place.
	 */
	private Integer mTitle;

	/**
	 * Path relative to the configured host, possibly already carrying its own query string.
	 */
	private String mURL;

	/**
	 * onCreate reads both fields, so they need to be set before it runs.
	 */
	public void getData(Integer title, String url) {

		mTitle = title;
		mURL = url;

	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle bIsSaved) {

		super.onCreate(bIsSaved);

		setContentView(R.layout.webview__);

		disableLeftMenu();

		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);

		if(mTitle != 0)
			setHeaderTitle(mTitle.intValue());

		// A null or empty path closes the activity before the browser is set up.
		if(mURL == null || mURL.equals("")) {

			finish();

			LogCat.debug("Missing URL");

			return;

		}

		// If there is additional parameters
		if(mURL.contains("?"))
			mURL += "&";
		else
			mURL += "?";

		WebView browser = (WebView) findViewById(R.id.webview);

		String finalURL = (Config.getBool(R.string.__https, this) ? "https://" : "http://") + Config.getString(R.string.__host, this) + "/" + mURL;

		LogCat.info("Loading iframe: " + finalURL);

		// Each header entry becomes key=value&, with null values sent as empty strings, so the
		// address always ends in & or, for an empty map, in ?.
		HashMap<String, String> header = (HashMap<String, String>) API.buildHeader(this, false);

		for(Map.Entry<String, String> entry : header.entrySet()) {

			String value = "";

			if(entry.getValue() != null)
				value = entry.getValue();

			finalURL += URLEncoder.encode(entry.getKey()) + "=" + URLEncoder.encode(value) + "&";

		}

		LogCat.info(finalURL);

		browser.loadUrl(finalURL);

		browser.getSettings().setJavaScriptEnabled(true);

		browser.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {

				// The loading indicator is hidden only when progress reaches 100, so partial loads
				// keep it visible.
				if(progress == 100)
					findViewById(R.id.loading).setVisibility(View.GONE);

			}
		});

		browser.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Every link is loaded into this same view, so navigation stays inside the
				// activity.
				view.loadUrl(url);
				return false;

			}
		});

		// These names are the global objects page scripts call, for example
		// PurchaseInterface.success(message).
		browser.addJavascriptInterface(new JSVaucherInterface(), "VaucherInterface");

		browser.addJavascriptInterface(new JSCreditInterface(), "CreditInterface");

		browser.addJavascriptInterface(new JSPurchaseInterface(), "PurchaseInterface");

	}

	public class JSPurchaseInterface {
		@JavascriptInterface
		public void success(final String message) {
			// Bridge methods are called off the UI thread, so the toast, broadcast and finish are
			// posted to it.
			WebviewActivity.this.runOnUiThread(new Runnable() {
				public void run() {

					// An empty or null message only skips the toast; the broadcast, finish and
					// database refresh still happen.
					if(message != null && !message.equals(""))
						showToast(message);

					sendBroadcast(new Intent("BROADCAST_CODE_FOR_REFRESHING"));

					finish();
					refreshDatabase(false);

				}
			});
		}
	}

	/**
	 * Shows the message and then resets the whole application instead of just closing.
	 */
	public class JSCreditInterface {
		@JavascriptInterface
		public void success(final String message) {
			WebviewActivity.this.runOnUiThread(new Runnable() {
				public void run() {

					showToast(message);
					resetApplication(true);

				}
			});
		}
	}

	/**
	 * Behaves like JSCreditInterface: it shows the message, then resets the application.
	 */
	public class JSVaucherInterface {
		@JavascriptInterface
		public void success(final String message) {
			WebviewActivity.this.runOnUiThread(new Runnable() {
				public void run() {

					showToast(message);
					resetApplication(true);

				}
			});
		}
	}

}
