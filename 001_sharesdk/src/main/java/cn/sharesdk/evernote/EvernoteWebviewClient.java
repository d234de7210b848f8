package cn.sharesdk.evernote;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import cn.sharesdk.framework.authorize.b;
import cn.sharesdk.framework.authorize.g;
import cn.sharesdk.framework.utils.R;

import java.util.HashMap;

/** Watches the authorize page for the OAuth callback and swaps its verifier for the access token. */
public class EvernoteWebviewClient extends b {
	public EvernoteWebviewClient(g page) {
		super(page);
	}

	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Any URL not starting with b_3 is left to the base client.
		if (url == null || !url.startsWith(b_3)) {
			return super.shouldOverrideUrlLoading(view, url);
		}
		// The callback is handled here, so its page is not loaded.
		view.stopLoading();
		a.finish();
		// no verifier: the user declined
		final String verifier = R.urlToBundle(url).getString("oauth_verifier");
		if (TextUtils.isEmpty(verifier)) {
			c_2.onCancel();
			return true;
		}
		// a network call: off the UI thread
		new Thread() {
			public void run() {
				try {
					HashMap<String, String> res = ((EvernotePlatform) a.a()).requestAccessToken(verifier);
					Bundle values = new Bundle();
					// Every value of the reply is copied as a string, under its own key.
					for (String key : res.keySet()) {
						values.putString(key, res.get(key));
					}
					c_2.onComplete(values);
				} catch (Throwable t) {
					c_2.onError(t);
				}
			}
		}.start();
		// True on both paths, so the WebView never loads the callback URL.
		return true;
	}
}
