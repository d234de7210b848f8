// Stand-in for the hosting app's framework: the base of the authorize pages' WebViewClients.
package cn.sharesdk.framework.authorize;

import android.webkit.WebViewClient;

public class b extends WebViewClient {
	/** the page */
	protected g a;
	/** the helper's redirect URI */
	protected String b_3;
	/** the page's listener */
	protected AuthorizeListener c_2;

	public b(g page) {
		a = page;
		b_3 = page.a().getRedirectUri();
		c_2 = page.listener;
	}
}
