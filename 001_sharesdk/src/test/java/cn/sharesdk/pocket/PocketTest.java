package cn.sharesdk.pocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.webkit.WebView;

import cn.sharesdk.Events;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.standin.Device;
import cn.sharesdk.standin.PocketServer;
import cn.sharesdk.standin.StandInServer;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PocketTest {
	private StandInServer server;
	private PocketServer pocketServer;
	private Pocket pocket;
	private final Events events = new Events();

	@Before
	public void setUp() throws Exception {
		Events.reset(PocketApi.class);
		server = new StandInServer();
		pocketServer = server.add("getpocket.com", new PocketServer());
		HashMap<String, Object> info = new HashMap<String, Object>();
		info.put("ConsumerKey", "pocket-key");
		// This is set before the Pocket is built, because the platform's constructor reads its dev
		// info.
		ShareSDK.setPlatformDevInfo(Pocket.NAME, info);
		pocket = new Pocket(RuntimeEnvironment.getApplication());
		pocket.setPlatformActionListener(events);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** shows the page, waits for the stand-in's authorize URL and follows the redirect */
	private String approve() {
		Activity page = Device.launchPage();
		WebView webView = Device.webView(page);
		// The authorize URL carries a request token, so it is loaded only after the platform has
		// fetched one; reading it earlier would give null.
		Device.await(() -> shadowOf(webView).getLastLoadedUrl() != null);
		String url = shadowOf(webView).getLastLoadedUrl();
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://redirect.example/pocket"));
		assertTrue(page.isFinishing());
		return url;
	}

	@Test
	public void authorizeSwapsTheRequestTokenForTheAccessToken() {
		pocket.authorize();
		String url = approve();
		assertTrue(url, url.matches("https://getpocket.com/auth/authorize\\?mobile=1&request_token=[-0-9a-f]+&redirect_uri=http://redirect.example/pocket"));
		assertEquals("complete 1", events.await(1));
		assertTrue(pocket.getDb().getToken().length() > 0);
		assertEquals("pocket-user", pocket.getDb().get("nickname"));
		assertTrue(pocket.isValid());
	}

	@Test
	public void shareWaitsForAuthorizationThenAddsTheItem() {
		Platform.ShareParams sp = new Platform.ShareParams();
		sp.setTitle("A title");
		sp.setUrl("http://example.com/a");
		sp.setTags(new String[] {"x", "y"});
		pocket.share(sp);
		assertEquals(0, pocketServer.items.size());
		approve();
		assertEquals("complete 8", events.await(1));
		// There is only one callback: the waiting share is reported under action 8, and the
		// sign-in before it gives no callback of its own.
		assertEquals(1, events.log.size());
		assertEquals(sp, events.res.get("ShareParams"));
		HashMap<String, String> item = pocketServer.items.get(0);
		assertEquals("A title", item.get("title"));
		assertEquals("http://example.com/a", item.get("url"));
		assertEquals("x,y", item.get("tags"));
		assertEquals(pocket.getDb().getToken(), item.get("access_token"));
	}

	@Test
	public void refusedShareIsAnErrorUnderAction8() {
		pocket.getDb().putToken("unknown-token");
		Platform.ShareParams sp = new Platform.ShareParams();
		sp.setUrl("http://example.com/a");
		pocket.share(sp);
		assertEquals("error 8", events.await(1));
		assertEquals("response is null", events.error.getMessage());
		assertEquals(0, pocketServer.items.size());
	}

	@Test
	public void actionsPocketDoesNotOfferAreCancelled() {
		// A token is stored first. Each action is then cancelled under its own number: follow 3,
		// timeline 7, friend list 2, user 4, and the custom call under the caller's 99 rather than
		// ACTION_CUSTOMER.
		pocket.getDb().putToken("token");
		pocket.followFriend("someone");
		pocket.timeline(10, 1);
		pocket.listFriend(10, 1, null);
		pocket.showUser(null);
		pocket.customerProtocol("https://getpocket.com/v3/get", "GET", 99, null, null);
		assertEquals("[cancel 3, cancel 7, cancel 2, cancel 4, cancel 99]", events.log.toString());
	}
}
