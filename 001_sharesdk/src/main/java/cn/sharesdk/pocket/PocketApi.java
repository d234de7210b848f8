/*
 * Drives the Pocket OAuth exchange and the add-item call, with one shared instance keeping state
 * between steps. getAuthorizeUrl sends the consumer key and redirect URI to the request endpoint,
 * keeps the request token from a "code=" reply, and builds the authorize page URL. After the
 * redirect, requestAccessToken sends the consumer key and that request token to the authorize
 * endpoint. addItem sends the item with the consumer key and the stored access token.
 * setConsumerKey has to be called before these calls, and getAuthorizeUrl before
 * requestAccessToken.
 */
package cn.sharesdk.pocket;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.authorize.b;
import cn.sharesdk.framework.authorize.g;
import cn.sharesdk.framework.h;
import cn.sharesdk.framework.network.f;
import cn.sharesdk.framework.network.k;
import cn.sharesdk.framework.utils.e;

import java.util.ArrayList;
import java.util.HashMap;

public class PocketApi extends h {
	/**
	 * Created by the first getInstance call with the Platform given then; later calls return it
	 * whatever the argument, so consumerKey and requestToken are shared.
	 */
	private static PocketApi instance;
	
	private final k netClient;
	private String consumerKey;
	/**
	 * Set by getAuthorizeUrl and read by requestAccessToken; null until a reply starting with
	 * "code=" arrives.
	 */
	private String requestToken;
		
	public static PocketApi getInstance(Platform plat) {
		if (instance == null) {
			instance = new PocketApi(plat);
		}
		return instance;
	}
	
	public PocketApi(Platform plat) {
		super(plat);
		netClient = k.a();
	}
	
	public b getAuthorizeWebviewClient(g page) {
		return new PocketAuthorizeClient(page);
	}
	
	public String getAuthorizeUrl() {
		ArrayList<f> params = new ArrayList<f>(2);
		params.add(new f("consumer_key", consumerKey));
		params.add(new f("redirect_uri", getRedirectUri()));
		String uri = "https://getpocket.com/v3/oauth/request";
		try {
			String response = netClient.b(uri, params, "/v3/oauth/request", c());
			// The trimmed reply must start with "code="; for example "code=abc" stores "abc" as
			// the request token, and any other reply returns null.
			String answer = response.trim();
			String prefix = "code=";
			if (!answer.startsWith(prefix)) {
				e.c("response incorrect: %s", answer);
				return null;
			}
			requestToken = answer.substring(prefix.length());
			StringBuilder sb = new StringBuilder();
			sb.append("https://getpocket.com/auth/authorize");
			sb.append("?mobile=1");
			sb.append("&request_token=").append(requestToken);
			// The same redirect URI is sent in the request call and in the page URL.
			sb.append("&redirect_uri=").append(getRedirectUri());
			return sb.toString();
		} catch (Throwable t) {
			e.c(t);
			return null;
		}
	}
	
	public String getRedirectUri() {
		return "http://redirect.example/pocket";
	}
	
	public void setConsumerKey(String key) {
		consumerKey = key;
	}
	
	public void startAuthorize(AuthorizeListener listener) {
		b(listener);
	}
	
	/**
	 * Returns the raw reply unparsed, or null on any Throwable; PocketAuthorizeClient splits it
	 * into pairs.
	 */
	public String requestAccessToken() {
		ArrayList<f> params = new ArrayList<f>();
		params.add(new f("consumer_key", consumerKey));
		params.add(new f("code", requestToken));
		String uri = "https://getpocket.com/v3/oauth/authorize";
		try {
			return netClient.b(uri, params, "/v3/oauth/authorize", c());
		} catch (Throwable t) {
			e.c(t);
			return null;
		}
	}
	
	public HashMap<String, Object> addItem(String title, String url, String tags) {
		String uri = "https://getpocket.com/v3/add";
		ArrayList<f> params = new ArrayList<f>();
		params.add(new f("title", title));
		params.add(new f("url", url));
		params.add(new f("tags", tags));
		
		params.add(new f("consumer_key", consumerKey));
		// The access token is read through getDb().getToken() at call time, so authorization must
		// have stored it first.
		params.add(new f("access_token", a_3.getDb().getToken()));
		
		try {
			String response = netClient.b(uri, params, null, null, "/v3/add", c());
			// A null or empty reply and any Throwable all give null, which Pocket.doShare reports
			// as an error.
			if (response == null || response.length() <= 0) {
				return null;
			}
			return new cn.sharesdk.framework.utils.d().a(response);
		} catch (Throwable t) {
			e.c(t);
			return null;
		}
	}
	
}
