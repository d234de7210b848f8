/*
 * Intercepts the first load of a URL that starts with b_3, whichever of shouldOverrideUrlLoading
 * or onPageStarted sees it first, then stops the WebView, calls a.finish() and reads the URL's
 * parameters into one report to c_2. An error of access_denied becomes onCancel, and any other
 * error becomes onError with its description. A success fetches the session key on a new thread so
 * that onComplete can carry user_id. Once redirected is set, every later URL goes to the
 * superclass.
 */
package cn.sharesdk.renren;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;

import cn.sharesdk.framework.authorize.b;
import cn.sharesdk.framework.authorize.g;
import cn.sharesdk.framework.utils.R;
import cn.sharesdk.framework.utils.d;

import java.util.HashMap;

/** Renren's authorize page: the redirect carries #access_token=...&expires_in=... */
public class RenrenAuthorizeWebviewClient extends b {
	/**
	 * Set on the first intercepted URL and never cleared, so one instance reports at most one
	 * outcome.
	 */
	private boolean redirected;

	public RenrenAuthorizeWebviewClient(g page) {
		super(page);
	}

	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		return interceptRedirect(view, url) || super.shouldOverrideUrlLoading(view, url);
	}

	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		if (!interceptRedirect(view, url)) {
			super.onPageStarted(view, url, favicon);
		}
	}

	private boolean interceptRedirect(WebView view, String url) {
		if (url == null || !url.startsWith(b_3) || redirected) {
			return false;
		}
		redirected = true;
		view.stopLoading();
		a.finish();
		final Bundle values = R.urlToBundle(url);
		String error = values.getString("error");
		if ("access_denied".equals(error)) {
			if (c_2 != null) {
				c_2.onCancel();
			}
		} else if (error != null) {
			if (c_2 != null) {
				c_2.onError(new Throwable(error + ": " + values.getString("error_description")));
			}
		} else {
			// the user id comes with the session key, a network call
			new Thread() {
				@SuppressWarnings("unchecked")
				public void run() {
					String token = values.getString("access_token");
					RenrenApi api = RenrenApi.getInstance(a.a().getPlatform());
					// When the reply has no user map, user_id is left out and onComplete still
					// fires.
					Object user = new d().a(api.getSessionKey(token)).get("user");
					// the keys of the SSO bundle, so the platform reads one set
					Bundle res = new Bundle();
					res.putString("access_token", token);
					res.putString("expires", values.getString("expires_in"));
					res.putString("scope", values.getString("scope"));
					if (user instanceof HashMap) {
						res.putString("user_id", String.valueOf(((HashMap<String, Object>) user).get("id")));
					}
					if (c_2 != null) {
						c_2.onComplete(res);
					}
				}
			}.start();
		}
		return true;
	}
}
