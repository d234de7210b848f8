/*
 * Implements the Pocket platform, which supports authorization and sharing, where a share adds a
 * URL with its title and tags to the account. Other actions report cancel. The consumerKey comes
 * from local dev info or server settings and is set on the shared PocketApi. checkAuthorize starts
 * innerAuthorize when the platform is invalid or has no stored token. doAuthorize saves the
 * returned token and nickname to db. doShare calls addItem and reports success only when the
 * response status is "1".
 */
package cn.sharesdk.pocket;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.statistics.b.f;

import java.util.HashMap;

/**
 * Pocket平台类，支持授权和分享，其它操作直接回调取消。
 */
public class Pocket extends Platform {
	public static final String NAME = Pocket.class.getSimpleName();
	
	/**
	 * Filled by initDevInfo or setNetworkDevinfo and copied into PocketApi, which sends it with
	 * every request.
	 */
	private String consumerKey;
	
	public Pocket(Context context) {
		super(context);
	}
	
	protected void initDevInfo(String platform) {
		consumerKey = getDevinfo("ConsumerKey");
	}
	
	public String getName() {
		return NAME;
	}
	
	public int getVersion() {
		return 1;
	}
	
	protected int getPlatformId() {
		return 26;
	}
	
	protected void setNetworkDevinfo() {
		consumerKey = getNetworkDevinfo("consumer_key", "ConsumerKey");
	}
	
	/**
	 * The key is set before starting, because the request-token call made while building the
	 * authorize URL sends it.
	 */
	protected void doAuthorize(String[] permissions) {
		PocketApi api = PocketApi.getInstance(this);
		api.setConsumerKey(consumerKey);
		api.startAuthorize(new AuthorizeListener() {
			public void onComplete(Bundle values) {
				// The bundle holds the key/value pairs of the token response; access_token becomes
				// the token that checkAuthorize tests, and username is stored as "nickname".
				String token = values.getString("access_token");
				String username = values.getString("username");
				db.putToken(token);
				db.put("nickname", username);
				afterRegister(Platform.ACTION_AUTHORIZING, null);
			}

			public void onError(Throwable t) {
				if (listener != null) {
					listener.onError(Pocket.this, Platform.ACTION_AUTHORIZING, t);
				}
			}

			public void onCancel() {
				if (listener != null) {
					listener.onCancel(Pocket.this, Platform.ACTION_AUTHORIZING);
				}
			}
		});
	}
	
	/**
	 * An action proceeds only with a valid platform and a non-empty stored token; otherwise
	 * innerAuthorize gets the same action and extra, and false is returned.
	 */
	protected boolean checkAuthorize(int action, Object extra) {
		if (!isValid()) {
			innerAuthorize(action, extra);
			return false;
		}
		// The key is set again here because addItem reads it from the shared PocketApi on each
		// share.
		PocketApi.getInstance(this).setConsumerKey(consumerKey);
		String token = db.getToken();
		if (TextUtils.isEmpty(token)) {
			innerAuthorize(action, extra);
			return false;
		}
		return true;
	}
	
	protected void doShare(Platform.ShareParams shareParams) {
		PocketApi pocket = PocketApi.getInstance(Pocket.this);		
		HashMap<String, Object> resultMap = null;
		try {
			String title = shareParams.getTitle();
			String url = shareParams.getUrl();
			String[] tags = shareParams.getTags();
			// Tags are joined with commas, so {"a","b"} gives "a,b"; null or empty tags give "",
			// which is still sent.
			StringBuilder sb = new StringBuilder();
			if (tags != null && tags.length > 0) {
				for (String t : tags) {
					if (sb.length() > 0) sb.append(',');
					sb.append(t);
				}
			}
			// addItem returns null on an empty response or on any error it catches, which leads to
			// the "response is null" error below.
			resultMap = pocket.addItem(title, url, sb.toString());
		} catch(Throwable t) {
			// 失败的回调
			if (listener != null) {
				listener.onError(this, Platform.ACTION_SHARE, t);
			}
			return;
		}
		
		if (resultMap == null) {
			if (listener != null) {
				// A missing or empty response is reported as an error, not thrown.
				listener.onError(this, Platform.ACTION_SHARE, new Throwable("response is null"));
			}
			return;
		}
		
		// Success needs a "status" entry whose string form is "1"; any other value, or no entry,
		// reports an error whose message is parser.a applied to the whole map.
		if (!resultMap.containsKey("status") || !String.valueOf(resultMap.get("status")).equals("1")) {
			if (listener != null) {
				cn.sharesdk.framework.utils.d parser = new cn.sharesdk.framework.utils.d();
				String res = parser.a(resultMap);
				listener.onError(this, Platform.ACTION_SHARE, new Throwable(res));
			}
			return;
		}
		
		// ShareParams is added to the response map only after the status check passes.
		resultMap.put("ShareParams", shareParams);
		
		// 成功的回调
		if (listener != null) {
			listener.onComplete(this, Platform.ACTION_SHARE, resultMap);
		}
	}
	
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
	
	protected void userInfor(String userId) {
		if (listener != null) {
			listener.onCancel(this, ACTION_USER_INFOR);
		}
	}
	
	protected void getFriendList(int count, int page, String cursor) {
		if (listener != null) {
			listener.onCancel(this, ACTION_GETTING_FRIEND_LIST);
		}
	}
	
	protected void doCustomerProtocol(String url, String method, int action, HashMap<String, Object> params, HashMap<String, String> headers) {
		if (listener != null) {
			listener.onCancel(this, action);
		}
	}
	
	protected f.a filterShareContent(Platform.ShareParams sp, HashMap<String, Object> reqMap) {
		f.a ssdkShare = new f.a();
		// The URL is added to c even when it is null; the title is set on b only when non-empty.
		ssdkShare.c.add(sp.getUrl());
		if (!TextUtils.isEmpty(sp.getTitle())) {
			ssdkShare.b = sp.getTitle();
		}
		
		return ssdkShare;
	}
	
	/** 平台自定义的分享参数 */
	public static class ShareParams extends Platform.ShareParams {
	}
	
}
