package cn.sharesdk.kakao.talk;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.authorize.g;
import cn.sharesdk.framework.h;
import cn.sharesdk.framework.network.f;
import cn.sharesdk.framework.utils.R;
import cn.sharesdk.framework.utils.e;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 通过 kakaolink://sendurl 调起客户端发送链接
 */
public class KakaoLinkSender extends h {
	private cn.sharesdk.framework.utils.b deviceInfo;

	public KakaoLinkSender(Platform p) {
		super(p);
		deviceInfo = cn.sharesdk.framework.utils.b.a(p.getContext());
	}

	public boolean isAvailable() {
		Uri uri = Uri.parse("kakaolink://sendurl");
		Intent intent = new Intent(Intent.ACTION_SEND, uri);
		PackageManager pm = a_3.getContext().getPackageManager();
		@SuppressWarnings("deprecation")
		List<ResolveInfo> infos = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return infos != null && infos.size() > 0;
	}

	public cn.sharesdk.framework.authorize.b getAuthorizeWebviewClient(
			g authWrapper) {
		return null;
	}

	public String getAuthorizeUrl() {
		return null;
	}

	public String getRedirectUri() {
		return null;
	}

	/**
	 * Empty text or image is left out of the query; an empty appName falls back to the value read
	 * from deviceInfo.
	 */
	public void sendLink(String text, String image, String appName,
	            String urlInstallAndroid, String urlExecuteAndroid,
	            PlatformActionListener callback) {
		ArrayList<f> nvps = new ArrayList<f>();
		String urlext = "";
		if (!TextUtils.isEmpty(text)) {
			nvps.add(new f("msg", text));
		}
		if (!TextUtils.isEmpty(image)) {
			nvps.add(new f("url", image));
		}
		
		// Default parameters
		nvps.add(new f("appid", deviceInfo.q()));
		nvps.add(new f("appver", deviceInfo.t()));
		nvps.add(new f("apiver", "2.0"));
		if (TextUtils.isEmpty(appName)) {
			appName = deviceInfo.r();
		}
		nvps.add(new f("appname", appName));
		
		
		// Meta info is built only when at least one Android URL is set, as
		// {"metainfo":[{"os":"android","devicetype":"phone",...}]}, UTF-8 URL-encoded.
		if (!TextUtils.isEmpty(urlInstallAndroid) || !TextUtils.isEmpty(urlExecuteAndroid)) {
			JSONObject meta = new JSONObject();
			JSONObject m = new JSONObject();
				try {
					m.put("os", "android");
					m.put("devicetype", "phone");
					if (!TextUtils.isEmpty(urlInstallAndroid)) {
						m.put("installurl", urlInstallAndroid);
					}
					if (!TextUtils.isEmpty(urlExecuteAndroid)) {
						m.put("executeurl", urlExecuteAndroid);
					}
					
					JSONArray mArray = new JSONArray();
					mArray.put(m);
					meta.put("metainfo", mArray);
					
					urlext = "&metainfo=" + URLEncoder.encode(meta.toString(), "utf-8");
				} catch(Exception ex) {
					e.c(ex);
				}
		}
			
		// Type is "app" exactly when meta info was appended.
		if (TextUtils.isEmpty(urlext)) {
			nvps.add(new f("type", "link"));
		} else {
			nvps.add(new f("type", "app"));
		}

		String qs = R.encodeUrl(nvps);
		// urlext is already encoded and starts with "&", so it is appended after the query string
		// instead of going through encodeUrl.
		String url = "kakaolink://sendurl?" + qs + urlext;

		// The link travels as the "uri" extra that KakaoLinkActivity.onCreate reads; the callback
		// is attached before show so results reach it.
		Intent i = new Intent();
		i.putExtra("uri", url);
		KakaoLinkActivity ka = new KakaoLinkActivity();
		ka.setCallback(a_3, callback);
		ka.show(a_3.getContext(), i);
		
	}
	
	
	
}
