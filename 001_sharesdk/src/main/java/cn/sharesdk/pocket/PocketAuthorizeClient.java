/*
 * Web view client for the Pocket authorize page. A URL starting with b_3 is intercepted once:
 * loading stops, a.finish() is called, and a new thread requests the access token. The
 * form-encoded reply is split into a Bundle passed to c_2.onComplete, or c_2.onError when it is
 * empty or has no usable pair. The redirected flag limits the interception to one, and the
 * completed flag limits handleResult to one run.
 */
package cn.sharesdk.pocket;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import cn.sharesdk.framework.authorize.b;
import cn.sharesdk.framework.authorize.g;

public class PocketAuthorizeClient extends b {
	/**
	 * Set on the first handleResult call, so the token request is made at most once per client.
	 */
	private boolean completed;
	private boolean redirected = false;
	
	public PocketAuthorizeClient(g page) {
		super(page);
	}
	
	protected void handleResult(String url) {
		if (completed) return;
		completed = true;
		// The shared PocketApi still holds the request token from getAuthorizeUrl, which
		// requestAccessToken sends.
		PocketApi api = PocketApi.getInstance(a.a().getPlatform());
		String response = api.requestAccessToken();
		if (response != null && response.length() > 0) {
			// The token response is form encoded, for example "access_token=x&username=y"; pairs
			// without "=" are skipped, values are decoded, and a response with no usable pair is
			// reported as an error.
			String[] kvs = response.split("&");
			Bundle result = new Bundle();
			for (String kv : kvs) {
				if (kv == null) continue;
				String[] parts = kv.split("=", 2);
				if (parts.length < 2) continue;
				String key = parts[0];
				// '+' becomes a space before Uri.decode, so "a+b%21" gives "a b!".
				String value = Uri.decode(parts[1].replace('+', ' '));
				result.putString(key, value);
			}
			if (result.size() <= 0) {
				if (c_2 != null) {
					c_2.onError(new Throwable(response));
				}
				return;
			}
			if (c_2 != null) {
				c_2.onComplete(result);
			}
		} else {
			// A null or empty reply reports an error with no message.
			if (c_2 != null) {
				c_2.onError(new Throwable());
			}
		}
	}
	
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// A matching URL is consumed here and never reaches the superclass.
		return interceptRedirect(view, url) || super.shouldOverrideUrlLoading(view, url);
	}
	
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// Checked here as well as in shouldOverrideUrlLoading; the redirected flag lets only the
		// first one act.
		if (interceptRedirect(view, url)) return;
		super.onPageStarted(view, url, favicon);
	}
	
	private boolean interceptRedirect(WebView view, String url) {
		if (url == null || !url.startsWith(b_3) || redirected) {
			return false;
		}
		
		redirected = true;
		view.stopLoading();
		a.finish();
		// The token request runs on a separate thread; handleResult gets null because it does not
		// use its url argument.
		new Thread() {
			public void run() {
				// 在子线程中请求access token并回调结果
				handleResult(null);
			}
		}.start();
		return true;
	}

}
