package cn.sharesdk.mingdao;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.sharesdk.framework.FakeActivity;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.authorize.RegisterView;

/** The web share page: shows the share URL and reports how the post ended. */
public class MingdaoSharePage extends FakeActivity {
	private String shareUrl;
	private PlatformActionListener listener;
	private boolean ended;

	/** the second argument is not used here */
	public void setShareUrl(String url, boolean unused) {
		shareUrl = url;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public void onCreate() {
		RegisterView view = new RegisterView(activity);
		activity.setContentView(view);
		WebView webView = view.b();
		webView.setWebViewClient(new WebViewClient() {
			// The post is done when the page leaves the share page for another page on its host.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri from = Uri.parse(shareUrl);
				Uri to = Uri.parse(url);
				// Other hosts, and the share page's own path, load as usual. A move to another
				// path on the same host counts as posted.
				if (!from.getHost().equals(to.getHost()) || from.getPath().equals(to.getPath())) {
					return false;
				}
				// ended is set before reporting, so onDestroy doesn't also report a cancel.
				end();
				// The listener must be set before onCreate; it isn't checked for null.
				listener.onComplete(null, Platform.ACTION_SHARE, null);
				return true;
			}

			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Any load error ends the page and is reported once, as onError.
				end();
				listener.onError(null, Platform.ACTION_SHARE, new Throwable(errorCode + " " + description));
			}
		});
		webView.loadUrl(shareUrl);
	}

	private void end() {
		ended = true;
		finish();
	}

	/** closed before the post was done: cancelled */
	public void onDestroy() {
		// The listener must be set, or this throws on close.
		if (!ended) {
			listener.onCancel(null, Platform.ACTION_SHARE);
		}
	}
}
