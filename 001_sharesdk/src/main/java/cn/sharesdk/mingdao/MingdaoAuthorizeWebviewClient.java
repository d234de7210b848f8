/*
 * URLs that do not start with b_3 go to the base class. A matching URL stops loading, finishes a
 * and has its query read. An error, or no code, goes to c_2.onError. Otherwise a background thread
 * trades the code for a token through MingdaoApi and reports to c_2.
 */
package cn.sharesdk.mingdao;

import android.os.Bundle;
import android.webkit.WebView;

import cn.sharesdk.framework.authorize.b;
import cn.sharesdk.framework.authorize.g;
import cn.sharesdk.framework.utils.R;
import cn.sharesdk.framework.utils.d;

import java.util.HashMap;

/** The authorize page's client: swaps the code on the redirect URI for the access token. */
public class MingdaoAuthorizeWebviewClient extends b {

	public MingdaoAuthorizeWebviewClient(g page) {
		super(page);
	}

	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url == null || !url.startsWith(b_3)) {
			return super.shouldOverrideUrlLoading(view, url);
		}
		view.stopLoading();
		a.finish();
		final Bundle values = R.urlToBundle(url);
		if (values.containsKey("error") || !values.containsKey("code")) {
			c_2.onError(new Throwable(values.getString("error")));
			return true;
		}
		// the token request is a network call: off the UI thread
		new Thread() {
			public void run() {
				try {
					MingdaoApi api = (MingdaoApi) a.a();
					String ret = api.requestAccessToken(a.getContext(), values.getString("code"));
					HashMap<String, Object> res = new d().a(ret);
					// Without access_token in the parsed reply, the raw reply text becomes the
					// error message.
					if (res.get("access_token") == null) {
						c_2.onError(new Throwable(ret));
						return;
					}
					Bundle data = new Bundle();
					// Only these three keys are passed on, each as a string or null; for example,
					// expires_in 7200 becomes "7200".
					for (String key : new String[] {"access_token", "expires_in", "refresh_token"}) {
						Object value = res.get(key);
						data.putString(key, value == null ? null : String.valueOf(value));
					}
					c_2.onComplete(data);
				} catch (Throwable t) {
					c_2.onError(t);
				}
			}
		}.start();
		return true;
	}
}
