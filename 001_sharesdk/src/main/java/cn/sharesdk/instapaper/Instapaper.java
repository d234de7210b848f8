/*
 * Connects the share framework to Instapaper. Sharing saves the link as a bookmark, authorizing
 * stores an OAuth token pair, and user info comes from a credentials check. Each operation gets
 * the shared InstapaperApi instance and reports only through listener, with onError, onCancel or
 * onComplete chosen from the reply. The consumer key and secret are kept in fields and must be
 * passed to the api with setConsumer before tokens are set, which doAuthorize and checkAuthorize
 * both do. Follow, timeline and friend-list calls make no request and answer with onCancel.
 */
package cn.sharesdk.instapaper;

import android.content.Context;
import android.os.Bundle;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.utils.d;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Instapaper 平台
 */
public class Instapaper extends Platform {
	/**
	 * getName returns this simple class name, "Instapaper".
	 */
	public static final String NAME = Instapaper.class.getSimpleName();
	
	private String consumerKey;
	private String consumerSecret;
	
	public Instapaper(Context context) {
		super(context);
	}

	protected void initDevInfo(String platform) {
	   	this.consumerKey = this.getDevinfo("ConsumerKey");
    	this.consumerSecret = this.getDevinfo("ConsumerSecret");    	
	}
	
	public int getPlatformId() {
		return 25;
	}

	public String getName() {
		return NAME;
	}

	public int getVersion() {
		return 1;
	}
	
	protected void setNetworkDevinfo() {
    	consumerKey = getNetworkDevinfo("consumer_key", "ConsumerKey");
    	consumerSecret = getNetworkDevinfo("consumer_secret", "ConsumerSecret");
	}
	
	protected void doShare(Platform.ShareParams params) {
		InstapaperApi api = InstapaperApi.getInstance(this);
		
		// 将文字中的链接转为短链接
		String text = getShortLintk(params.getText(), false);	
		//发送请求
		HashMap<String, Object> res = null;
		// Any exception from the request, including one from parsing the reply, ends the share
		// with onError and skips the checks below.
		try {
			res = api.addBookmark(params.getUrl(), params.getTitle(), text);
			
		} catch(Throwable t) {
			if (listener != null) {
				listener.onError(this, Platform.ACTION_SHARE, t);
			}
			return;
		}
		
		if(res == null) {			
			if (listener != null) {
				listener.onError(this, Platform.ACTION_SHARE,
					new Throwable("response is null"));
			}
			
		} else if (!res.containsKey("fakelist")) {
			//验证分享是否成功
			if (listener != null) {
				// Success is judged only by a "fakelist" key in the reply; any other non-null
				// reply is reported as an error whose message is the string new d().a(res)
				// returns.
				String errMsg = new d().a(res);						
				listener.onError(this, Platform.ACTION_SHARE,
					new Throwable(errMsg));
			}
			
		} else {
			// The share params are added to the reply map under "ShareParams", so the listener
			// gets them together with the server result.
			res.put("ShareParams", params);
			if (listener != null) {
				listener.onComplete(this, Platform.ACTION_SHARE, res);
			}
		}
	}
	
	protected void doAuthorize(String[] permissions) {
		final InstapaperApi api = InstapaperApi.getInstance(this);
		// The api is shared, so it may hold another consumer or an old token; the keys are set
		// again before the login page opens.
		api.setConsumer(consumerKey, consumerSecret);
		api.authorize(new AuthorizeListener() {					
			public void onComplete(Bundle values) {
				// 从 bundle 取出 Token 值并设置 oauth
				String token = values.getString("oauth_token");
				String tokenSecret = values.getString("oauth_token_secret");						
				// Token and secret go into db before they are set on the api, so a later
				// checkAuthorize can restore them without a new login.
				db.putToken(token);
				db.putTokenSecret(tokenSecret);
				api.setToken(token, tokenSecret);
				afterRegister(Platform.ACTION_AUTHORIZING, null);
			}
				
			public void onError(Throwable t) {
				if (listener != null) {
					listener.onError(Instapaper.this, Platform.ACTION_AUTHORIZING, t);
				}
			}
				
			public void onCancel() {
				if (listener != null) {
					listener.onCancel(Instapaper.this, Platform.ACTION_AUTHORIZING);
				}
			}
		});
	}
	
	/**
	 * Returns true only when isValid() holds and both token and secret are stored, and then primes
	 * the api with the consumer and the token. Otherwise it starts innerAuthorize and returns
	 * false.
	 */
	protected boolean checkAuthorize(int action, Object pageId) {
		if (isValid()) {
			InstapaperApi api = InstapaperApi.getInstance(this);
			api.setConsumer(consumerKey, consumerSecret);
			String token = db.getToken();
			String tokenSecret = db.getTokenSecret();
			if (token != null && tokenSecret != null) {
				api.setToken(token, tokenSecret);
				return true;
			}
		}
        
		innerAuthorize(action, pageId);
		return false;
	}
	
	/**
	 * Reports a cancel without any request; timeline and getFriendList below do the same.
	 */
	protected void follow(String account) {
		if (listener != null) {
			listener.onCancel(this, Platform.ACTION_FOLLOWING_USER);
		}
	}
	
	protected void timeline(int count, int page, String account) {
		if (listener != null) {
			listener.onCancel(this, Platform.ACTION_TIMELINE);
		}
	}
	
	protected void userInfor(String uid) {
		InstapaperApi api = InstapaperApi.getInstance(this);
				
		try {
			HashMap<String, Object> accountInforMap = api.verifyCredentials(uid);
			if (accountInforMap == null || accountInforMap.size() <= 0) {
				if (listener != null) {
					listener.onError(this, Platform.ACTION_USER_INFOR,
						new Throwable("response is null"));
				}
				return;
			}
			
			// Only the first entry of the reply is read, its value is cast to a list of account
			// maps, and only the first account is used. For example
			// {"x":[{"username":"u","user_id":7}]} stores nickname "u" and user id "7". Any other
			// shape throws and ends in onError below.
			Map.Entry<String, Object> entry = accountInforMap.entrySet().iterator().next();
			@SuppressWarnings("unchecked")
			ArrayList<HashMap<String, Object>> accountInforList = (ArrayList<HashMap<String, Object>>) entry.getValue();
			HashMap<String, Object> accountInfor = accountInforList.get(0);
			
			// String.valueOf turns a missing key into the text "null", not null.
			db.put("nickname", String.valueOf(accountInfor.get("username")));
			db.putUserId(String.valueOf(accountInfor.get("user_id")));			
			if (listener != null) {
				listener.onComplete(this, Platform.ACTION_USER_INFOR, accountInforMap);
			}
		} catch(Throwable t) {
			if (listener != null) {
				listener.onError(this, Platform.ACTION_USER_INFOR, t);
			}
		}
	}
	
	protected void getFriendList(int count, int page, String cursor) {
		if (listener != null) {
			listener.onCancel(this, Platform.ACTION_GETTING_FRIEND_LIST);
		}
	}
	
	protected void doCustomerProtocol(String url, String method,
		int action, HashMap<String, Object> params, HashMap<String, String> headers) {
		
		//初始化 InstapaperApi
		InstapaperApi api = InstapaperApi.getInstance(this);
		
		//发送请求
		HashMap<String, Object> res = null;
		try {
			res = api.sendRequest(url, method, params, headers);
			
		} catch(Throwable t) {
			if (listener != null) {
				listener.onError(this, action, t);
			}
			return;
		}
		
		// An empty map counts as no response. A reply holding error_code or error is an error even
		// if it also carries data.
		if(res == null || res.size() <= 0) {			
			if (listener != null) {
				listener.onError(this, action, new Throwable("response is null"));
			}
		} else if (res.containsKey("error_code") || res.containsKey("error")) {
			//检查返回结果是否包含错误		
			if (listener != null) {
				String errMsg = new d().a(res);
				listener.onError(this, action, new Throwable(errMsg));
			}
		} else {
			if (listener != null) {
				listener.onComplete(this, action, res);
			}
		}
	}

	/**
	 * Builds statistics content from the share text and url; the id and map are taken from
	 * res only when it is non-null.
	 */
	protected cn.sharesdk.framework.statistics.b.f.a filterShareContent(Platform.ShareParams params,
			HashMap<String, Object> res) {
		cn.sharesdk.framework.statistics.b.f.a content = new cn.sharesdk.framework.statistics.b.f.a();
			
		content.b = params.getText();
	    content.c.add(params.getUrl());
		
		if (res != null) {
			content.a = String.valueOf(res.get("id")); 
			content.g = res;
		}
		return content;
	}
	
	public static class ShareParams extends Platform.ShareParams {}
}
