/*
 * Keeps one process-wide API object holding the app key, secret, redirect URI, token and expiry
 * used for Mingdao calls, and Mingdao fills these through the setters before authorizing or
 * acting. authorizeWithFallback chooses between the installed app, through an SSOListener, and the
 * inherited b path. requestAccessToken exchanges a code for a token response. fetchUserDetail
 * reads profile maps, which saveUserInfo flattens into PlatformDb keys, including JSON arrays of
 * work and education entries. showShareDialog builds a share URL and opens it in a
 * MingdaoSharePage.
 */
package cn.sharesdk.mingdao;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.authorize.SSOListener;
import cn.sharesdk.framework.authorize.b;
import cn.sharesdk.framework.authorize.f;
import cn.sharesdk.framework.utils.a;
import cn.sharesdk.framework.utils.d;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MingdaoApi extends cn.sharesdk.framework.h {
	private static MingdaoApi instance;
	private String appKey;
	private String appSecret;
	private String accessToken;
	private SimpleDateFormat dateFormat;
	private long expiresAt;
	private String redirectUri;
	private cn.sharesdk.framework.network.k networkHelper;

	/**
	 * Only the first call's platform is used, and later calls return the same object whatever they
	 * pass, so every field here is shared state that callers overwrite.
	 */
	public static synchronized MingdaoApi getInstance(Platform platform) {
		if (instance == null) {
			instance = new MingdaoApi(platform);
		}
		return instance;
	}

	private MingdaoApi(Platform platform) {
		super(platform);
		networkHelper = cn.sharesdk.framework.network.k.a();
	}

	public void setAppKeySecret(String appKey, String appSecret) {
		this.appKey = appKey;
		this.appSecret = appSecret;
	}

	public String getRedirectUri() {
		return redirectUri;
	}

	public void setRedirectUri(String redirectUri) {
		this.redirectUri = redirectUri;
	}

	/**
	 * The app counts as installed only when package com.mingdao exists with versionCode 37 or
	 * higher; a missing package makes getPackageInfo throw, which is logged and yields false.
	 */
	public boolean isMingdaoAppInstalled() {
		boolean installed = false;
		try {
			PackageManager pm = a_3.getContext().getPackageManager();
			PackageInfo pi = pm.getPackageInfo("com.mingdao", 0);
			if (pi == null) {
				return false;
			}
			installed = pi.versionCode >= 37;
		} catch (Throwable t) {
			cn.sharesdk.framework.utils.e.c(t);
			return false;
		}
		return installed;
	}

	/**
	 * The processor copies the current key, secret and redirect URI, so these must already be set
	 * when SSO starts.
	 */
	public f getSSOProcessor(cn.sharesdk.framework.authorize.e auth) {
		MingdaoSSOProcessor processor = new MingdaoSSOProcessor(auth);
		processor.setAppKeySecret(appKey, appSecret);
		processor.setRedirectUri(redirectUri);
		processor.a(1);
		return processor;
	}
	
	/**
	 * An explicit disable and an absent app both go straight to b with the caller's listener. When
	 * the app is present, an SSO failure is logged and falls back to that same b call, while
	 * completion and cancel pass straight through.
	 */
	public void authorizeWithFallback(final AuthorizeListener authorizeListener, boolean disableSSO) {
		if (disableSSO) {
			b(authorizeListener);
			return;
		}
		if (!isMingdaoAppInstalled()) {
			b(authorizeListener);
		} else {
			a(new SSOListener() {
				public void onFailed(Throwable t) {
					cn.sharesdk.framework.utils.e.c(t);
					b(authorizeListener);
				}

				public void onComplete(Bundle values) {
					authorizeListener.onComplete(values);
				}

				@Override
				public void onCancel() {
					authorizeListener.onCancel();
					
				}
			});
		}
	}

	public String getAuthorizeUrl() {
		ShareSDK.logApiEvent("/oauth2/authorize", c());
		return "https://api.mingdao.com/oauth2/authorize?app_key=" + appKey
				+ "&redirect_uri=" + redirectUri + "&display=mobile";
	}

	public b getAuthorizeWebviewClient(cn.sharesdk.framework.authorize.g page) {
		return new MingdaoAuthorizeWebviewClient(page);
	}
	
	/**
	 * A null or "0" expiresIn leaves expiresAt untouched. Otherwise the seconds become an absolute
	 * time, so "3600" gives now plus 3,600,000 ms, and a non-numeric string throws
	 * NumberFormatException.
	 */
	public void setTokenAndExpiry(String accessToken, String expiresIn) {
		this.accessToken = accessToken;
		if (expiresIn != null && !expiresIn.equals("0")) {
			long expiresInSecond = Long.parseLong(expiresIn);
			expiresAt = System.currentTimeMillis() + (expiresInSecond * 1000L);
		}
	}
	
	@SuppressWarnings("unchecked")
	public void saveUserInfo(Object user, PlatformDb db) {
		try {
			if (dateFormat == null) {
				dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			}
			if (user instanceof HashMap) {
				HashMap<String, Object> hash = (HashMap<String, Object>) user;
				// String.valueOf turns a missing value into the text "null", and that text is
				// stored as is.
				String name = String.valueOf(hash.get("name"));
				String uid = String.valueOf(hash.get("id"));
				db.putUserId(uid);
				db.put("nickname", name);
				String birth = String.valueOf(hash.get("birth"));
				// The null check is needed because String.valueOf(null) gives "null", which
				// TextUtils.isEmpty would let through. A birth that fails yyyy-MM-dd parsing
				// escapes through rethrow after the id and nickname are already stored;
				// "1990-05-01" stores the milliseconds of local midnight.
				if (hash.get("birth") != null && !TextUtils.isEmpty(birth)) {
					Date dtBirth = dateFormat.parse(birth);
					if (dtBirth != null) {
						long time = dtBirth.getTime();
						db.put("birthday", time + "");
					}
				}
				String iconUrl = String.valueOf(hash.get("avatar"));
				db.put("icon", iconUrl);
				// Mingdao's 1 and 2 are stored as "0" and "1", and anything else, including an
				// absent gender read as "null", becomes "2".
				String gender = String.valueOf(hash.get("gender"));
				
				/*1: male, 2: female*/
				if (gender.equals("1")) {
					db.put("gender", "0");
				} else if (gender.equals("2")) {
					db.put("gender", "1");
				} else {
					db.put("gender", "2");
				}
				
				if (hash.containsKey("grade")) {
					String grade = String.valueOf(hash.get("grade"));
					db.put("snsUserLevel", grade);
				}
				
				try {
					// The first entry always comes from the top-level company, department and job,
					// even when all three are absent; JSONObject.put with a null value drops the
					// key, so that entry can be an empty object.
					JSONArray workExps = new JSONArray();
					JSONObject exp = new JSONObject();
					
					Object company = hash.get("company");
					exp.put("company", company);
					
					Object department = hash.get("department");
					exp.put("dept", department);
					
					Object job = hash.get("job");
					exp.put("position", job);
					
					workExps.put(exp);
					
					if (hash.containsKey("jobs")) {
						ArrayList<HashMap<String, Object>> jobs = (ArrayList<HashMap<String, Object>>) hash.get("jobs");
						for (HashMap<String, Object> mapJob : jobs) {
							JSONObject jexp = new JSONObject();
							jexp.put("company", mapJob.get("name"));
							jexp.put("position", mapJob.get("title"));
							
							final String startDateString = (String) mapJob.get("startDate");
							if (startDateString != null) {
								try {
									String[] fields = startDateString.split("-");
									int y = Integer.parseInt(fields[0]);
									int m = Integer.parseInt(fields[1]);
									// "2012-09" becomes 2012*100+9 = 201209, while a string with
									// no month part or with non-digits is logged and stored as 0.
									int startDate = y * 100 + m;
									jexp.put("start_date", startDate);
								} catch(Throwable t) {
									cn.sharesdk.framework.utils.e.c(t);
									jexp.put("start_date", 0);
								}
							}
							
							final String endDateString = (String) mapJob.get("endDate");
							if (endDateString != null) {
								try {
									String[] fields = endDateString.split("-");
									int y = Integer.parseInt(fields[0]);
									int m = Integer.parseInt(fields[1]);
									int endDate = y * 100 + m;
									jexp.put("end_date", endDate);
								} catch(Throwable t) {
									cn.sharesdk.framework.utils.e.c(t);
									jexp.put("end_date", 0);
								}
							}
							
							workExps.put(jexp);
						}
					}
					
					// A failure anywhere in this block, such as jobs not being an ArrayList, is
					// logged and skips storing workJSONArrayStr entirely.
					db.put("workJSONArrayStr", workExps.toString());
				} catch (Throwable t) {
					cn.sharesdk.framework.utils.e.c(t);
				}
				
				try {
					JSONArray eduExps = new JSONArray();
					if (hash.containsKey("educations")) {
						ArrayList<HashMap<String, Object>> educations = (ArrayList<HashMap<String, Object>>) hash.get("educations");
						for (HashMap<String, Object> mapEdu : educations) {
							JSONObject edu = new JSONObject();
							edu.put("background", 0);
							edu.put("school", mapEdu.get("name"));
							
							// Only the year is kept, so "2008-09-01" gives 2008, and background is
							// always 0.
							final String startDateString = (String) mapEdu.get("startDate");
							if (startDateString != null) {
								try {
									String[] fields = startDateString.split("-");
									int y = Integer.parseInt(fields[0]);
									edu.put("year", y);
								} catch(Throwable t) {
									cn.sharesdk.framework.utils.e.c(t);
									edu.put("year", 0);
								}
							}
							
							eduExps.put(edu);
						}
					}
					
					db.put("educationJSONArrayStr", eduExps.toString());
				} catch (Throwable t) {
					cn.sharesdk.framework.utils.e.c(t);
				}
			}
		} catch (Throwable t) {
			// Any other failure is rethrown unchanged, including checked ones such as
			// ParseException.
			throw rethrow(t);
		}
	}

	@SuppressWarnings("unchecked")
	public HashMap<String, Object> fetchUserDetail(String userId) {
		String apiPath = "/passport/detail";
		ArrayList<cn.sharesdk.framework.network.f> params = new ArrayList<cn.sharesdk.framework.network.f>();
		params.add(new cn.sharesdk.framework.network.f("access_token", accessToken));
		params.add(new cn.sharesdk.framework.network.f("format", "json"));
		// Without a userId the signed-in user's /passport/detail is read; with one, /user/detail
		// is queried for that u_id.
		if (userId != null) {
			apiPath = "/user/detail";
			params.add(new cn.sharesdk.framework.network.f("u_id", userId));
		}
		
		String url = "https://api.mingdao.com" + apiPath;
		String ret = networkHelper.a(url, params, (ArrayList) null, null, apiPath, c());
		
		// An empty or null response yields null, which userInfor reports as an error.
		if (!TextUtils.isEmpty(ret)) {
			return new d().a(ret);
		}
		return null;
	}

	public void showShareDialog(String url, String msg, String image, PlatformActionListener listener) {
		StringBuilder sb = new StringBuilder();
		sb.append("http://www.mingdao.com/share?");
		sb.append("url=" + a.c(url, "utf-8") + "&");
		sb.append("appkey=" + appKey + "&");
		if (!TextUtils.isEmpty(msg)) {
			// Titles longer than 2080 characters are cut to 2077 characters plus "...", so a
			// 3000-character message becomes exactly 2080.
			int MAX_LENGTH = 2080;
			if (msg.length() > MAX_LENGTH) {
				msg = msg.substring(0, (MAX_LENGTH - 3)) + "...";
			}
			sb.append("title=" + a.c(msg, "utf-8") + "&");
		}
		// Without an image, the URL ends with the trailing "&" left by the previous parameter.
		if (!TextUtils.isEmpty(image)) {
			sb.append("pic=" + a.c(image, "utf-8"));
		}

		MingdaoSharePage sharer = new MingdaoSharePage();
		sharer.setShareUrl(sb.toString(), false);
		sharer.setPlatformActionListener(listener);
		sharer.show(a_3.getContext(), null);
	}

	/**
	 * The raw response string is returned unparsed, and the API event is logged only after the
	 * request returns.
	 */
	public String requestAccessToken(final Context context, final String code) {
		ArrayList<cn.sharesdk.framework.network.f> params = new ArrayList<cn.sharesdk.framework.network.f>();
		params.add(new cn.sharesdk.framework.network.f("app_key", appKey));
		params.add(new cn.sharesdk.framework.network.f("app_secret", appSecret));
		params.add(new cn.sharesdk.framework.network.f("grant_type", "authorization_code"));
		params.add(new cn.sharesdk.framework.network.f("format", "json"));
		params.add(new cn.sharesdk.framework.network.f("code", code));
		params.add(new cn.sharesdk.framework.network.f("redirect_uri", redirectUri));

		String url = "https://api.mingdao.com/oauth2/access_token";
		String ret = networkHelper.b(url, params, "/oauth2/access_token", c());
		ShareSDK.logApiEvent("/oauth2/access_token", c());
		return ret;
	}

	/** Rethrows any throwable, checked or not, without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the original throwable is thrown as is, and the
		// RuntimeException return type only lets callers write throw rethrow(t).
		throw (T) thrown;
	}
}
