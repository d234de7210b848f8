// Stand-in for the device, through Robolectric: it starts the pages the framework shows as Android
// would, and installs the client apps the plug-ins look for.
package cn.sharesdk.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.sharesdk.framework.ShareSDKUIShell;
import cn.sharesdk.framework.authorize.RegisterView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class Device {
	/** starts the shell Activity that the framework last asked for */
	public static Activity launchPage() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null || !ShareSDKUIShell.class.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("no page was shown: " + intent);
		}
		// Robolectric only records started intents, so the page runs only once this builds it, not
		// on its own as on a device.
		return Robolectric.buildActivity(ShareSDKUIShell.class, intent).setup().get();
	}

	/** the WebView of an authorize page */
	public static WebView webView(Activity page) {
		ViewGroup content = page.findViewById(android.R.id.content);
		return ((RegisterView) content.getChildAt(0)).b();
	}

	/** runs the main looper until the condition holds, for at most ten seconds */
	public static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** installs an app whose activity takes the filter's intents (no activity when the filter is null) */
	public static void installApp(String packageName, int versionCode, String versionName, IntentFilter filter) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionCode = versionCode;
		info.versionName = versionName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		if (filter != null) {
			ComponentName activity = new ComponentName(packageName, packageName + ".Main");
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(activity);
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(activity, filter);
		}
	}
}
