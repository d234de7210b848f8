// Stand-in for the hosting app's framework: device information.
package cn.sharesdk.framework.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class b {
	private final Context context;

	private b(Context context) {
		this.context = context;
	}

	public static b a(Context context) {
		return new b(context.getApplicationContext());
	}

	/** a device id */
	public String a() {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/** the app's package */
	public String q() {
		return context.getPackageName();
	}

	/** the app's name */
	public String r() {
		return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}

	/** the app's version name */
	public String t() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Throwable t) {
			e.c(t);
			return null;
		}
	}

	/** a short device description */
	public String u() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}
}
