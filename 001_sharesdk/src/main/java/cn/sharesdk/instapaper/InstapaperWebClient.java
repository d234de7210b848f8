/*
 * Runs the Instapaper login inside the auth WebView. A navigation carrying a fixed marker gives up
 * its u and p values, and those credentials are traded for a token on a background thread. The
 * result either loads an error page into the same view, or finishes the page and turns the reply
 * into a Bundle for the listener.
 */
package cn.sharesdk.instapaper;

import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;

import cn.sharesdk.framework.authorize.b;
import cn.sharesdk.framework.authorize.g;
import cn.sharesdk.framework.utils.R;

import java.util.HashMap;

/**
 * Instapaper 授权页面的 WebViewClient
 */
public class InstapaperWebClient extends b {
	
	public InstapaperWebClient(g authorizePage) {
		super(authorizePage);
	}
	
	/**
	 * 拦截携带用户名和密码的地址，并用其登录
	 */
	public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
    	// The marker may appear anywhere in the URL. Loading is stopped before the login starts,
    	// and returning true marks the URL as handled.
    	if (url.contains("ID_SIGN=OWELJSFPWECSFEW")) {
    		view.stopLoading();
    		
    		// 取出用户名和密码
    		Bundle b = R.urlToBundle(url);
    		loginWithCredentials(view, b.getString("u"), b.getString("p"));
    		return true;
    	}
		return super.shouldOverrideUrlLoading(view, url);
	}
	
	/**
	 * 解析请求结果
	 * @param urlStr 一个urlStr
	 */
    public void parseResult(String urlStr) {
		// Splits on & and then on =, keeping only parts with at least two pieces and using the
		// first two. For example "oauth_token=t&oauth_token_secret=s" gives two entries, "x" is
		// dropped, and "a=b=c" stores a as b. An empty bundle is reported through onError with a
		// Throwable that has no message.
		String[] strArr = urlStr.split("&");
    	Bundle bundle = new Bundle();
		for (String kv : strArr) {
			if (kv != null) {
				String[] kvStr = kv.split("=");
				if (kvStr.length >= 2) {
					bundle.putString(kvStr[0], kvStr[1]);
				}
			}
		}
		if (bundle.size() <= 0) {
			if (c_2 != null) {
				c_2.onError(new Throwable());
			}
			return;
		}
		if (c_2 != null) {
			c_2.onComplete(bundle);
		}
	}
	
	/**
	 * 使用用户名和密码向服务器验证，并获得accessToken
	 */	
	public void loginWithCredentials(final WebView webView, final String username, final String password) {
		new AsyncTask<String, Void, HashMap<String, String>>() {
        	
			// Runs off the UI thread from doInBackground; it ignores the varargs and uses the
			// captured username and password.
			protected HashMap<String, String> requestToken(String... args) {
				InstapaperApi api = InstapaperApi.getInstance(a.a().getPlatform());
				return api.fetchAccessToken(username, password);
			}
			
			// Runs on the UI thread from onPostExecute and checks error before status. An error
			// page gets status -1 and a status reply shows its number. Only a data reply finishes
			// the page and then reaches parseResult.
			protected void handleResult(HashMap<String, String> res) {
				String urlStr;
				int status;
				if (res.containsKey("error")) {
					status = -1;
					String error = res.get("error");
					urlStr = LoginHtml.errorPage(InstapaperWebClient.this.a.getContext(), status, error, username);
					webView.loadDataWithBaseURL("/", urlStr, "text/html", "UTF-8", null);
					
				} else if (res.containsKey("status")) {
					status = Integer.valueOf(res.get("status"));
					urlStr = LoginHtml.errorPage(InstapaperWebClient.this.a.getContext(), status, null, username);
					webView.loadDataWithBaseURL("/", urlStr, "text/html", "UTF-8", null);
					
				} else {
					urlStr = res.get("data");
					InstapaperWebClient.this.a.finish();
					parseResult(urlStr);
				}
			}
			
			protected void onPostExecute(HashMap<String, String> res) {
				handleResult(res);
			}
			
			@Override
			protected HashMap<String, String> doInBackground(String... args) {
				return requestToken(args);
			}
			
        }.execute(username, password);
	}
}
