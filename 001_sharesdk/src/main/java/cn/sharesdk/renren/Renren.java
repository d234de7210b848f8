/*
 * Renren as a Platform, driven through the shared RenrenApi instance. doAuthorize sets the keys,
 * runs authorization with the SSO setting and saves the token, expiry and user id. checkAuthorize
 * puts the stored token back on the instance, or starts innerAuthorize. Share, user info and
 * custom requests pass their answers through failed(), which reports onError and returns true for
 * a null answer or one holding "error". Following, timeline and friend list only report onCancel.
 */
package cn.sharesdk.renren;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.statistics.b.f;
import cn.sharesdk.framework.utils.d;

import java.io.File;
import java.util.HashMap;

/** Renren platform: authorize, share, show user and custom requests through RenrenApi */
public class Renren extends Platform {
	public static final String NAME = Renren.class.getSimpleName();
	/**
	 * apiKey and secretKey come from local dev info in initDevInfo, or are replaced by
	 * setNetworkDevinfo; doAuthorize hands them to RenrenApi.
	 */
	private String apiKey;
	private String secretKey;

	public Renren(Context context) {
		super(context);
	}

	protected int getPlatformId() {
		return 7;
	}

	public String getName() {
		return NAME;
	}

	public int getVersion() {
		return 1;
	}

	protected void initDevInfo(String platform) {
		apiKey = getDevinfo("ApiKey");
		secretKey = getDevinfo("SecretKey");
	}

	protected void setNetworkDevinfo() {
		apiKey = getNetworkDevinfo("api_key", "ApiKey");
		secretKey = getNetworkDevinfo("secret_key", "SecretKey");
	}

	/** The client and the web page both complete with access_token, expires and user_id. */
	protected void doAuthorize(String[] permissions) {
		final RenrenApi api = RenrenApi.getInstance(this);
		// The keys must be on the shared instance before authorize starts.
		api.setKeys(apiKey, secretKey);
		api.authorize(new AuthorizeListener() {
			public void onComplete(Bundle values) {
				String token = values.getString("access_token");
				db.putToken(token);
				// expires stays 0 when the value is missing or not a number. Long.parseLong throws
				// on both, and the Throwable is passed on without stopping the save.
				long expires = 0;
				try {
					expires = Long.parseLong(values.getString("expires"));
				} catch (Throwable t) {
					cn.sharesdk.framework.utils.e.c(t);
				}
				db.putExpiresIn(expires);
				db.putUserId(values.getString("user_id"));
				// The token goes onto the instance so later calls can use it without reading db.
				api.setAccessToken(token);
				afterRegister(ACTION_AUTHORIZING, null);
			}

			public void onError(Throwable t) {
				if (listener != null) {
					listener.onError(Renren.this, ACTION_AUTHORIZING, t);
				}
			}

			public void onCancel() {
				if (listener != null) {
					listener.onCancel(Renren.this, ACTION_AUTHORIZING);
				}
			}
		}, isSSODisable());
	}

	protected boolean checkAuthorize(int action, Object extra) {
		if (isValid()) {
			// The stored token is put back on the shared instance, and true lets the action go on.
			RenrenApi.getInstance(this).setAccessToken(db.getToken());
			return true;
		}
		// Otherwise authorization starts with the pending action and extra, and false holds the
		// action.
		innerAuthorize(action, extra);
		return false;
	}

	/** A local image is uploaded; a url with a title is a feed, a url alone a shared link, else a status. */
	protected void doShare(ShareParams sp) {
		RenrenApi api = RenrenApi.getInstance(this);
		// The text passes through getShortLintk before every branch uses it.
		String text = getShortLintk(sp.getText(), false);
		String path = sp.getImagePath();
		String url = sp.getUrl();
		HashMap<String, Object> res;
		try {
			// Branches are tried in order. An existing local image is uploaded even when a url is
			// set. A url with a title publishes a feed, with text as both first and fourth
			// argument. A url alone is shared as a link. Anything else becomes a status.
			if (!TextUtils.isEmpty(path) && new File(path).exists()) {
				res = api.uploadPhoto(text, path);
			} else if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(sp.getTitle())) {
				res = api.publishFeed(text, sp.getTitle(), sp.getImageUrl(), text, url);
			} else if (!TextUtils.isEmpty(url)) {
				res = api.shareUrl(text, url);
			} else {
				res = api.publishStatus(text);
			}
		} catch (Throwable t) {
			if (listener != null) {
				listener.onError(this, ACTION_SHARE, t);
			}
			return;
		}
		// Only a non-null answer without "error" gets the ShareParams and completes.
		if (!failed(ACTION_SHARE, res)) {
			res.put("ShareParams", sp);
			if (listener != null) {
				listener.onComplete(this, ACTION_SHARE, res);
			}
		}
	}

	/** reports onError for no answer or an answer holding "error" */
	private boolean failed(int action, HashMap<String, Object> res) {
		// A present answer without an "error" key passes silently.
		if (res != null && !res.containsKey("error")) {
			return false;
		}
		if (listener != null) {
			// The message is "response is null", or text built from res. Returning true tells
			// callers to stop.
			listener.onError(this, action, new Throwable(res == null ? "response is null" : new d().a(res)));
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	protected void userInfor(String userId) {
		try {
			HashMap<String, Object> res = RenrenApi.getInstance(this).getUserInfo(userId);
			if (failed(ACTION_USER_INFOR, res)) {
				return;
			}
			// a null userId is the authorized user, whose name and id are stored
			if (userId == null) {
				// The user map sits under "response". A missing map or wrong type throws, and the
				// catch below turns that into onError.
				HashMap<String, Object> user = (HashMap<String, Object>) res.get("response");
				db.put("nickname", String.valueOf(user.get("name")));
				db.putUserId(String.valueOf(user.get("id")));
			}
			if (listener != null) {
				listener.onComplete(this, ACTION_USER_INFOR, res);
			}
		} catch (Throwable t) {
			if (listener != null) {
				listener.onError(this, ACTION_USER_INFOR, t);
			}
		}
	}

	protected void doCustomerProtocol(String url, String method, int action, HashMap<String, Object> params,
			HashMap<String, String> files) {
		// The answer goes through failed before completing under the caller's action code.
		HashMap<String, Object> res = RenrenApi.getInstance(this).request(url, method, params, files);
		if (!failed(action, res) && listener != null) {
			listener.onComplete(this, action, res);
		}
	}

	@SuppressWarnings("unchecked")
	protected f.a filterShareContent(ShareParams sp, HashMap<String, Object> res) {
		f.a out = new f.a();
		// The share text goes into b, a non-empty url is added to c, and a non-empty image url to
		// d.
		out.b = sp.getText();
		if (!TextUtils.isEmpty(sp.getUrl())) {
			out.c.add(sp.getUrl());
		}
		if (!TextUtils.isEmpty(sp.getImageUrl())) {
			out.d.add(sp.getImageUrl());
		}
		if (res != null) {
			// the answer is {"response": {"id": ...}}
			Object posted = res.get("response");
			// For {"response": {"id": 123}}, a becomes "123". With no response map, a is left
			// unset, while g still keeps res.
			if (posted instanceof HashMap) {
				out.a = String.valueOf(((HashMap<String, Object>) posted).get("id"));
			}
			out.g = res;
		}
		return out;
	}

	/**
	 * follow, timeline and getFriendList do no work here and only report onCancel for their
	 * action.
	 */
	protected void follow(String account) {
		if (listener != null) {
			listener.onCancel(this, ACTION_FOLLOWING_USER);
		}
	}

	protected void timeline(int count, int page, String account) {
		if (listener != null) {
			listener.onCancel(this, ACTION_TIMELINE);
		}
	}

	protected void getFriendList(int count, int page, String cursor) {
		if (listener != null) {
			listener.onCancel(this, ACTION_GETTING_FRIEND_LIST);
		}
	}
}
