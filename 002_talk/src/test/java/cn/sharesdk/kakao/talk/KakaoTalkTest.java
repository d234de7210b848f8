/*
 * Robolectric tests for the KakaoTalk platform, which shares by starting the client app with a
 * kakaolink URI instead of calling a server. The share helper takes the page the platform launches
 * and checks that it started ACTION_SEND for a result with request code 3. It then returns the
 * client's answer to the page and hands back the URI, so the test can read the query the platform
 * built. Without a client installed, both sign-in and share end in
 * KakaoTalkClientNotExistException.
 */
package cn.sharesdk.kakao.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import cn.sharesdk.Events;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.standin.Device;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class KakaoTalkTest {
	private final Events events = new Events();
	/**
	 * Because this is a field, JUnit's new instance per test gives each test its own platform.
	 */
	private final KakaoTalk kakao = new KakaoTalk(RuntimeEnvironment.getApplication());

	/** shares and returns the link the client was started with; the client answers with the extra */
	private Uri share(Platform.ShareParams sp, Intent answer) {
		kakao.share(sp);
		ShadowActivity page = shadowOf(Device.launchPage());
		ShadowActivity.IntentForResult started = page.getNextStartedActivityForResult();
		assertEquals(3, started.requestCode);
		assertEquals(Intent.ACTION_SEND, started.intent.getAction());
		// Extras of the answer show up in the completion result, as "sent" does below.
		page.receiveResult(started.intent, Activity.RESULT_OK, answer);
		return started.intent.getData();
	}

	@Test
	public void shareStartsTheClientWithTheLinkAndCompletesWithItsResult() throws Exception {
		// The installed client must accept ACTION_SEND in the default category with the kakaolink
		// scheme.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("kakaolink");
		Device.installApp("com.kakao.talk", 1, "1.0", filter);
		kakao.setPlatformActionListener(events);

		KakaoTalk.ShareParams sp = new KakaoTalk.ShareParams();
		sp.setText("hello kakao");
		sp.setUrl("http://example.com/a");
		Uri link = share(sp, new Intent().putExtra("sent", "yes"));
		assertEquals("kakaolink", link.getScheme());
		assertEquals("sendurl", link.getHost());
		assertEquals("hello kakao", link.getQueryParameter("msg"));
		assertEquals("http://example.com/a", link.getQueryParameter("url"));
		assertEquals("cn.sharesdk.platforms", link.getQueryParameter("appid"));
		assertEquals("1.0", link.getQueryParameter("appver"));
		assertEquals("2.0", link.getQueryParameter("apiver"));
		// With no site set, appname is "ShareSDK Platforms"; with no install URL, type is link and
		// metainfo is absent.
		assertEquals("ShareSDK Platforms", link.getQueryParameter("appname"));
		assertEquals("link", link.getQueryParameter("type"));
		assertNull(link.getQueryParameter("metainfo"));
		assertEquals("complete 8", events.await(1));
		assertEquals("yes", events.res.get("sent"));
		assertEquals(sp, events.res.get("ShareParams"));

		// an install url makes it an app link with metainfo; the site names the app
		sp.setSite("My site");
		sp.setInstallUrl("market://details?id=x");
		// A null answer still completes the share.
		link = share(sp, null);
		assertEquals("My site", link.getQueryParameter("appname"));
		assertEquals("app", link.getQueryParameter("type"));
		// metainfo is a JSON object holding a "metainfo" array. Its first entry gives the os and
		// the install URL, with executeurl null since none was set.
		JSONObject meta = new JSONObject(link.getQueryParameter("metainfo")).getJSONArray("metainfo").getJSONObject(0);
		assertEquals("android", meta.getString("os"));
		assertEquals("market://details?id=x", meta.getString("installurl"));
		assertTrue(meta.isNull("executeurl"));
		assertEquals("complete 8", events.await(2));

		// a sender handed no callback: the client's return just closes the page
		new KakaoLinkSender(kakao).sendLink("hi", null, null, null, null, null);
		Activity shell = Device.launchPage();
		shadowOf(shell).receiveResult(shadowOf(shell).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertTrue(shell.isFinishing());
	}

	@Test
	public void withoutAClientAuthorizeAndShareReportTheMissingClient() {
		kakao.setPlatformActionListener(events);
		kakao.authorize();
		Platform.ShareParams sp = new Platform.ShareParams();
		sp.setText("hello");
		kakao.share(sp);
		// Sign-in fails under action 1 and the share under action 8, and no activity is started
		// for either.
		assertEquals("[error 1, error 8]", events.log.toString());
		assertTrue(events.error instanceof KakaoTalkClientNotExistException);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
