package cn.sharesdk.instapaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import cn.sharesdk.Events;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.standin.Device;
import cn.sharesdk.standin.InstapaperServer;
import cn.sharesdk.standin.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstapaperTest {
	private static final String API = "https://www.instapaper.com/api/1/bookmarks/";
	private StandInServer server;
	private InstapaperServer paperServer;
	private Instapaper paper;
	private final Events events = new Events();

	@Before
	public void setUp() throws Exception {
		// Cleared before the platform is built, so it does not reuse an earlier test's API helper.
		Events.reset(InstapaperApi.class);
		server = new StandInServer();
		paperServer = server.add("www.instapaper.com", new InstapaperServer("paper-key", "paper-secret"));
		paperServer.addAccount("alice", "right");
		HashMap<String, Object> info = new HashMap<String, Object>();
		info.put("ConsumerKey", "paper-key");
		info.put("ConsumerSecret", "paper-secret");
		ShareSDK.setPlatformDevInfo(Instapaper.NAME, info);
		paper = new Instapaper(RuntimeEnvironment.getApplication());
		paper.setPlatformActionListener(events);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** shows the page, waits for its sign-in form and sends it as the form would */
	private WebView signIn(String query) {
		WebView webView = Device.webView(Device.launchPage());
		// The form arrives through loadData, not a loaded URL, so the wait is on getLastLoadData.
		Device.await(() -> shadowOf(webView).getLastLoadData() != null);
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "instapaper://auth/?ID_SIGN=OWELJSFPWECSFEW&" + query);
		return webView;
	}

	@SuppressWarnings("unchecked")
	private HashMap<String, Object> answer(int i) {
		// Replies are handed over as a list under fakelist, and i picks an item from it.
		return ((ArrayList<HashMap<String, Object>>) events.res.get("fakelist")).get(i);
	}

	@Test
	public void authorizeSignsInThroughTheLoginForm() {
		paper.authorize();
		// u decodes to <b>alice, which must come back escaped in the form, and p is wrong.
		WebView webView = signIn("u=%3Cb%3Ealice&p=wrong");
		String form = shadowOf(webView).getLastLoadData().data;
		assertTrue(form, form.contains("<form method=\"get\" action=\"instapaper://auth/\">")
				&& form.contains("name=\"ID_SIGN\" value=\"OWELJSFPWECSFEW\"") && form.contains("name=\"p\""));
		// The error page is loaded with a base URL, so the test waits on that second kind of load.
		Device.await(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
		String again = shadowOf(webView).getLastLoadDataWithBaseURL().data;
		assertTrue(again, again.contains(">Wrong email, username or password.<") && again.contains("name=\"u\" value=\"&lt;b&gt;alice\""));
		Activity page = (Activity) webView.getContext();
		// A wrong password keeps the page open and reports nothing to the listener.
		assertFalse(page.isFinishing());
		assertTrue(events.log.isEmpty());
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "instapaper://auth/?ID_SIGN=OWELJSFPWECSFEW&u=alice&p=right");
		assertEquals("complete 1", events.await(1));
		assertTrue(page.isFinishing());
		// The token and the secret are 32 characters each, as the server issues them.
		assertEquals(32, paper.getDb().getToken().length());
		assertEquals(32, paper.getDb().getTokenSecret().length());
	}

	@Test
	public void shareSignsInThenAddsTheBookmark() {
		Platform.ShareParams sp = new Platform.ShareParams();
		sp.setUrl("http://example.com/a");
		sp.setTitle("A title");
		sp.setText("Some text");
		paper.share(sp);
		signIn("u=alice&p=right");
		assertEquals("complete 8", events.await(1));
		assertEquals(sp, events.res.get("ShareParams"));
		assertEquals("{bookmark_id=1, description=Some text, title=A title, type=bookmark, url=http://example.com/a}",
				new java.util.TreeMap<String, Object>(answer(0)).toString());
		Platform.ShareParams noUrl = new Platform.ShareParams();
		noUrl.setTitle("No url");
		paper.share(noUrl);
		assertEquals("error 8", events.await(2));
		// A share without a URL fails with code 1240 in the message and adds no bookmark.
		assertTrue(events.error.getMessage(), events.error.getMessage().contains("1240"));
		assertEquals(1, paperServer.bookmarks.size());
	}

	@Test
	public void showUserStoresNicknameAndId() {
		paper.showUser(null);
		signIn("u=alice&p=right");
		assertEquals("complete 4", events.await(1));
		assertEquals("alice", answer(0).get("username"));
		assertEquals("alice", paper.getDb().get("nickname"));
		assertEquals("1", paper.getDb().get("userid"));
	}

	@Test
	public void customerProtocolSendsSignedGetAndPostRequests() throws Exception {
		File content = File.createTempFile("page", ".html");
		Files.write(content.toPath(), "<p>Saved</p>".getBytes());
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("url", "http://example.com/b");
		HashMap<String, String> files = new HashMap<String, String>();
		files.put("content", content.getPath());
		// The files map names a form field and a path, and the file's text becomes the bookmark's
		// content.
		paper.customerProtocol(API + "add", "POST", 20, params, files);
		signIn("u=alice&p=right");
		assertEquals("complete 20", events.await(1));
		assertEquals("<p>Saved</p>", paperServer.bookmarks.get(0).get("content"));
		paper.customerProtocol(API + "list", "GET", 21, params, null);
		assertEquals("complete 21", events.await(2));
		// The list reply starts with the user item and then the bookmarks, so index 1 is the one
		// added.
		assertEquals("user", answer(0).get("type"));
		assertEquals("http://example.com/b", answer(1).get("url"));
		// Empty params send no url, and the server's Invalid URL message is passed to onError.
		paper.customerProtocol(API + "add", "POST", 22, new HashMap<String, Object>(), null);
		assertEquals("error 22", events.await(3));
		assertTrue(events.error.getMessage(), events.error.getMessage().contains("Invalid URL specified"));
		// Null params and null files do not throw, and the failure comes back through onError as
		// action 23.
		paper.customerProtocol(API + "list", "PUT", 23, null, null);
		assertEquals("error 23", events.await(4));
		assertEquals("response is null", events.error.getMessage());
	}
}
