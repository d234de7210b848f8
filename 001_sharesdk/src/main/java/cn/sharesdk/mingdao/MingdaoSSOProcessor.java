package cn.sharesdk.mingdao;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.sharesdk.framework.authorize.e;
import cn.sharesdk.framework.authorize.f;

/**
 * SSO through the Mingdao client (com.mingdao): it is started for a result with the app key and
 * redirect URI, and answers access_token, expires_in and refresh_token in the result's extras.
 */
public class MingdaoSSOProcessor extends f {
	private String appKey;
	private String redirectUri;

	public MingdaoSSOProcessor(e host) {
		super(host);
	}

	/** the client needs only the key */
	public void setAppKeySecret(String appKey, String appSecret) {
		// The secret is dropped.
		this.appKey = appKey;
	}

	public void setRedirectUri(String redirectUri) {
		this.redirectUri = redirectUri;
	}

	public void a() {
		Intent intent = new Intent("com.mingdao.action.AUTHORIZE");
		// Only the Mingdao client can take this intent. If it isn't installed, the start throws
		// and ends in onFailed.
		intent.setPackage("com.mingdao");
		intent.putExtra("app_key", appKey);
		intent.putExtra("redirect_uri", redirectUri);
		try {
			a_3.startActivityForResult(intent, b);
		} catch (Throwable t) {
			a_3.finish();
			c.onFailed(t);
		}
	}

	public void a(int requestCode, int resultCode, Intent data) {
		// Results for any other request code are ignored.
		if (requestCode != b) {
			return;
		}
		a_3.finish();
		Bundle values = data == null ? null : data.getExtras();
		// Cancel is checked first. RESULT_OK counts only when it carries an access_token; anything
		// else fails with the error extra, which may be null.
		if (resultCode == Activity.RESULT_CANCELED) {
			c.onCancel();
		} else if (resultCode == Activity.RESULT_OK && values != null && values.getString("access_token") != null) {
			c.onComplete(values);
		} else {
			c.onFailed(new Throwable(values == null ? "no answer from the Mingdao client" : values.getString("error")));
		}
	}
}
