/*
 * Hands a prepared share link to whatever app handles it. It reads the "uri" extra from its
 * launching intent, sends it with ACTION_SEND under request code 3, and on return finishes and
 * reports the returned extras as a completed share. setCallback must run before the page is shown,
 * or the outcome reaches no one.
 */
package cn.sharesdk.kakao.talk;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import cn.sharesdk.framework.FakeActivity;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import java.util.HashMap;

public class KakaoLinkActivity extends FakeActivity {
	private Platform platform;
	private PlatformActionListener  listener;
	
	public void setCallback(Platform platform, PlatformActionListener  listener) {
		this.platform = platform;
		this.listener = listener;
	}
	
	public void onCreate() {
		Bundle data = activity.getIntent().getExtras();
		String url = data.getString("uri");
		if (!TextUtils.isEmpty(url)) {
			Intent intent  = new Intent(Intent.ACTION_SEND, Uri.parse(url));
			// Request code 3 is the one onActivityResult matches; other codes only finish the
			// page.
			startActivityForResult(intent, 3);
		} else {
			if (listener != null) {
				listener.onError(platform, Platform.ACTION_SHARE, new Throwable("Missing parameters"));
			}
		}
	}
	
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		
		finish();
		if (requestCode == 3) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			// Every extra of the returned intent is copied; a null result or no extras still
			// reports completion with an empty map.
			if (data != null && data.getExtras() != null) {
				for (String key : data.getExtras().keySet()) {
					map.put(key, data.getExtras().get(key));
				}
			}
			if (listener != null) {
				listener.onComplete(platform, Platform.ACTION_SHARE, map);
			}
		}
	}
}
