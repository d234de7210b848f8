// Stand-in for the hosting app's framework: resource, URL and screen helpers.
package cn.sharesdk.framework.utils;

import android.content.Context;
import android.os.Bundle;

import cn.sharesdk.framework.network.f;

import java.net.URLDecoder;
import java.util.ArrayList;

public class R {
	/** the string resource's id, 0 when there is none */
	public static int getStringRes(Context context, String name) {
		return context.getResources().getIdentifier(name, "string", context.getPackageName());
	}

	/** the URL's query and fragment values, decoded */
	public static Bundle urlToBundle(String url) {
		Bundle bundle = new Bundle();
		int start = url.indexOf('?') < 0 ? url.indexOf('#') : url.indexOf('?');
		for (String pair : url.substring(start + 1).replace('#', '&').split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				try {
					bundle.putString(URLDecoder.decode(pair.substring(0, eq), "utf-8"), URLDecoder.decode(pair.substring(eq + 1), "utf-8"));
				} catch (Throwable t) {
					e.c(t);
				}
			}
		}
		return bundle;
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/** name=value pairs joined by '&', URL-encoded; a null value is empty */
	public static String encodeUrl(ArrayList<? extends f> params) {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (f param : params) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(a.c(param.a, "utf-8")).append('=').append(param.b == null ? "" : a.c(String.valueOf(param.b), "utf-8"));
			}
		}
		return sb.toString();
	}
}
