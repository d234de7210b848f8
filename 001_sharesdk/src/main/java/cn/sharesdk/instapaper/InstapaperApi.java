/*
 * Calls Instapaper's HTTP API through one shared instance that keeps an OAuth signer and an HTTP
 * client. Each request is signed with the consumer keys and any token set earlier, and each
 * non-empty reply is turned into a map with d. Callers set the consumer first, then either set a
 * stored token or call authorize, which opens an InstapaperAuthPage bound to this object.
 * fetchAccessToken trades a username and password for a token and returns the raw reply text
 * rather than a map.
 */
package cn.sharesdk.instapaper;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.h;
import cn.sharesdk.framework.network.f;
import cn.sharesdk.framework.network.i;
import cn.sharesdk.framework.network.k;
import cn.sharesdk.framework.utils.d;
import cn.sharesdk.framework.utils.g;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Instapaper 接口类
 */
public class InstapaperApi extends h {
	private g oauth;
	private k httpClient;
	private AuthorizeListener authorizeListener;
	/**
	 * Created lazily by getInstance. After the first call the platform argument is ignored, and
	 * every caller shares this object with its consumer and token.
	 */
	private static InstapaperApi instance;
	
	public static InstapaperApi getInstance(Platform platform) {
		if (instance == null) {
			instance = new InstapaperApi(platform);
		}
		return instance;
	}
	
	private InstapaperApi(Platform platform) {
		super(platform);
		oauth = new g();
		httpClient = k.a();
	}
	
	/**
	 * 设置consumerKey和consumerSecret
	 * @param appKey 第三方应用的appKey
	 * @param appSecret 第三方应用的appSecret
	 */
	public void setConsumer(String appKey, String appSecret) {
		oauth.a(appKey, appSecret, "");
	}
	
	/**
	 * 设置accessToken值
	 * @param token accessToken
	 * @param tokenSecret Token密钥
	 */
	public void setToken(String token, String tokenSecret) {
		oauth.a(token, tokenSecret);
	}

	public String getRedirectUri() {
		return "instapaper://none/";
	}
	
	public String getAuthorizeUrl() {
		return "instapaper://auth/";
	}
	
	public cn.sharesdk.framework.authorize.b getAuthorizeWebviewClient(cn.sharesdk.framework.authorize.g authPage) {
		return new InstapaperWebClient(authPage);
	}
	
	/**
	 * Stores the listener for getAuthorizeListener, then passes the listener and then this api to
	 * a new auth page; authorize only delegates here.
	 */
	protected void b(AuthorizeListener listener) {
		this.authorizeListener = listener;
		InstapaperAuthPage authPage = new InstapaperAuthPage();
		authPage.a(this.authorizeListener);
		authPage.a(this);
	}	

	public AuthorizeListener getAuthorizeListener()	{
		return authorizeListener;
	}
	
	public void authorize(AuthorizeListener authorizeListener) {
		b(authorizeListener);
	}
	
	/**
	 * xAuth 根据用户名和密码请求accessToken
	 * @param username 用户名
	 * @param password 密码
	 * @return 包含 data、status 或 error 的结果
	 */
	public HashMap<String, String> fetchAccessToken(String username, String password) {
		HashMap<String, String> res = new HashMap<String, String>();
		try {
			String url = "https://www.instapaper.com/api/1/oauth/access_token";
			ArrayList<f> params = new ArrayList<f>();
			params.add(new f("x_auth_username", username));
			params.add(new f("x_auth_password", password));
			params.add(new f("x_auth_mode", "client_auth"));
			
			// The three x_auth parameters are passed both to the signer and to the request as its
			// parameters.
			ArrayList<f> oauthParams = oauth.a(url, params); 
			ArrayList<f> header = oauth.a(oauthParams);
			String urlStr = httpClient.a(url, params,
				(f) null, header, "/api/1/oauth/access_token", this.c());
			// On success the raw reply text goes under "data"; InstapaperWebClient later splits it
			// on & and =.
			res.put("data", urlStr);
			
		} catch(Throwable t) {
			// A failure message shaped like a JSON object, for example {"status":5}, is parsed and
			// only its status is returned. Any other failure, or one without status, is stored
			// under "error", and a null message becomes the text "null". The map therefore holds
			// exactly one of data, status or error.
			String throwMsg = t.getMessage();
			if (throwMsg != null && throwMsg.startsWith("{\"")
					&& throwMsg.endsWith("}")) {
				HashMap<String, Object> resMap = new d().a(throwMsg);
				if (resMap.containsKey("status")) {
					res.put("status", String.valueOf(resMap.get("status")));
					return res;
				}
			}
			res.put("error", "" + throwMsg);
		}
		
		return res;
	}
	
	/**
	 * 获取当前用户的信息
	 */
	public HashMap<String, Object> verifyCredentials(String account) {
		String url = "https://www.instapaper.com/api/1/account/verify_credentials";
		ArrayList<f> params = new ArrayList<f>();		
		ArrayList<f> oauthParams = oauth.b(url, params);
		ArrayList<f> header = oauth.a(oauthParams);
		String response = httpClient.a(url, params, header, null, "/api/1/account/verify_credentials", this.c());		
		if (response != null && response.length() > 0) {			
			return new d().a(response);
		} else {
			return null;
		}  
	}
	
	/**
	 * 添加一个书签
	 * @param url 需要存储为书签的页面 URL
	 * @param title 书签的标题
	 * @param description 描述
	 */
	public HashMap<String, Object> addBookmark(String url, String title, String description) {
		String addBookmarkUrl = "https://www.instapaper.com/api/1/bookmarks/add";
		ArrayList<f> params = new ArrayList<f>();
		params.add(new f("description", description));
		params.add(new f("title", title));
		params.add(new f("url", url));
		
		ArrayList<f> oauthParams = oauth.a(addBookmarkUrl, params);
		ArrayList<f> header = oauth.a(oauthParams);
		String response = httpClient.a(addBookmarkUrl, params, (f) null, header,
			"/api/1/bookmarks/add", this.c());
		// A null or empty body gives null, which doShare reports as "response is null".
		if (response != null && response.length() > 0) {
			return new d().a(response);
		} else {
			return null;
		}
	}
	
	/**
	 * 该方法支持以下类型的接口请求（GET/POST），并支持OAuth方式认证
	 * @param url 接口地址
	 * @param method 请求类型
	 * @param params 请求参数
	 * @param headers 报头
	 */
	@SuppressWarnings("unchecked")
	public HashMap<String, Object> sendRequest(String url, String method,
		HashMap<String, Object> params, HashMap<String, String> headers) {
		
		// Only GET and POST, in any letter case, send anything. A null method returns null at
		// once, and any other method returns null because response stays null.
		if (method == null) {
			return null;
		}
		
		String response = null;
		
		f header = null;
		
		ArrayList<f> networkParams = new ArrayList<f>();
		if (params != null && params.size() > 0) {
			for (Map.Entry<String, Object> ent : params.entrySet()) {				
				networkParams.add(new f(ent.getKey(), String.valueOf(ent.getValue())));
			}
		}
		
		if (headers != null && headers.size() > 0) {
			for (Map.Entry<String, String> ent : headers.entrySet()) {				
				// Each header entry overwrites header, so only the last one in the map's iteration
				// order is sent.
				header = new f<String>(ent.getKey(), ent.getValue());
			}
		}		
		
		// GET signs the converted parameters with oauth.b and POST signs them with oauth.a.
		// verifyCredentials uses the b form, and the other signed calls use the a form.
		if ("GET".equals(method.toUpperCase())) {
			//获取OAuth认证参数列表
			ArrayList<f> oauthParams = oauth.b(url, networkParams);
			//包含OAuth参数列表的HTTP Authorization header
			ArrayList<f> authorizationHeaders = oauth.a(oauthParams);
			//执行GET方法
			response = new i().a(url, networkParams, authorizationHeaders, null);
			
		} else if ("POST".equals(method.toUpperCase())) {
			ArrayList<f> authorizationHeaders = null;			
			// With custom headers, the signature is built over an empty list instead of the
			// request parameters, and the element at index 1 of the header list is removed before
			// sending.
			if (headers != null && headers.size() > 0) {				
				ArrayList<f> oauthParams = oauth.a(url, new ArrayList<f>());				
				authorizationHeaders = oauth.a(oauthParams);
				authorizationHeaders.remove(1);
				
			} else {
				//获取OAuth认证参数列表
				ArrayList<f> oauthParams = oauth.a(url, networkParams);
				//包含OAuth参数列表的HTTP Authorization header
				authorizationHeaders = oauth.a(oauthParams);
			}
			// The single custom header, if any, is its own argument, next to the authorization
			// headers.
			response = new i().a(url, networkParams, header, authorizationHeaders, null);
		}
		
		if (response != null && response.length() > 0) {
			return new d().a(response);
		} else {
			return null;
		}
	}

}
