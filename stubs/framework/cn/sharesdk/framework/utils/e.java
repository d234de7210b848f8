// Stand-in for the hosting app's framework: the log.
package cn.sharesdk.framework.utils;

import android.util.Log;

public class e {
	public static void c(Throwable t) {
		Log.w("ShareSDK", t);
	}

	public static void c(String format, Object... args) {
		Log.i("ShareSDK", String.format(format, args));
	}
}
