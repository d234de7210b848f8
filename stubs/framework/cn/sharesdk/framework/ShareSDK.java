// Stand-in for the hosting app's framework: the dev info a host gives each platform, and the
// statistics, which only log here.
package cn.sharesdk.framework;

import cn.sharesdk.framework.utils.e;

import java.util.HashMap;

public class ShareSDK {
	private static final HashMap<String, HashMap<String, Object>> devInfo = new HashMap<String, HashMap<String, Object>>();

	public static void setPlatformDevInfo(String platform, HashMap<String, Object> info) {
		devInfo.put(platform, info);
	}

	static Object getDevinfo(String platform, String key) {
		HashMap<String, Object> info = devInfo.get(platform);
		return info == null ? null : info.get(key);
	}

	public static void logApiEvent(String path, int platformId) {
		e.c("api event %s, platform %d", path, platformId);
	}

	static void logShare(String platform, cn.sharesdk.framework.statistics.b.f.a share) {
		e.c("share on %s: id %s, text %s, urls %s, images %s", platform, share.a, share.b, share.c, share.d);
	}
}
