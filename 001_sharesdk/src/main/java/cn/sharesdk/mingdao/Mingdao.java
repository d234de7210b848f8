/*
 * Connects the SDK's platform hooks to the shared MingdaoApi singleton. Authorization stores the
 * returned token in db and copies it into the API object, and checkAuthorize reloads it from db
 * before each action. Sharing checks the text and URL and then opens a web share page, and user
 * lookups fetch profile data and, for the signed-in user, persist it. The developer fields set by
 * initDevInfo or setNetworkDevinfo are pushed into the singleton on every authorization, so they
 * need to be filled first. Results go to the inherited listener only when it is non-null, and the
 * actions this platform does not offer answer with onCancel.
 */
package cn.sharesdk.mingdao;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.statistics.b.f;
import cn.sharesdk.framework.utils.R;

import java.io.File;
import java.util.HashMap;

/** 明道平台 */
public class Mingdao extends Platform {
	public static final String NAME = Mingdao.class.getSimpleName();
	private String appKey;
	private String appSecret;
	private String redirectUri;

	public Mingdao(Context context) {
		super(context);
	}

	@Override
	protected int getPlatformId() {
		return 41;
	}

	public String getName() {
		return NAME;
	}

	@Override
	public int getVersion() {
		return 1;
	}

	protected void doAuthorize(String[] permissions) {
		final MingdaoApi api = MingdaoApi.getInstance(this);
		api.setAppKeySecret(appKey, appSecret);
		api.setRedirectUri(redirectUri);
		// isSSODisable() is handed over so the API itself decides between the installed app and
		// its other path.
		api.authorizeWithFallback(new AuthorizeListener() {
			public void onComplete(Bundle data) {
				String token = data.getString("access_token");
				String expires = data.getString("expires_in");
				String refreshToken = data.getString("refresh_token");
				db.putToken(token);
				db.putTokenSecret("");
				db.put("refresh_token", refreshToken);
				// A missing or non-numeric expires_in is logged and stored as 0 instead of
				// aborting the token save, since Long.parseLong(null) also throws and is caught
				// here.
				long expiresIn = 0;
				try {
					expiresIn = Long.parseLong(expires);
				} catch (Throwable t) {
					cn.sharesdk.framework.utils.e.c(t);
				}
				db.putExpiresIn(expiresIn);
				// The singleton keeps its own copy of the token, and expires goes in as the raw
				// string, so "7200" sets the expiry to now plus 7,200,000 ms.
				api.setTokenAndExpiry(token, expires);
				afterRegister(ACTION_AUTHORIZING, null);
			}

			public void onError(Throwable e) {
				if (listener != null) {
					listener.onError(Mingdao.this, ACTION_AUTHORIZING, e);
				}
			}

			public void onCancel() {
				if (listener != null) {
					listener.onCancel(Mingdao.this, ACTION_AUTHORIZING);
				}
			}
		}, isSSODisable());
	}

	protected boolean checkAuthorize(int action, Object extra) {
		if (isValid()) {
			MingdaoApi api = MingdaoApi.getInstance(this);
			// Because MingdaoApi is one shared instance, the token and expiry are reloaded from db
			// on every successful check; a stored expiry of 0 becomes "0", which leaves the API's
			// expiry unchanged.
			api.setTokenAndExpiry(db.getToken(), String.valueOf(db.getExpiresIn()));
			api.setAppKeySecret(appKey, appSecret);
			return true;
		} else {
			// Returning false tells the caller to stop, and innerAuthorize receives the original
			// action and extra.
			innerAuthorize(action, extra);
			return false;
		}
	}

	protected void doShare(ShareParams shareParams) {
		shareParams.set("webShare", true);
		// An empty text is filled from the mingdao_share_content string resource when a positive
		// id is found; otherwise it stays empty and shareWeb rejects it later.
		if (TextUtils.isEmpty(shareParams.getText())) {
			int resId = R.getStringRes(getContext(), "mingdao_share_content");
			if (resId > 0) {
				String text = getContext().getString(resId);
				shareParams.setText(text);
			}
		}
		// Without a URL nothing is shown: the error is reported and shareWeb is skipped.
		if (TextUtils.isEmpty(shareParams.getUrl())) {
			if (listener != null) {
				listener.onError(this, ACTION_SHARE, new Throwable("url is needed"));
			}
		} else {
			shareWeb(shareParams);
		}
	}

	private void shareWeb(final ShareParams shareParams) {
		MingdaoApi api = MingdaoApi.getInstance(this);
		String imageUrl = shareParams.getImageUrl();
		String imagePath = shareParams.getImagePath();
		// A local image is uploaded only when no image URL is given and the file exists, and the
		// returned URL is written back into shareParams so the completion result carries it.
		if (TextUtils.isEmpty(imageUrl) && !TextUtils.isEmpty(imagePath)) {
			File file = new File(imagePath);
			if (file.exists()) {
				imageUrl = uploadImageToFileServer(imagePath);
				shareParams.setImageUrl(imageUrl);
			}
		}
		String url = shareParams.getUrl();
		String text = shareParams.getText();
		try {
			// Text or a URL that is empty or only whitespace throws here, and the catch below
			// turns it into onError for ACTION_SHARE.
			if (TextUtils.isEmpty(text) || TextUtils.isEmpty(text.trim())) {
				throw new Throwable("text is needed");
			}
			if (TextUtils.isEmpty(url) || TextUtils.isEmpty(url.trim())) {
				throw new Throwable("url is needed");
			}
			api.showShareDialog(url, getShortLintk(text, false), imageUrl, new PlatformActionListener() {
				public void onError(Platform platform, int action, Throwable t) {
					if (listener != null) {
						listener.onError(Mingdao.this, ACTION_SHARE, t);
					}
				}

				public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
					// A null result map is replaced so the ShareParams can always be attached
					// under "ShareParams".
					if (res == null) {
						res = new HashMap<String, Object>();
					}
					res.put("ShareParams", shareParams);
					if (listener != null) {
						listener.onComplete(Mingdao.this, ACTION_SHARE, res);
					}
				}

				public void onCancel(Platform platform, int action) {
					if (listener != null) {
						listener.onCancel(Mingdao.this, ACTION_SHARE);
					}
				}
			});
		} catch (Throwable t) {
			if (listener != null) {
				listener.onError(this, ACTION_SHARE, t);
			}
		}
	}

	protected void userInfor(String userId) {
		// A null userId means the signed-in user, and only then is the "user" entry saved into db.
		boolean myself = userId == null;
		try {
			MingdaoApi api = MingdaoApi.getInstance(this);
			HashMap<String, Object> userInfo = api.fetchUserDetail(userId);
			if (userInfo != null && userInfo.size() > 0) {
				if (myself) {
					api.saveUserInfo(userInfo.get("user"), db);
				}
				if (listener != null) {
					listener.onComplete(this, ACTION_USER_INFOR, userInfo);
				}
			} else {
				// A null or empty map is reported as an error carrying a bare Throwable.
				if (listener != null) {
					listener.onError(this, ACTION_USER_INFOR, new Throwable());
				}
			}
		} catch (Throwable t) {
			if (listener != null) {
				listener.onError(this, ACTION_USER_INFOR, t);
			}
		}
	}

	protected void doCustomerProtocol(String url, String method, int action, HashMap<String, Object> data,
			HashMap<String, String> file) {
		if (listener != null) {
			listener.onCancel(this, action);
		}
	}

	protected f.a filterShareContent(ShareParams shareParams, HashMap<String, Object> platformPostRes) {
		f.a out = new f.a();
		out.b = shareParams.getText();
		if (platformPostRes != null) {
			// The id is stringified when present and set to null otherwise; the image URL and the
			// raw result are recorded only when platformPostRes is non-null.
			out.a = platformPostRes.containsKey("id") ? String.valueOf(platformPostRes.get("id")) : null;

			String url = shareParams.getImageUrl();
			if (!TextUtils.isEmpty(url)) {
				out.d.add(url);
			}

			out.g = platformPostRes;
		}
		return out;
	}

	protected void follow(String userId) {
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

	/**
	 * This method and setNetworkDevinfo overwrite the same three fields, so whichever runs last
	 * decides the values.
	 */
	protected void initDevInfo(String platform) {
		appKey = getDevinfo("AppKey");
		appSecret = getDevinfo("AppSecret");
		redirectUri = getDevinfo("RedirectUri");
	}

	protected void setNetworkDevinfo() {
		appKey = getNetworkDevinfo("app_key", "AppKey");
		appSecret = getNetworkDevinfo("app_secret", "AppSecret");
		redirectUri = getNetworkDevinfo("redirect_uri", "RedirectUri");
	}

}
