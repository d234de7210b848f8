/*
 * When the page is asked to open the authorize URL, it loads the HTML from LoginHtml.loginPage
 * into its WebView instead of navigating. Messages other than 2 are not handled.
 */
package cn.sharesdk.instapaper;

import android.os.Message;
import android.webkit.WebView;

import cn.sharesdk.framework.authorize.RegisterView;
import cn.sharesdk.framework.authorize.g;

public class InstapaperAuthPage extends g {
	private WebView webView;

	/**
	 * Keeps the RegisterView's WebView for handleMessage; the field is null until this runs.
	 */
	protected RegisterView b() {
		RegisterView rv = super.b();
		webView = rv.b();
		return rv;
	}
	
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case 2: {
				String url = (String) msg.obj;
				if (a.getAuthorizeUrl().equals(url)) {
					String htmlCont = LoginHtml.loginPage(getContext());
					webView.loadData(htmlCont, "text/html; charset=UTF-8", null);
					return true;
				}
				return super.handleMessage(msg);
			}
			default:
				return false;
		}
	}
}
