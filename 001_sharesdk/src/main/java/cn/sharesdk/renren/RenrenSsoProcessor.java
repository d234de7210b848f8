/*
 * Signs in to Renren through the Android AccountManager of an installed Renren client. a() picks
 * the phone or pad account type and makes sure an account exists, asking the client to add one if
 * none does. It then calls addAccount again with a JSON token request built from the client id,
 * the scope and device details. The result bundle is rewritten into flat access_token, expires,
 * user_id and mac fields before c.onComplete. Cancellations and errors call a_3.finish() and then
 * the matching callback on c when c is set.
 */
package cn.sharesdk.renren;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import cn.sharesdk.framework.authorize.e;
import cn.sharesdk.framework.utils.R;
import cn.sharesdk.framework.utils.d;

import java.util.HashMap;

public class RenrenSsoProcessor extends cn.sharesdk.framework.authorize.f {

	private String clientId;
	private String scope;

	public RenrenSsoProcessor(e host) {
		super(host);
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	/**
	 * Must run on a thread with a Looper, because the callbacks' Handler is created here, and
	 * a_3.getContext() must be an Activity or the cast fails.
	 */
	@Override
	public void a() {
		String accountType = resolveAccountType();
		if (accountType == null) {
			a_3.finish();
			if (c != null) {
				c.onFailed(new Throwable("You may not have installed Renren client"));
			}
			return;
		}

		final Activity context = (Activity) a_3.getContext();
		final AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccountsByType(accountType);
		final Handler handler = new Handler();
		// With no Renren account yet, the client is first asked to create one, and only the
		// account name from that result is used to build the Account for the token request; if the
		// result bundle is null, nothing further happens.
		if (accounts.length == 0) {
			accountManager.addAccount(accountType, null, null, null, context,
					new AccountManagerCallback<Bundle>() {
						public void run(AccountManagerFuture<Bundle> future) {
							Bundle bundle = null;
							try {
								bundle = future.getResult();
							} catch (OperationCanceledException oce) {
								a_3.finish();
								if (c != null) {
									c.onCancel();
								}
								return;
							} catch (Throwable t) {
								a_3.finish();
								if (c != null) {
									c.onFailed(t);
								}
								return;
							}

							if (bundle != null) {
								String accountName = bundle.getString(AccountManager.KEY_ACCOUNT_NAME);
								Account account = new Account(accountName, accountType);
								addRenrenAccount(accountManager, account, accountType, handler);
							}
						}
					}, handler);
		} else {
			// When several accounts exist, only the first one returned is used.
			addRenrenAccount(accountManager, accounts[0], accountType, handler);
		}
	}

	// picks the account manager of the installed Renren client, or null if none is usable
	private String resolveAccountType() {
		final String phoneClient = "com.renren.mobile.android";
		final String padClient = "com.renren.mobile.apad";
		final String phoneAccMgr = "com.renren.renren_account_manager";
		final String padAccMgr = "com.renren.renren_account_manager_for_hd";
		boolean supportPhone, supportPad;
		try {
			PackageInfo pinfo = a_3.getContext()
					.getPackageManager().getPackageInfo(phoneClient, 0);
			int clientVersion = pinfo.versionCode;
			int requiredCode = 5090200;
			// The phone client needs a versionCode above 5090200 and a major versionName of at
			// least 5: "v5.9.3" splits to "v5", loses the v and parses as 5. A first part that is
			// not a number throws and counts as unsupported, as does a missing package.
			supportPhone = clientVersion > requiredCode;
			if (Integer.parseInt(pinfo.versionName.split("[.]")[0]
					.replace("v", "")) < 5) {
				supportPhone = false;
			}
		} catch (Throwable t) {
			cn.sharesdk.framework.utils.e.c(t);
			supportPhone = false;
		}
		try {
			PackageInfo pinfo = a_3.getContext().getPackageManager()
					.getPackageInfo(padClient, 0);
			// The pad client needs only a versionCode of at least 3000000.
			supportPad = pinfo.versionCode >= 3000000;
		} catch (Throwable t) {
			cn.sharesdk.framework.utils.e.c(t);
			supportPad = false;
		}
		// With both clients usable the screen size decides; with neither, the null return makes
		// a() fail.
		if (supportPhone || supportPad) {
			if (supportPhone && !supportPad) {
				return phoneAccMgr;
			}
			if (!supportPhone && supportPad) {
				return padAccMgr;
			}
			// The screen diagonal is worked out in inches from density, e.g. 1080x1920 at density
			// 3.0 (480 dpi) gives about 4.6; above 5 inches the pad manager is used, else the
			// phone one.
			Resources res = a_3.getContext().getResources();
			int defaultDpi = 160;
			float actualDpi = res.getDisplayMetrics().density * defaultDpi;
			int screenPixelsX = R.getScreenWidth(a_3.getContext());
			int screenPixelsY = R.getScreenHeight(a_3.getContext());
			double physicalSizeX = screenPixelsX / actualDpi;
			double physicalSizeY = screenPixelsY / actualDpi;
			double physicalDiagLen = Math.sqrt(physicalSizeX * physicalSizeX
					+ physicalSizeY * physicalSizeY);
			// A diagonal of exactly 5 inches still gets the phone manager.
			if (physicalDiagLen > 5) {
				return padAccMgr;
			} else {
				return phoneAccMgr;
			}
		}
		return null;
	}

	/**
	 * Passes the JSON request as the authTokenType argument of addAccount and carries the account
	 * in the options. The callback calls a_3.finish() first on every outcome, then stores and
	 * reports the token only when the result bundle is non-null.
	 */
	private void addRenrenAccount(final AccountManager accountManager,
			final Account account, final String accountType, final Handler handler) {
		HashMap<String, Object> tokenMap = new HashMap<String, Object>();
		tokenMap.put("package_name", a_3.getContext().getPackageName());
		tokenMap.put("client_id", clientId);
		tokenMap.put("token_type", "bearer");
		tokenMap.put("client_info", buildClientInfo());
		// scope is added only when set; on the SSO path RenrenApi supplies it space-separated.
		if (!TextUtils.isEmpty(scope)) {
			tokenMap.put("scope", scope);
		}
		d jsonHelp = new d();
		String tokenSeed = jsonHelp.a(tokenMap);

		Bundle args = new Bundle();
		args.putString("API_VERSION", "2.0");
		// The account travels in the options Bundle under these keys, and storeTokenBundle reads
		// key_for_fix_4_0_bug_token when KEY_AUTHTOKEN is absent.
		args.putBoolean("key_for_fix_4_0_bug", true);
		args.putParcelable("key_for_fix_4_0_bug_account", account);

		accountManager.addAccount(accountType, tokenSeed, null,
				args, (Activity) a_3.getContext(), new AccountManagerCallback<Bundle>() {
					public void run(AccountManagerFuture<Bundle> future) {
						a_3.finish();

						Bundle bundle = null;
						try {
							bundle = future.getResult();
						} catch (OperationCanceledException oce) {
							if (c != null) {
								c.onCancel();
							}
							return;
						} catch (Throwable t) {
							if (c != null) {
								c.onFailed(t);
							}
							return;
						}

						if (bundle != null) {
							storeTokenBundle(accountManager, bundle, accountType);
							if (c != null) {
								c.onComplete(bundle);
							}
						}
					}
				}, handler);
	}

	/**
	 * Serializes device details into the client_info JSON; the value from deviceInfo.a() fills
	 * both uniqid and mac, and screen is width x height, e.g. "1080x1920".
	 */
	private String buildClientInfo() {
		HashMap<String, Object> info = new HashMap<String, Object>();
		info.put("model", Build.MODEL);
		cn.sharesdk.framework.utils.b deviceInfo = cn.sharesdk.framework.utils.b.a(a_3.getContext());
		String deviceId = deviceInfo.a();
		info.put("uniqid", deviceId);
		info.put("os", "android_" + Build.VERSION.RELEASE);
		int width = R.getScreenWidth(a_3.getContext());
		int height = R.getScreenHeight(a_3.getContext());
		info.put("screen", width + "x" + height);
		info.put("from", 9600201);
		info.put("sdkkey", "01023000");
		info.put("mac", deviceId);
		info.put("other", deviceInfo.u() + a_3.getContext().getPackageName());
		info.put("version", "2.0");
		return new d().a(info);
	}

	/**
	 * Takes the token from KEY_AUTHTOKEN or the fallback key and invalidates it in AccountManager
	 * so it is not served from the cache again. It then parses the token as JSON and replaces the
	 * bundle contents with flat string fields.
	 */
	private void storeTokenBundle(final AccountManager accountManager, Bundle bundle, final String accountType) {
		String token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
		if (token == null) {
			token = bundle.getString("key_for_fix_4_0_bug_token");
		}
		accountManager.invalidateAuthToken(accountType, token);

		d jsonHelp = new d();
		HashMap<String, Object> tokenMap = jsonHelp.a(token);
		// The bundle is cleared before refilling, so callers see only the fields written below; a
		// key missing from the JSON is stored as the text "null".
		bundle.clear();
		String accessToken = String.valueOf(tokenMap.get("access_token"));
		bundle.putString("access_token", accessToken);
		bundle.putString("expires", String.valueOf(tokenMap.get("expires")));
		// the user id is the part of the access token after the last '-'
		int pos = accessToken.lastIndexOf('-');
		// For example, "abc-123" gives pos 3 and user_id "123"; a token with no dash or a trailing
		// dash leaves user_id unset.
		if (pos > -1 && pos < accessToken.length() - 1) {
			bundle.putString("user_id", accessToken.substring(pos + 1));
		}
		bundle.putString("mac_key", String.valueOf(tokenMap.get("mac_key")));
		bundle.putString("mac_algorithm", String.valueOf(tokenMap.get("mac_algorithm")));
		bundle.putString("scope", String.valueOf(tokenMap.get("scope")));
	}

}
