/*
 * Implements the Pinterest platform, which only shares; follow, timeline, user info, friend list
 * and custom protocol calls just report cancel. The clientId comes from local dev info or server
 * settings and is pushed into the PinterestHelper singleton before each validity check and share.
 * Before an action, checkAuthorize only asks the helper whether the platform is valid, with no
 * authorization step. doShare hands text, image and URL to the helper, then reports completion
 * with the original ShareParams.
 */
package cn.sharesdk.pinterest;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.statistics.b.f;

import java.util.HashMap;

/**
 * Pinterest平台类，只支持分享，其它操作直接回调取消。
 */
public class Pinterest extends Platform {
	/** 平台自定义的分享参数 */
	public static class ShareParams extends Platform.ShareParams {
		/** 图片的URL地址 */
		@Deprecated
		public String imageUrl;
		/** 分享内容的网页地址 */
		@Deprecated
		public String url;
	}
	
	public static final String NAME = Pinterest.class.getSimpleName();
	
	/**
	 * Filled by initDevInfo from local settings, or by setNetworkDevinfo from the "client_id"
	 * server value; null until one of them runs.
	 */
	private String clientId;
	
	public Pinterest(Context context) {
		super(context);
	}
	
	protected void initDevInfo(String platform) {
		clientId = getDevinfo("ClientId");
	}
	
	public String getName() {
		return NAME;
	}
	
	public int getVersion() {
		return 1;
	}
	
	protected int getPlatformId() {
		return 30;
	}
	
	protected void setNetworkDevinfo() {
		clientId = getNetworkDevinfo("client_id", "ClientId");
	}
	
	/**
	 * Empty, because actions are gated only by isValid in checkAuthorize and no token is stored.
	 */
	protected void doAuthorize(String[] permissions) {
	}
	
	/**
	 * When the helper reports invalid, PinterestClientNotExistException goes to onError with the
	 * requested action and false stops that action; nothing falls back to authorization.
	 */
	protected boolean checkAuthorize(int action, Object extra) {
		// 未安装客户端的情况，回调失败状态
		if (!isValid()) {
			if (listener != null) {
				listener.onError(this, action, new PinterestClientNotExistException());
			}
			return false;
		}
		return true;
	}
	
	public boolean isValid() {
		// The helper is shared, so it gets the current clientId before each check; a value changed
		// by setNetworkDevinfo takes effect here.
		PinterestHelper pinterest = PinterestHelper.getInstance(this);
		pinterest.setClientId(clientId);
		return pinterest.isValid();
	}
	
	protected void doShare(Platform.ShareParams shareParams) {
		// 初始化
		PinterestHelper pinterest = PinterestHelper.getInstance(this);
		pinterest.setClientId(clientId);
		// onComplete follows as soon as share returns without throwing; any Throwable, from
		// getShortLintk or share, goes to onError instead.
		try {
			String text = shareParams.getText();
			String imagePath = shareParams.getImagePath();
			String imageUrl = shareParams.getImageUrl();
			String url = shareParams.getUrl();
			// Only the text goes through getShortLintk; the image path, image URL and url are
			// passed on unchanged.
			text = getShortLintk(text, false);
			// 执行分享
			pinterest.share(text, imagePath, imageUrl, url, listener);
			
			// 成功的回调
			HashMap<String, Object> resultMap = new HashMap<String, Object>();
			// The result map holds just the caller's ShareParams under the "ShareParams" key.
			resultMap.put("ShareParams", shareParams);
			if (listener != null) {
				listener.onComplete(this, Platform.ACTION_SHARE, resultMap);
			}
		} catch(Throwable t) {
			// 错误的回调
			if (listener != null) {
				listener.onError(this, Platform.ACTION_SHARE, t);
			}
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
			// Friend-list requests report cancel, because this platform does not support them.
			listener.onCancel(this, ACTION_GETTING_FRIEND_LIST);
		}
	}
	
	protected void doCustomerProtocol(String url, String method, int action, HashMap<String, Object> params, HashMap<String, String> headers) {
		if (listener != null) {
			listener.onCancel(this, action);
		}
	}
	
	/**
	 * Only the text and a non-null image URL go into the f.a record; reqMap is not read.
	 */
	protected f.a filterShareContent(Platform.ShareParams sp, HashMap<String, Object> reqMap) {
		f.a ssdkShare = new f.a();
		ssdkShare.b = sp.getText();
		String imageUrl = sp.getImageUrl();
		if (imageUrl != null)
			ssdkShare.d.add(imageUrl);
		
		return ssdkShare;
	}

}
