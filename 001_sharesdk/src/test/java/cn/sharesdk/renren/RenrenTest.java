package cn.sharesdk.renren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebView;

import cn.sharesdk.Events;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.standin.Device;
import cn.sharesdk.standin.RenrenServer;
import cn.sharesdk.standin.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

@RunWith(RobolectricTestRunner.class)
public class RenrenTest {
	/**
	 * The platform checks this permission before signing in. Robolectric does not grant it from
	 * the manifest, so setUp grants it.
	 */
	private static final String INTERNET = "android.permission.INTERNET";
	private StandInServer server;
	private RenrenServer renrenServer;
	private Renren renren;
	private final Events events = new Events();

	/** the Renren client's account authenticator: adds the account, then answers with the token JSON */
	@Implements(AccountManager.class)
	public static class RenrenClient extends ShadowAccountManager {
		/**
		 * This is static because Robolectric makes the shadow instance itself; a test sets it
		 * before calling authorize.
		 */
		static String token;

		@Implementation
		protected AccountManagerFuture<Bundle> addAccount(String type, String tokenSeed, String[] features, Bundle options,
				Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
			addAuthenticator(type);
			// with no activity the shadow's future answers at once; its bundle is the client's answer
			AccountManagerFuture<Bundle> future = super.addAccount(type, tokenSeed, features, options, null, callback, handler);
			try {
				future.getResult().putString(AccountManager.KEY_ACCOUNT_NAME, "renren-user");
				// The second parameter is AccountManager's auth token type, and the token JSON is
				// added only when the platform passes one; 2592000 seconds is 30 days.
				if (tokenSeed != null) {
					future.getResult().putString(AccountManager.KEY_AUTHTOKEN,
							new JSONObject().put("access_token", token).put("expires", 2592000).toString());
				}
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			return future;
		}
	}

	@Before
	public void setUp() throws Exception {
		Events.reset(RenrenApi.class);
		server = new StandInServer();
		renrenServer = server.add("graph.renren.com", new RenrenServer());
		server.add("api.renren.com", renrenServer);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(INTERNET);
		renren = create("renren-key");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Dev info is set before the platform is constructed, since the constructor reads it. A null
	 * apiKey is stored as it is, which authorizeErrors relies on.
	 */
	private Renren create(String apiKey) {
		HashMap<String, Object> info = new HashMap<String, Object>();
		info.put("ApiKey", apiKey);
		info.put("SecretKey", "renren-secret");
		ShareSDK.setPlatformDevInfo(Renren.NAME, info);
		Renren platform = new Renren(RuntimeEnvironment.getApplication());
		platform.setPlatformActionListener(events);
		return platform;
	}

	/** waits for the authorize page's URL, redirects the page with the fragment and returns the URL */
	private String redirect(String fragment) {
		Activity page = Device.launchPage();
		WebView webView = Device.webView(page);
		Device.await(() -> shadowOf(webView).getLastLoadedUrl() != null);
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
				"http://graph.renren.com/oauth/login_success.html#" + fragment));
		assertTrue(page.isFinishing());
		// Calling the client directly loads nothing, so the last loaded URL is still the authorize
		// page.
		return shadowOf(webView).getLastLoadedUrl();
	}

	private void assertSignedIn(String token) {
		assertEquals("complete 1", events.await(1));
		assertEquals(token, renren.getDb().getToken());
		assertEquals(2592000, renren.getDb().getExpiresIn());
		assertEquals("240001", renren.getDb().get("userid"));
	}

	@Test
	public void authorizeOnTheWebWhenNoClientCanSignIn() {
		// Version code 5090201 named v4.9.0 is not used for sign-in, so the web page is shown.
		// authorizeThroughTheRenrenClient installs the same code named v5.9.2 and signs in through
		// the client, so the version name decides.
		Device.installApp("com.renren.mobile.android", 5090201, "v4.9.0", null);
		renren.authorize();
		// The first page the platform starts closes at once; the authorize page is the next one
		// that redirect launches.
		assertTrue(Device.launchPage().isFinishing());
		String token = renrenServer.signIn("240001");
		String url = redirect("access_token=" + token + "&expires_in=2592000&scope=publish_feed");
		assertTrue(url, url.startsWith("https://graph.renren.com/oauth/v2/wap/authorize?client_id=renren-key&redirect_uri="
				+ "http://graph.renren.com/oauth/login_success.html&response_type=token&display=touch&scope=read_user_blog,"));
		assertTrue(url, url.endsWith(",create_album,publish_comment,publish_feed"));
		assertSignedIn(token);
	}

	@Test
	public void authorizeErrors() {
		Renren noKey = create(null);
		// SSOSetting takes "disable", so true turns SSO off for these attempts.
		noKey.SSOSetting(true);
		noKey.authorize();
		assertEquals("apiKey is null", events.error.getMessage());
		renren = create("renren-key");
		renren.SSOSetting(true);
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(INTERNET);
		renren.authorize();
		assertEquals("application does not have the permission to connect the internet", events.error.getMessage());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(INTERNET);
		renren.authorize();
		// access_denied is the user declining, which gives the cancel in the log rather than an
		// error; other errors read "code: description".
		redirect("error=access_denied");
		renren.authorize();
		redirect("error=invalid_scope&error_description=bad");
		assertEquals("invalid_scope: bad", events.error.getMessage());
		assertEquals("[error 1, error 1, cancel 1, error 1]", events.log.toString());
	}

	@Test
	@Config(shadows = RenrenClient.class)
	public void authorizeThroughTheRenrenClient() {
		Device.installApp("com.renren.mobile.android", 5090201, "v5.9.2", null);
		RenrenClient.token = renrenServer.signIn("240001");
		renren.authorize();
		// Launching the platform's page lets it ask the shadowed AccountManager for the account
		// and token; no WebView or redirect is involved.
		Device.launchPage();
		assertSignedIn(RenrenClient.token);
	}

	private static Platform.ShareParams params(String text, String title, String url, String imagePath) {
		Platform.ShareParams sp = new Platform.ShareParams();
		sp.setText(text);
		sp.setTitle(title);
		sp.setUrl(url);
		sp.setImagePath(imagePath);
		return sp;
	}

	private static String photo() throws Exception {
		File file = File.createTempFile("photo", ".jpg");
		Files.write(file.toPath(), new byte[] {1, 2, 3});
		return file.getPath();
	}

	/** the fields of the stand-in's i-th post */
	private String posted(int i, String... fields) {
		StringBuilder sb = new StringBuilder();
		for (String field : fields) {
			sb.append(renrenServer.posts.get(i).get(field)).append(' ');
		}
		return sb.toString().trim();
	}

	@SuppressWarnings("unchecked")
	private Object answered(String field) {
		return ((HashMap<String, Object>) events.res.get("response")).get(field);
	}

	@Test
	public void sharePicksByWhatTheParamsHold() throws Exception {
		// With a stored token, all four shares complete without sign-in.
		renren.getDb().putToken(renrenServer.signIn("240001"));
		renren.share(params("A photo", null, null, photo()));
		renren.share(params("A feed", "Title", "http://example.com/a", null));
		renren.share(params("A link", null, "http://example.com/b", null));
		Platform.ShareParams status = params("A status", null, null, null);
		renren.share(status);
		assertEquals(status, events.res.get("ShareParams"));
		assertEquals("4", answered("id"));
		renren.share(params(null, null, null, null));
		// Params with no text, title, URL or image fail with missing content under action 8.
		assertEquals("[complete 8, complete 8, complete 8, complete 8, error 8]", events.log.toString());
		assertTrue(events.error.getMessage(), events.error.getMessage().contains("missing content"));
		// The API follows the params. An image path gives a photo upload, a title with a URL gives
		// a feed, a URL alone gives a shared link, and text alone gives a status; the feed sends
		// the text as both message and description.
		assertEquals("/v2/photo/upload A photo 3 240001", posted(0, "path", "description", "fileSize", "ownerId"));
		assertEquals("/v2/feed/put A feed Title A feed http://example.com/a", posted(1, "path", "message", "title",
				"description", "targetUrl"));
		assertEquals("/v2/share/url/put A link http://example.com/b", posted(2, "path", "comment", "url"));
		assertEquals("/v2/status/put A status", posted(3, "path", "content"));
	}

	@Test
	public void showUserAndCustomProtocol() throws Exception {
		renren.getDb().putToken(renrenServer.signIn("240001"));
		renren.showUser(null);
		assertEquals("renren-user", answered("name"));
		// showUser(null) fetches the signed-in user and also stores nickname and userid in the db.
		assertEquals("renren-user", renren.getDb().get("nickname"));
		assertEquals("240001", renren.getDb().get("userid"));
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("userId", "240001");
		renren.customerProtocol("https://api.renren.com/v2/user/get", "GET", 99, params, null);
		// This is reported under the caller's action 99, and the id comes back as a number, unlike
		// the photo's fileSize string.
		assertEquals(240001, answered("id"));
		HashMap<String, String> files = new HashMap<String, String>();
		files.put("file", photo());
		renren.customerProtocol("https://api.renren.com/v2/photo/upload", "post", 100, null, files);
		assertEquals("3", answered("fileSize"));
		// Lower-case post was accepted above; PUT gives an error under 101.
		renren.customerProtocol("https://api.renren.com/v2/photo/upload", "PUT", 101, null, files);
		assertEquals("[complete 4, complete 99, complete 100, error 101]", events.log.toString());
	}
}
