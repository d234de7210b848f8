/*
 * Runs the Mingdao platform against a MingdaoServer, with an app key, secret and redirect URI set
 * as dev info. Authorization goes either through the web page or through an installed client that
 * answers with an activity result. On the web page, webRedirect() checks the authorize URL and
 * hands the client the redirect carrying the user's answer. Sharing opens a share page whose URL
 * carries the shared values, and showUser fills the db from the authorized user's profile.
 */
package cn.sharesdk.mingdao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.webkit.WebView;

import cn.sharesdk.Events;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.ShareSDKUIShell;
import cn.sharesdk.framework.utils.R;
import cn.sharesdk.standin.Device;
import cn.sharesdk.standin.MingdaoServer;
import cn.sharesdk.standin.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MingdaoTest {
	private static final String REDIRECT = "http://redirect.example/mingdao";
	private final Application app = RuntimeEnvironment.getApplication();
	private final Events events = new Events();
	private StandInServer server;
	private MingdaoServer mingdaoServer;
	private Mingdao mingdao;
	private PlatformDb db;

	@Before
	public void setUp() throws Exception {
		Events.reset(MingdaoApi.class);
		server = new StandInServer();
		mingdaoServer = server.add("api.mingdao.com", new MingdaoServer());
		HashMap<String, Object> info = new HashMap<String, Object>();
		info.put("AppKey", "md-key");
		info.put("AppSecret", "md-secret");
		info.put("RedirectUri", REDIRECT);
		ShareSDK.setPlatformDevInfo(Mingdao.NAME, info);
		mingdao = new Mingdao(app);
		mingdao.setPlatformActionListener(events);
		db = mingdao.getDb();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** the authorize page loads the authorize URL; the user's answer redirects it */
	private void webRedirect(String query) {
		WebView web = Device.webView(Device.launchPage());
		Device.await(() -> shadowOf(web).getLastLoadedUrl() != null);
		// The page loads the authorize URL with app_key, redirect_uri and display=mobile, in that
		// order.
		assertEquals("https://api.mingdao.com/oauth2/authorize?app_key=md-key&redirect_uri=" + REDIRECT + "&display=mobile",
				shadowOf(web).getLastLoadedUrl());
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, REDIRECT + query));
	}

	private String signIn(String account) {
		// The server issues a code for this app key and account, which the platform swaps for the
		// token.
		return "?code=" + mingdaoServer.signIn("md-key", account);
	}

	@Test
	public void authorizeOnTheWebSwapsTheCodeForTheToken() {
		// This client declares no AUTHORIZE activity, so authorize still uses the web page.
		Device.installApp("com.mingdao", 36, "3.6", null);
		mingdao.authorize();
		webRedirect(signIn("u1"));
		assertEquals("complete 1", events.await(1));
		assertTrue(mingdao.isValid());
		// 86400 seconds is one day, the expiry the server grants.
		assertEquals(86400, db.getExpiresIn());
		assertEquals(36, db.get("refresh_token").length());
		// a refusal on the redirect, and a code the server never issued
		mingdao.authorize();
		webRedirect("?error=access_denied");
		assertEquals("error 1", events.await(2));
		mingdao.authorize();
		// The server refuses a code it never issued, and that is reported as an error.
		webRedirect("?code=forged");
		assertEquals("error 1", events.await(3));
	}

	/** authorizes with the client, which answers the result */
	private void client(int resultCode, Intent data) {
		mingdao.authorize();
		ShadowActivity host = shadowOf(Device.launchPage());
		ShadowActivity.IntentForResult started = host.getNextStartedActivityForResult();
		// The client is started for a result with request code 1, aimed at com.mingdao with the
		// app key and redirect URI.
		assertEquals(1, started.requestCode);
		assertEquals("com.mingdao", started.intent.getPackage());
		assertEquals("md-key", started.intent.getStringExtra("app_key"));
		assertEquals(REDIRECT, started.intent.getStringExtra("redirect_uri"));
		// Cleared so the later assertNull sees only activities started after the result.
		shadowOf(app).clearNextStartedActivities();
		host.receiveResult(started.intent, resultCode, data);
	}

	@Test
	public void authorizeThroughTheClientFallsBackToTheWebOnlyWhenItFails() {
		Device.installApp("com.mingdao", 37, "3.7", new IntentFilter("com.mingdao.action.AUTHORIZE"));
		// expires_in arrives as the string 7200 and is stored as the number 7200.
		client(Activity.RESULT_OK, new Intent().putExtra("access_token", "t1").putExtra("expires_in", "7200")
				.putExtra("refresh_token", "r1"));
		assertEquals("complete 1", events.await(1));
		assertEquals("t1", db.getToken());
		assertEquals(7200, db.getExpiresIn());
		assertEquals("r1", db.get("refresh_token"));
		client(Activity.RESULT_CANCELED, null);
		assertEquals("cancel 1", events.await(2));
		// A cancel from the client starts no web page.
		assertNull(shadowOf(app).getNextStartedActivity());
		// An error from the client falls back to the web page, which webRedirect then completes.
		client(Activity.RESULT_OK, new Intent().putExtra("error", "failed"));
		webRedirect(signIn("u1"));
		assertEquals("complete 1", events.await(3));
		// SSO off: the web page at once
		mingdao.SSOSetting(true);
		mingdao.authorize();
		webRedirect(signIn("u1"));
		assertEquals("complete 1", events.await(4));
	}

	private static Platform.ShareParams item(String text) {
		Platform.ShareParams sp = new Platform.ShareParams();
		sp.setText(text);
		sp.setUrl("http://example.com/a");
		return sp;
	}

	/** shares and returns the share page's URL */
	private String sharePage(Platform.ShareParams sp) {
		mingdao.share(sp);
		return shadowOf(Device.webView(Device.launchPage())).getLastLoadedUrl();
	}

	@Test
	public void shareShowsThePageAndReportsHowItEnded() {
		db.putToken("t1");
		Platform.ShareParams sp = item("Hello wörld");
		sp.setUrl("https://shop.example/item?id=9&ref=md");
		mingdao.share(sp);
		WebView web = Device.webView(Device.launchPage());
		String page = shadowOf(web).getLastLoadedUrl();
		// The shared URL is percent-encoded as one query value, and the title is UTF-8
		// form-encoded, with ö as %C3%B6 and the space as +; each pair ends with &.
		assertEquals("http://www.mingdao.com/share?url=https%3A%2F%2Fshop.example%2Fitem%3Fid%3D9%26ref%3Dmd&appkey=md-key&title=Hello+w%C3%B6rld&", page);
		// Decoding the page URL gives back the original shared URL, query and all.
		assertEquals("https://shop.example/item?id=9&ref=md", R.urlToBundle(page).getString("url"));
		// the page leaves the share page for another one on its host: the post is done
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.mingdao.com/feed");
		assertEquals("complete 8", events.await(1));
		assertEquals(sp, events.res.get("ShareParams"));
		mingdao.share(sp);
		web = Device.webView(Device.launchPage());
		// A load error on the share page is reported as a failed share.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", "http://www.mingdao.com/share");
		assertEquals("error 8", events.await(2));
		mingdao.share(sp);
		// Destroying the share page before it finishes reports a cancel.
		Robolectric.buildActivity(ShareSDKUIShell.class, shadowOf(app).getNextStartedActivity()).setup().destroy();
		assertEquals("cancel 8", events.await(3));
		// Three shares give three reports, and none is reported twice.
		assertEquals(3, events.log.size());
	}

	@Test
	public void shareUploadsTheImageAndFillsOrCutsTheText() throws Exception {
		db.putToken("t1");
		File image = File.createTempFile("image", ".png");
		Files.write(image.toPath(), new byte[] {1, 2, 3});
		Platform.ShareParams sp = item("Hi");
		sp.setImagePath(image.getPath());
		// A local image is uploaded first, and the page gets its URL as pic.
		assertEquals(server.url + "/files.sharesdk.example/file/1", R.urlToBundle(sharePage(sp)).getString("pic"));
		// Without text, the title falls back to Shared from my app.
		assertEquals("Shared from my app", R.urlToBundle(sharePage(item(null))).getString("title"));
		// Text longer than the limit is cut: 2081 characters become 2077 plus ..., 2080 in all.
		assertEquals("x".repeat(2077) + "...", R.urlToBundle(sharePage(item("x".repeat(2081)))).getString("title"));
		sp.setUrl(null);
		mingdao.share(sp);
		assertEquals("error 8", events.await(1));
		assertEquals("url is needed", events.error.getMessage());
	}

	@Test
	public void showUserStoresOnlyTheAuthorizedUsersProfile() throws Exception {
		JSONObject user = new JSONObject("{id:'u1',name:'Ming',birth:'1990-02-03',avatar:'http://a.example/u1.png',grade:3,"
				+ "company:'Co',department:'Dev',job:'Eng',jobs:[{name:'Old',title:'Intern',startDate:'2010-07',endDate:'2012-01'}],"
				+ "educations:[{name:'Uni',startDate:'2008-09'}]}");
		// The server holds two profiles, and signing in as u1 makes u1 the authorized user.
		mingdaoServer.register(user);
		mingdaoServer.register(new JSONObject("{id:'u2',name:'Other'}"));
		mingdao.authorize();
		webRedirect(signIn("u1"));
		events.await(1);
		int n = 1;
		// Each pair is the server's gender and the value stored: 1 to 0, 2 to 1, 0 to 2.
		for (int[] gender : new int[][] {{1, 0}, {2, 1}, {0, 2}}) {
			user.put("gender", gender[0]);
			mingdao.showUser(null);
			// n starts at 1 for the authorize report, so the loop awaits reports 2 to 4.
			assertEquals("complete 4", events.await(++n));
			assertEquals(String.valueOf(gender[1]), db.get("gender"));
		}
		assertEquals("Ming", db.get("nickname"));
		assertEquals("u1", db.get("userid"));
		// The birthday is stored as the milliseconds of that date's midnight in the default time
		// zone, as SimpleDateFormat parses it.
		assertEquals(String.valueOf(new SimpleDateFormat("yyyy-MM-dd").parse("1990-02-03").getTime()), db.get("birthday"));
		assertEquals("http://a.example/u1.png", db.get("icon"));
		assertEquals("3", db.get("snsUserLevel"));
		// The current company comes first, then each past job, and yyyy-MM dates become numbers,
		// 2010-07 to 201007.
		assertEquals("[{\"company\":\"Co\",\"dept\":\"Dev\",\"position\":\"Eng\"},{\"company\":\"Old\",\"position\":\"Intern\","
				+ "\"start_date\":201007,\"end_date\":201201}]", db.get("workJSONArrayStr"));
		// An education keeps its school and the year of its start date, 2008-09 to 2008, with
		// background 0.
		assertEquals("[{\"background\":0,\"school\":\"Uni\",\"year\":2008}]", db.get("educationJSONArrayStr"));
		// another user: answered, the db left alone; nobody on record: an empty answer
		mingdao.showUser("u2");
		assertEquals("complete 4", events.await(5));
		assertEquals("Other", ((HashMap<?, ?>) events.res.get("user")).get("name"));
		assertEquals("Ming", db.get("nickname"));
		mingdao.showUser("u3");
		assertEquals("error 4", events.await(6));
		// no birth on record: the rest is still saved
		user.remove("birth");
		user.put("grade", 4);
		mingdao.showUser(null);
		assertEquals("complete 4", events.await(7));
		assertEquals("4", db.get("snsUserLevel"));
	}
}
