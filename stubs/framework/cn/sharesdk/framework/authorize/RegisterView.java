// Stand-in for the hosting app's framework: the authorize page's view, a WebView filling it.
package cn.sharesdk.framework.authorize;

import android.content.Context;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class RegisterView extends FrameLayout {
	private final WebView webView;

	public RegisterView(Context context) {
		super(context);
		webView = new WebView(context);
		webView.getSettings().setJavaScriptEnabled(true);
		addView(webView);
	}

	public WebView b() {
		return webView;
	}
}
