// Stand-in for the hosting app's framework: the web authorize page. It asks the helper for the
// authorize URL off the UI thread, loads it, and lets the helper's WebViewClient finish the job.
package cn.sharesdk.framework.authorize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;

import cn.sharesdk.framework.FakeActivity;
import cn.sharesdk.framework.h;

public class g extends FakeActivity implements Handler.Callback {
	public h a;
	AuthorizeListener listener;
	private WebView webView;
	private boolean closed;

	public g() {
	}

	public h a() {
		return a;
	}

	public void a(AuthorizeListener listener) {
		this.listener = listener;
	}

	/** sets the helper and shows the page */
	public void a(h helper) {
		a = helper;
		show(helper.getPlatform().getContext(), null);
	}

	protected RegisterView b() {
		return new RegisterView(activity);
	}

	public void onCreate() {
		RegisterView view = b();
		activity.setContentView(view);
		webView = view.b();
		webView.setWebViewClient(a.getAuthorizeWebviewClient(this));
		final Handler handler = new Handler(Looper.getMainLooper(), this);
		new Thread() {
			public void run() {
				handler.sendMessage(handler.obtainMessage(2, a.getAuthorizeUrl()));
			}
		}.start();
	}

	/** message 2 carries the authorize URL to load */
	public boolean handleMessage(Message msg) {
		if (msg.what != 2) {
			return false;
		}
		if (msg.obj == null) {
			finish();
			if (listener != null) {
				listener.onError(new Throwable("authorize url is null"));
			}
		} else {
			webView.loadUrl((String) msg.obj);
		}
		return true;
	}

	public void finish() {
		closed = true;
		super.finish();
	}

	/** closed by the user before the page finished: cancelled */
	public void onDestroy() {
		if (!closed && listener != null) {
			listener.onCancel();
		}
	}
}
