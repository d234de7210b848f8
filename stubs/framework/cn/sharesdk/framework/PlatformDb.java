// Stand-in for the hosting app's framework: one store per platform, kept across runs in
// SharedPreferences.
package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class PlatformDb {
	private final SharedPreferences prefs;

	public PlatformDb(Context context, String platform) {
		prefs = context.getSharedPreferences("sharesdk_" + platform, Context.MODE_PRIVATE);
	}

	public String get(String key) {
		return prefs.getString(key, null);
	}

	public void put(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}

	public String getToken() {
		return get("token");
	}

	public void putToken(String token) {
		put("token", token);
	}

	public String getTokenSecret() {
		return get("secret");
	}

	public void putTokenSecret(String secret) {
		put("secret", secret);
	}

	/** seconds the token lasts from when it was stored; 0 never ends */
	public long getExpiresIn() {
		return prefs.getLong("expiresIn", 0);
	}

	public void putExpiresIn(long seconds) {
		prefs.edit().putLong("expiresIn", seconds).putLong("expiresTime", System.currentTimeMillis() + seconds * 1000).commit();
	}

	public void putUserId(String id) {
		put("userid", id);
	}

	/** a stored token that has not expired */
	public boolean isValid() {
		long expiresIn = getExpiresIn();
		return !TextUtils.isEmpty(getToken()) && (expiresIn == 0 || prefs.getLong("expiresTime", 0) > System.currentTimeMillis());
	}
}
