// Stand-in for the hosting app's framework (cn.sharesdk.framework), which is not here: the base of
// every platform plug-in, with the public entries a host app calls.
package cn.sharesdk.framework;

import android.content.Context;
import android.text.TextUtils;

import cn.sharesdk.framework.network.f;
import cn.sharesdk.framework.network.k;
import cn.sharesdk.framework.utils.d;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class Platform {
	public static final int ACTION_AUTHORIZING = 1;
	public static final int ACTION_GETTING_FRIEND_LIST = 2;
	public static final int ACTION_FOLLOWING_USER = 3;
	public static final int ACTION_USER_INFOR = 4;
	public static final int ACTION_TIMELINE = 7;
	public static final int ACTION_SHARE = 8;
	public static final int ACTION_CUSTOMER = 0x10000;
	/** where uploadImageToFileServer sends a file */
	public static final String FILE_SERVER = "https://files.sharesdk.example/upload";

	private final Context context;
	protected PlatformActionListener listener;
	protected PlatformDb db;
	private boolean inited;
	private boolean ssoDisable;
	private int waitingAction;
	private Object waitingExtra;

	public Platform(Context context) {
		this.context = context;
		db = new PlatformDb(context, getName());
		// dev info given before the platform is created is read at once
		initDevInfo(getName());
		setNetworkDevinfo();
	}

	public Context getContext() {
		return context;
	}

	public PlatformDb getDb() {
		return db;
	}

	public abstract String getName();

	public abstract int getVersion();

	protected abstract int getPlatformId();

	protected abstract void initDevInfo(String name);

	protected abstract void setNetworkDevinfo();

	protected abstract void doAuthorize(String[] permissions);

	protected abstract boolean checkAuthorize(int action, Object extra);

	protected abstract void doShare(ShareParams sp);

	protected abstract void follow(String account);

	protected abstract void timeline(int count, int page, String account);

	protected abstract void userInfor(String userId);

	protected abstract void getFriendList(int count, int page, String cursor);

	protected abstract void doCustomerProtocol(String url, String method, int action,
			HashMap<String, Object> params, HashMap<String, String> files);

	protected abstract cn.sharesdk.framework.statistics.b.f.a filterShareContent(ShareParams sp,
			HashMap<String, Object> res);

	// ---- public entries for the host app ----

	public void setPlatformActionListener(final PlatformActionListener l) {
		// Shares that complete go to the statistics stand-in before the host hears of them.
		listener = l == null ? null : new PlatformActionListener() {
			public void onComplete(Platform p, int action, HashMap<String, Object> res) {
				if (action == ACTION_SHARE && res != null && res.get("ShareParams") instanceof ShareParams) {
					ShareSDK.logShare(getName(), filterShareContent((ShareParams) res.get("ShareParams"), res));
				}
				l.onComplete(p, action, res);
			}

			public void onError(Platform p, int action, Throwable t) {
				l.onError(p, action, t);
			}

			public void onCancel(Platform p, int action) {
				l.onCancel(p, action);
			}
		};
	}

	public void SSOSetting(boolean disable) {
		ssoDisable = disable;
	}

	public void authorize() {
		init();
		innerAuthorize(ACTION_AUTHORIZING, null);
	}

	public void share(ShareParams sp) {
		run(ACTION_SHARE, sp, true);
	}

	public void showUser(String account) {
		run(ACTION_USER_INFOR, account, true);
	}

	public void followFriend(String account) {
		run(ACTION_FOLLOWING_USER, account, true);
	}

	public void timeline(int count, int page) {
		run(ACTION_TIMELINE, new Object[] {count, page, null}, true);
	}

	public void listFriend(int count, int page, String cursor) {
		run(ACTION_GETTING_FRIEND_LIST, new Object[] {count, page, cursor}, true);
	}

	public void customerProtocol(String url, String method, int action, HashMap<String, Object> params,
			HashMap<String, String> files) {
		run(ACTION_CUSTOMER, new Object[] {url, method, action, params, files}, true);
	}

	// ---- called by the plug-ins ----

	public boolean isValid() {
		return db.isValid();
	}

	protected boolean isSSODisable() {
		return ssoDisable;
	}

	protected String getDevinfo(String key) {
		Object value = ShareSDK.getDevinfo(getName(), key);
		return value == null ? null : String.valueOf(value);
	}

	/** No config server here: the local dev info answers. */
	protected String getNetworkDevinfo(String netKey, String key) {
		return getDevinfo(key);
	}

	/** Short links are off: the text as it is. */
	protected String getShortLintk(String text, boolean shorten) {
		return text;
	}

	protected void innerAuthorize(int action, Object extra) {
		waitingAction = action;
		waitingExtra = extra;
		doAuthorize(null);
	}

	/** Runs the action that waited for authorization, or reports the authorization itself. */
	protected void afterRegister(int action, Object extra) {
		int waiting = waitingAction;
		waitingAction = 0;
		if (waiting == 0 || waiting == ACTION_AUTHORIZING) {
			if (listener != null) {
				listener.onComplete(this, ACTION_AUTHORIZING, new HashMap<String, Object>());
			}
		} else {
			run(waiting, waitingExtra, false);
		}
	}

	/** Uploads the file to the file server and returns the URL it can be fetched from. */
	protected String uploadImageToFileServer(String path) {
		String res = k.a().a(FILE_SERVER, new ArrayList<f>(), new f<String>("file", path),
				new ArrayList<f>(), "/upload", getPlatformId());
		return String.valueOf(new d().a(res).get("url"));
	}

	private void init() {
		if (!inited) {
			inited = true;
			initDevInfo(getName());
			setNetworkDevinfo();
		}
	}

	private void run(int action, Object extra, boolean check) {
		init();
		if (check && !checkAuthorize(action, extra)) {
			return;
		}
		Object[] args = extra instanceof Object[] ? (Object[]) extra : null;
		switch (action) {
			case ACTION_SHARE: doShare((ShareParams) extra); break;
			case ACTION_USER_INFOR: userInfor((String) extra); break;
			case ACTION_FOLLOWING_USER: follow((String) extra); break;
			case ACTION_TIMELINE: timeline((Integer) args[0], (Integer) args[1], (String) args[2]); break;
			case ACTION_GETTING_FRIEND_LIST: getFriendList((Integer) args[0], (Integer) args[1], (String) args[2]); break;
			case ACTION_CUSTOMER: {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> params = (HashMap<String, Object>) args[3];
				@SuppressWarnings("unchecked")
				HashMap<String, String> files = (HashMap<String, String>) args[4];
				doCustomerProtocol((String) args[0], (String) args[1], (Integer) args[2], params, files);
				break;
			}
		}
	}

	/** What a host shares; a subclass's public field imageUrl or url, when set, wins. */
	public static class ShareParams {
		private final HashMap<String, Object> params = new HashMap<String, Object>();

		public void set(String key, Object value) {
			params.put(key, value);
		}

		private String get(String key) {
			try {
				Object value = getClass().getField(key).get(this);
				if (value != null) {
					return String.valueOf(value);
				}
			} catch (Exception e) {
				// no such field: the value set by key
			}
			Object value = params.get(key);
			return value == null ? null : String.valueOf(value);
		}

		public String getText() { return get("text"); }
		public void setText(String text) { set("text", text); }
		public String getTitle() { return get("title"); }
		public void setTitle(String title) { set("title", title); }
		public String getUrl() { return get("url"); }
		public void setUrl(String url) { set("url", url); }
		public String getImageUrl() { return get("imageUrl"); }
		public void setImageUrl(String imageUrl) { set("imageUrl", imageUrl); }
		public String getImagePath() { return get("imagePath"); }
		public void setImagePath(String imagePath) { set("imagePath", imagePath); }
		public String getSite() { return get("site"); }
		public void setSite(String site) { set("site", site); }
		public String getInstallUrl() { return get("installUrl"); }
		public void setInstallUrl(String url) { set("installUrl", url); }
		public String getExecuteUrl() { return get("executeUrl"); }
		public void setExecuteUrl(String url) { set("executeUrl", url); }
		public String[] getTags() { return (String[]) params.get("tags"); }
		public void setTags(String[] tags) { set("tags", tags); }
	}
}
