// Stand-in for the hosting app's framework: the SSO host, a page that runs the helper's SSO
// processor and hands it its activity results.
package cn.sharesdk.framework.authorize;

import android.content.Intent;

import cn.sharesdk.framework.FakeActivity;
import cn.sharesdk.framework.h;

public class e extends FakeActivity {
	private SSOListener listener;
	private h helper;
	private f processor;

	public void a(SSOListener listener) {
		this.listener = listener;
	}

	public SSOListener a() {
		return listener;
	}

	/** sets the helper and shows the host */
	public void a(h helper) {
		this.helper = helper;
		show(helper.getPlatform().getContext(), null);
	}

	public void onCreate() {
		processor = helper.getSSOProcessor(this);
		if (processor == null) {
			finish();
			listener.onFailed(new Throwable("SSO is not supported"));
		} else {
			processor.a();
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		processor.a(requestCode, resultCode, data);
	}
}
