// Stand-in for the hosting app's framework: OAuth 1.0a with HMAC-SHA1 (RFC 5849).
package cn.sharesdk.framework.utils;

import android.text.TextUtils;
import android.util.Base64;

import cn.sharesdk.framework.network.f;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class g {
	/** the held values */
	public static class a {
		/** consumer key */
		public String a;
		/** consumer secret */
		public String b;
		/** token */
		public String c;
		/** token secret */
		public String d;
		/** callback */
		public String e;
	}

	private final a values = new a();
	private final Random random = new Random();

	public void a(String consumerKey, String consumerSecret, String callback) {
		values.a = consumerKey;
		values.b = consumerSecret;
		values.e = callback;
	}

	public void a(String token, String tokenSecret) {
		values.c = token;
		values.d = tokenSecret;
	}

	public a a() {
		return values;
	}

	/** the signed oauth parameters of a POST */
	public ArrayList<f> a(String url, ArrayList<? extends f> params) {
		return sign("POST", url, params);
	}

	/** the signed oauth parameters of a GET */
	public ArrayList<f> b(String url, ArrayList<? extends f> params) {
		return sign("GET", url, params);
	}

	/** the request headers: Authorization, then the form Content-Type */
	public ArrayList<f> a(ArrayList<? extends f> oauthParams) {
		StringBuilder sb = new StringBuilder("OAuth ");
		for (f param : oauthParams) {
			if (sb.length() > 6) {
				sb.append(", ");
			}
			sb.append(encode(param.a)).append("=\"").append(encode(String.valueOf(param.b))).append('"');
		}
		ArrayList<f> headers = new ArrayList<f>();
		headers.add(new f<String>("Authorization", sb.toString()));
		headers.add(new f<String>("Content-Type", "application/x-www-form-urlencoded"));
		return headers;
	}

	private ArrayList<f> sign(String method, String url, ArrayList<? extends f> params) {
		ArrayList<f> oauth = new ArrayList<f>();
		oauth.add(new f<String>("oauth_consumer_key", values.a));
		oauth.add(new f<String>("oauth_nonce", String.valueOf(Math.abs(random.nextLong()))));
		oauth.add(new f<String>("oauth_signature_method", "HMAC-SHA1"));
		oauth.add(new f<String>("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000)));
		if (!TextUtils.isEmpty(values.c)) {
			oauth.add(new f<String>("oauth_token", values.c));
		}
		oauth.add(new f<String>("oauth_version", "1.0"));
		try {
			oauth.add(new f<String>("oauth_signature", signature(method, url, oauth, params, values.b, values.d)));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return oauth;
	}

	/** HMAC-SHA1 of the signature base string, base64 */
	public static String signature(String method, String url, ArrayList<? extends f> oauth, ArrayList<? extends f> params,
			String consumerSecret, String tokenSecret) throws Exception {
		ArrayList<String> pairs = new ArrayList<String>();
		for (ArrayList<? extends f> list : new ArrayList[] {oauth, params}) {
			if (list != null) {
				for (f param : list) {
					pairs.add(encode(param.a) + "=" + encode(param.b == null ? "" : String.valueOf(param.b)));
				}
			}
		}
		Collections.sort(pairs);
		URL u = new URL(url);
		String base = method + "&" + encode(u.getProtocol() + "://" + u.getAuthority().toLowerCase() + u.getPath()) + "&"
				+ encode(TextUtils.join("&", pairs));
		String key = encode(consumerSecret == null ? "" : consumerSecret) + "&" + encode(tokenSecret == null ? "" : tokenSecret);
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key.getBytes("utf-8"), "HmacSHA1"));
		return Base64.encodeToString(mac.doFinal(base.getBytes("utf-8")), Base64.NO_WRAP);
	}

	/** RFC 3986 percent-encoding */
	public static String encode(String text) {
		return cn.sharesdk.framework.utils.a.c(text == null ? "" : text, "utf-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}
}
