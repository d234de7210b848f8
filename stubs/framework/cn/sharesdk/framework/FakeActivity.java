// Stand-in for the hosting app's framework: a page shown inside the framework's one shell
// Activity, which forwards its life cycle and results.
package cn.sharesdk.framework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class FakeActivity {
	public Activity activity;

	/** starts the shell with the Intent's extras and this page in it */
	public void show(Context context, Intent i) {
		Intent intent = new Intent(context, ShareSDKUIShell.class);
		if (i != null) {
			intent.putExtras(i);
		}
		String id = String.valueOf(System.identityHashCode(this));
		intent.putExtra(ShareSDKUIShell.PAGE, id);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		ShareSDKUIShell.pages.put(id, this);
		context.startActivity(intent);
	}

	public void onCreate() {
	}

	/** the shell is closing */
	public void onDestroy() {
	}

	public void startActivityForResult(Intent intent, int requestCode) {
		activity.startActivityForResult(intent, requestCode);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void finish() {
		activity.finish();
	}

	public Context getContext() {
		return activity;
	}
}
