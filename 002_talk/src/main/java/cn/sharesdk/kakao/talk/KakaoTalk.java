/*
 * Exposes KakaoTalk as a share-only platform built on KakaoLinkSender. Validity, authorization and
 * per-action checks all come down to whether an app handling kakaolink links is installed. doShare
 * pulls text, URL, site and Android install/execute URLs from the share parameters and passes them
 * to the sender with a relaying callback. User info, following, timeline, friend list and custom
 * protocol calls are not supported and report a cancel.
 */
package cn.sharesdk.kakao.talk;

import android.content.Context;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import java.util.HashMap;

/** Kakaotalk */
public class KakaoTalk extends Platform {
	/**
	 * Resolves to "KakaoTalk", the simple class name.
	 */
	public static final String NAME = KakaoTalk.class.getSimpleName();
	
	private KakaoLinkSender sender;
	
	public KakaoTalk(Context context) {
		super(context);
		sender = new KakaoLinkSender(this);
	}

	protected void initDevInfo(String platform) {		
	}

	public static class ShareParams extends Platform.ShareParams {
		@Deprecated
		public String imageUrl;

		
	}

	public int getPlatformId() {
		return 44;
	}

	public String getName() {
		return NAME;
	}

	public int getVersion() {
		return 1;
	}
	
	/** 是否安装了能处理 kakaolink 链接的客户端 */
	public boolean isValid() {
		return sender.isAvailable();
	}

	protected void setNetworkDevinfo() {
	}

	/**
	 * Authorization needs no credentials: it succeeds when a handling client is installed,
	 * otherwise the listener gets KakaoTalkClientNotExistException.
	 */
	protected void doAuthorize(String[] permissions) {
		if (isValid()) {
			afterRegister(Platform.ACTION_AUTHORIZING, null);
		} else {
			if(listener != null) {
				listener.onError(this, Platform.ACTION_AUTHORIZING, new KakaoTalkClientNotExistException());
			}
		}
	}

	/**
	 * Gates each action on the same install check, reporting the error under the requested action
	 * before returning false.
	 */
	protected boolean checkAuthorize(int action, Object extra) {
		if (isValid()) {
			return true;
		}
		
		if(listener != null) {
			listener.onError(this, action, new KakaoTalkClientNotExistException());
		}
		
		return false;
	}
	
	protected void doShare(Platform.ShareParams sp) {
		String text = getShortLintk(sp.getText(), false);
		// The share URL is sent as the link's image parameter; the site is used as the app name.
		String image = getShortLintk(sp.getUrl(), false);
		String appName = sp.getSite();
		String urlInstallAndroid = sp.getInstallUrl();
		String urlExecuteAndroid = sp.getExecuteUrl();
		try {
			final Platform.ShareParams finalParams = sp;
			// Errors and cancels pass through unchanged; on completion the result extras are
			// copied into a new map with the original ShareParams added under "ShareParams", so
			// the listener gets them even when no extras came back.
			PlatformActionListener callback = new PlatformActionListener() {
				
				public void onError(Platform platform, int action, Throwable t) {
					if(listener != null) {
						listener.onError(platform, action, t);
					}
				}
				
				public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
					HashMap<String, Object> newRes = new HashMap<String, Object>();
					if (res != null) {
						newRes.putAll(res);
					}
					newRes.put("ShareParams",  finalParams);
					
					if(listener != null) {
						listener.onComplete(platform, action, newRes);
					}
				}
				
				@Override
				public void onCancel(Platform platform, int action) {
					if(listener != null) {
						listener.onCancel(platform, action);
					}
				}
			} ;
			sender.sendLink(text, image, appName, urlInstallAndroid, urlExecuteAndroid, callback);
		} catch(Throwable t) {
			if (listener != null) {
				listener.onError(this, Platform.ACTION_SHARE, t);
			}
		}
		
		
	}

	/**
	 * Not supported: the listener receives onCancel for ACTION_USER_INFOR. follow, timeline,
	 * getFriendList and doCustomerProtocol do the same with their own actions.
	 */
	protected void userInfor(String uid) {
		if(listener != null) {
			listener.onCancel(this, Platform.ACTION_USER_INFOR);
		}
	}

	/**
	 * Records only the share text in b and, when non-empty, the URL in c; no other share field
	 * reaches the statistics record.
	 */
	protected cn.sharesdk.framework.statistics.b.f.a filterShareContent(Platform.ShareParams sp, HashMap<String, Object> reqMap) {
		cn.sharesdk.framework.statistics.b.f.a data = new cn.sharesdk.framework.statistics.b.f.a();
		data.b = sp.getText();
		if (!TextUtils.isEmpty(sp.getUrl())) {
			data.c.add(sp.getUrl());
		}
		return data;
	}

	protected void follow(String uid) {
		if(listener != null) {
			listener.onCancel(this, Platform.ACTION_FOLLOWING_USER);
		}
	}

	protected void timeline(int count, int page, String account) {
		if(listener != null) {
			listener.onCancel(this, Platform.ACTION_TIMELINE);
		}
	}

	protected void getFriendList(int count, int page, String account) {
		if(listener != null) {
			listener.onCancel(this, Platform.ACTION_GETTING_FRIEND_LIST);
		}
	}

	protected void doCustomerProtocol(String url, String method, int action,
			HashMap<String, Object> params, HashMap<String, String> headers) {
		if(listener != null) {
			listener.onCancel(this, action);
		}
	}

}
