/*
 * Wraps the Renren OAuth 2 login and the v2 REST calls behind a single static instance. Callers
 * set the keys, the scopes and, after login, the access token. authorize first tries client single
 * sign-on and falls back to doAuthorize when that fails or is disabled. getAuthorizeUrl and
 * getSSOProcessor supply the web URL and the SSO processor, both built from the same api key and
 * scope list. Each API method sends its parameters to a fixed api.renren.com path with the token
 * as a Bearer header and parses a non-empty reply into a map, so the token must be set before any
 * call.
 */
package cn.sharesdk.renren;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.authorize.SSOListener;
import cn.sharesdk.framework.authorize.e;
import cn.sharesdk.framework.authorize.g;
import cn.sharesdk.framework.h;
import cn.sharesdk.framework.network.f;
import cn.sharesdk.framework.network.k;
import cn.sharesdk.framework.utils.d;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RenrenApi extends h {

	/**
	 * Creates the instance lazily on the first call; the platform passed on later calls is
	 * ignored, so keys, scopes and token set by one caller stay visible to every other caller.
	 */
	public static RenrenApi getInstance(Platform platform) {
		if (instance == null) {
			instance = new RenrenApi(platform);
		}
		return instance;
	}

	private RenrenApi(Platform platform) {
		super(platform);
	}

	private static RenrenApi instance;

	/**
	 * Used by getAuthorizeUrl and getSSOProcessor whenever setScopes has not been called or was
	 * given null.
	 */
	private static final String[] DEFAULT_SCOPES = new String[] { "read_user_blog", "read_user_photo", "read_user_status",
			"read_user_album", "read_user_comment", "read_user_share", "read_user_feed", "publish_blog", "publish_share",
			"send_notification", "photo_upload", "status_update", "create_album", "publish_comment", "publish_feed" };

	private String[] scopes;

	private String accessToken;

	private String apiKey;

	private String secretKey;

	private k netHelper = k.a();

	public void setKeys(String apiKey, String secretKey) {
		this.apiKey = apiKey;
		this.secretKey = secretKey;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	/**
	 * Throws rather than returning a flag so doAuthorize can pass the failure to listener.onError;
	 * apiKey is checked first, so with both keys null the message names apiKey.
	 */
	public void checkKeys() {
		if (apiKey == null) {
			throw new NullPointerException("apiKey is null");
		}
		if (secretKey == null) {
			throw new NullPointerException("secretKey is null");
		}
	}

	public void setScopes(String[] scopes) {
		this.scopes = scopes;
	}

	@Override
	public String getAuthorizeUrl() {
		StringBuilder url = new StringBuilder();
		url.append("/oauth/v2/wap/authorize").append('?');
		url.append("client_id=").append(apiKey).append('&');
		url.append("redirect_uri=").append(getRedirectUri()).append('&');
		url.append("response_type=").append("token").append('&');
		url.append("display=").append("touch").append('&');
		url.append("scope=");
		// For example, scopes {"status_update","photo_upload"} end the query in
		// scope=status_update,photo_upload; values are appended as they are, without URL encoding.
		String[] scopes = this.scopes == null ? DEFAULT_SCOPES : this.scopes;
		for (int i = 0; i < scopes.length; i++) {
			if (i > 0) {
				url.append(',');
			}

			url.append(scopes[i]);
		}

		String path = "/oauth/v2/wap/authorize";
		ShareSDK.logApiEvent(path, c());
		return "https://graph.renren.com" + url.toString();
	}

	@Override
	public String getRedirectUri() {
		return "http://graph.renren.com/oauth/login_success.html";
	}

	@Override
	public cn.sharesdk.framework.authorize.b getAuthorizeWebviewClient(g page) {
		return new RenrenAuthorizeWebviewClient(page);
	}

	@Override
	public cn.sharesdk.framework.authorize.f getSSOProcessor(e host) {
		RenrenSsoProcessor processor = new RenrenSsoProcessor(host);
		processor.setClientId(apiKey);
		// Uses the same fallback as getAuthorizeUrl but joins with spaces instead of commas, e.g.
		// "status_update photo_upload".
		String[] scopes = this.scopes == null ? DEFAULT_SCOPES : this.scopes;
		StringBuilder sb = new StringBuilder();
		int i = 0;
		for (String scopeItem : scopes) {
			if (i > 0) {
				sb.append(' ');
			}
			sb.append(scopeItem);
			i++;
		}
		processor.setScope(sb.toString());
		return processor;
	}

	public void authorize(final AuthorizeListener listener, boolean disableSso) {
		// With disableSso the key and permission checks run at once; otherwise they run only if
		// SSO reports failure.
		if (disableSso) {
			doAuthorize(listener);
		} else {
			// try the client SSO first, fall back to the web authorization on failure
			a(new SSOListener() {
				@Override
				public void onFailed(Throwable t) {
					cn.sharesdk.framework.utils.e.c(t);
					doAuthorize(listener);
				}

				@Override
				public void onComplete(Bundle values) {
					listener.onComplete(values);
				}

				@Override
				public void onCancel() {
					listener.onCancel();
				}
			});
		}
	}

	/**
	 * Guards the web flow: missing keys or a missing INTERNET permission end in listener.onError
	 * and an early return, and listener may be null here.
	 */
	private void doAuthorize(AuthorizeListener listener) {
		try {
			checkKeys();
		} catch (Throwable t) {
			if (listener != null) {
				listener.onError(t);
			}
			return;
		}

		if (PackageManager.PERMISSION_GRANTED != a_3.getContext().checkCallingOrSelfPermission("android.permission.INTERNET")) {
			if (listener != null) {
				listener.onError(new Throwable("application does not have the permission to connect the internet"));
			}
			return;
		}

		b(listener);
	}

	/**
	 * Unlike the other calls, this one also sends the token as an access_token parameter. Returns
	 * null for a null or empty reply, and exceptions from the request are not caught here, so they
	 * reach the caller.
	 */
	public HashMap<String, Object> getUserInfo(String userId) {
		ArrayList<f<String>> headers = new ArrayList<f<String>>();
		headers.add(new f("Authorization", "Bearer " + accessToken));
		ArrayList<f<String>> params = new ArrayList<f<String>>();
		params.add(new f("access_token", accessToken));
		params.add(new f("userId", userId));

		String path = "/v2/user/get";
		String url = "https://api.renren.com" + path;
		String response = netHelper.a(url, params, headers, null, path, c());
		if (response != null && response.length() > 0) {
			return new d().a(response);
		}
		return null;
	}

	/**
	 * message, title, description and targetUrl are always added, even when null or empty; only
	 * imageUrl is optional and is dropped when empty.
	 */
	public HashMap<String, Object> publishFeed(String message, String title, String imageUrl, String description,
			String targetUrl) {
		ArrayList<f<String>> headers = new ArrayList<f<String>>();
		headers.add(new f("Authorization", "Bearer " + accessToken));

		ArrayList<f<String>> params = new ArrayList<f<String>>();
		params.add(new f("message", message));
		params.add(new f("title", title));
		params.add(new f("description", description));
		params.add(new f("targetUrl", targetUrl));
		if (!TextUtils.isEmpty(imageUrl)) {
			params.add(new f("imageUrl", imageUrl));
		}

		String path = "/v2/feed/put";
		String url = "https://api.renren.com" + path;
		String response = netHelper.a(url, params, (f<String>) null, headers, path, c());
		if (response != null && response.length() > 0) {
			return new d().a(response);
		}
		return null;
	}

	/**
	 * Sends message under the parameter name content; like the other calls, it returns null on an
	 * empty reply.
	 */
	public HashMap<String, Object> publishStatus(String message) {
		ArrayList<f<String>> headers = new ArrayList<f<String>>();
		headers.add(new f("Authorization", "Bearer " + accessToken));

		ArrayList<f<String>> params = new ArrayList<f<String>>();
		params.add(new f("content", message));

		String path = "/v2/status/put";
		String url = "https://api.renren.com" + path;
		String response = netHelper.a(url, params, (f<String>) null, headers, path, c());
		if (response != null && response.length() > 0) {
			return new d().a(response);
		}
		return null;
	}

	/**
	 * The file goes as a separate part named "file", outside params; description is sent only when
	 * non-empty.
	 */
	public HashMap<String, Object> uploadPhoto(String description, String filePath) {
		ArrayList<f<String>> headers = new ArrayList<f<String>>();
		headers.add(new f("Authorization", "Bearer " + accessToken));
		ArrayList<f<String>> params = new ArrayList<f<String>>();
		if (!TextUtils.isEmpty(description)) {
			params.add(new f("description", description));
		}
		f<String> file = new f<String>("file", filePath);
		String path = "/v2/photo/upload";
		String url = "https://api.renren.com" + path;
		String response = netHelper.a(url, params, file, headers, path, c());
		if (response != null && response.length() > 0) {
			return new d().a(response);
		}
		return null;
	}

	/**
	 * url is always sent and comment only when non-empty; the endpoint is held in thisUrl because
	 * the parameter url is the shared link.
	 */
	public HashMap<String, Object> shareUrl(String comment, String url) {
		ArrayList<f<String>> headers = new ArrayList<f<String>>();
		headers.add(new f("Authorization", "Bearer " + accessToken));
		ArrayList<f<String>> params = new ArrayList<f<String>>();
		params.add(new f("url", url));
		if (!TextUtils.isEmpty(comment)) {
			params.add(new f("comment", comment));
		}
		String path = "/v2/share/url/put";
		String thisUrl = "https://api.renren.com" + path;
		String response = netHelper.a(thisUrl, params, (f<String>) null, headers, path, c());
		if (response != null && response.length() > 0) {
			return new d().a(response);
		}
		return null;
	}

	/**
	 * Exchanges an OAuth token for a session key on graph.renren.com with no Bearer header. Errors
	 * are logged and swallowed, and a null or empty reply becomes "{}", so the result is never
	 * null and is returned as raw text, not parsed.
	 */
	public String getSessionKey(String accessToken) {
		ArrayList<f<String>> params = new ArrayList<f<String>>();
		params.add(new f("oauth_token", accessToken));
		String url = "https://graph.renren.com/renren_api/session_key";
		String response = null;
		try {
			response = netHelper.b(url, params, "/renren_api/session_key", c());
		} catch (Throwable t) {
			cn.sharesdk.framework.utils.e.c(t);
		}
		if (response == null || response.length() <= 0) {
			response = "{}";
		}
		return response;
	}

	/**
	 * Generic call for any absolute url. Every param value is turned into text with
	 * String.valueOf, so a null value is sent as "null". method is matched case-insensitively;
	 * anything other than GET or POST sends nothing and returns null. Unlike the named methods,
	 * request failures are logged and give null instead of propagating.
	 */
	@SuppressWarnings("unchecked")
	public HashMap<String, Object> request(String url, String method, HashMap<String, Object> params,
			HashMap<String, String> files) {
		if (method == null) {
			return null;
		}
		ArrayList<f<String>> headers = new ArrayList<f<String>>();
		headers.add(new f("Authorization", "Bearer " + accessToken));
		ArrayList<f<String>> httpParams = new ArrayList<f<String>>();
		if (params != null && params.size() > 0) {
			for (Map.Entry<String, Object> ent : params.entrySet()) {
				httpParams.add(new f(ent.getKey(), String.valueOf(ent.getValue())));
			}
		}
		// only the last entry of the files map is sent
		f<String> httpFile = null;
		if (files != null && files.size() > 0) {
			for (Map.Entry<String, String> ent : files.entrySet()) {
				httpFile = new f<String>(ent.getKey(), ent.getValue());
			}
		}
		String response = null;
		try {
			if ("GET".equals(method.toUpperCase())) {
				response = netHelper.a(url, httpParams, headers, null);
			} else if ("POST".equals(method.toUpperCase())) {
				response = netHelper.a(url, httpParams, httpFile, headers, null);
			}
		} catch (Throwable t) {
			cn.sharesdk.framework.utils.e.c(t);
		}
		if (response == null || response.length() <= 0) {
			return null;
		}
		return new d().a(response);
	}

}
