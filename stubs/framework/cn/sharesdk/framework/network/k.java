// Stand-in for the hosting app's framework: the shared HTTP helper of the plug-ins, which logs each
// API call for statistics and sends it through i.
package cn.sharesdk.framework.network;

import cn.sharesdk.framework.ShareSDK;

import java.util.ArrayList;

public class k extends i {
	private static k instance;

	public static synchronized k a() {
		if (instance == null) {
			instance = new k();
		}
		return instance;
	}

	/** GET; the fourth argument is not used here */
	public String a(String url, ArrayList<? extends f> params, ArrayList<? extends f> headers, ArrayList<? extends f> options,
			String apiPath, int platformId) {
		ShareSDK.logApiEvent(apiPath, platformId);
		return a(url, params, headers, null);
	}

	/** POST, a form or, with a file, multipart */
	public String a(String url, ArrayList<? extends f> params, f file, ArrayList<? extends f> headers, String apiPath,
			int platformId) {
		ShareSDK.logApiEvent(apiPath, platformId);
		return a(url, params, file, headers, null);
	}

	public String b(String url, ArrayList<? extends f> params, String apiPath, int platformId) {
		return a(url, params, (f) null, null, apiPath, platformId);
	}

	public String b(String url, ArrayList<? extends f> params, f file, ArrayList<? extends f> headers, String apiPath,
			int platformId) {
		return a(url, params, file, headers, apiPath, platformId);
	}

	/** POSTs a raw body (a b or a g) and hands the answer's stream to the callback */
	public void a(String url, ArrayList<? extends f> headers, c body, RawNetworkCallback callback, String apiPath,
			int platformId) {
		ShareSDK.logApiEvent(apiPath, platformId);
		raw(url, headers, body, callback);
	}
}
