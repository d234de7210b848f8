// The host app's part, run by `mvn -q test -Pexample` and not by the tests: it starts the stand-in
// server with the setting pointing at it, gives each platform its dev info, asks each to share one
// item and prints every callback; a page a platform shows is launched as Android would.
package cn.sharesdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.webkit.WebView;

import cn.sharesdk.evernote.Evernote;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.instapaper.Instapaper;
import cn.sharesdk.kakao.talk.KakaoTalk;
import cn.sharesdk.mingdao.Mingdao;
import cn.sharesdk.pinterest.Pinterest;
import cn.sharesdk.pocket.Pocket;
import cn.sharesdk.renren.Renren;
import cn.sharesdk.standin.Device;
import cn.sharesdk.standin.EvernoteServer;
import cn.sharesdk.standin.InstapaperServer;
import cn.sharesdk.standin.MingdaoServer;
import cn.sharesdk.standin.PocketServer;
import cn.sharesdk.standin.RenrenServer;
import cn.sharesdk.standin.StandInServer;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class Example {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Counts every callback; share waits until this count grows.
	 */
	private int callbacks;

	private final PlatformActionListener printer = new PlatformActionListener() {
		public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
			print(platform, "complete " + action + " " + res);
		}

		public void onError(Platform platform, int action, Throwable t) {
			print(platform, "error " + action + " " + t);
		}

		public void onCancel(Platform platform, int action) {
			print(platform, "cancel " + action);
		}
	};

	/**
	 * Synchronized, so callbacks arriving on more than one thread are each counted once.
	 */
	private synchronized void print(Platform platform, String text) {
		System.out.println(platform.getName() + ": " + text);
		callbacks++;
	}

	private void devInfo(String platform, String... keyValues) {
		HashMap<String, Object> info = new HashMap<String, Object>();
		// Arguments alternate key and value, e.g. ("ConsumerKey", "k") gives {ConsumerKey=k}; an
		// odd count throws on the missing value.
		for (int i = 0; i < keyValues.length; i += 2) {
			info.put(keyValues[i], keyValues[i + 1]);
		}
		ShareSDK.setPlatformDevInfo(platform, info);
	}

	/** shares one item and waits for the callback; a page shown meanwhile is launched and printed */
	private void share(Platform platform, Platform.ShareParams sp, String redirect) {
		// Read before the call, so a callback that arrives during share still counts.
		int before = callbacks;
		platform.setPlatformActionListener(printer);
		platform.share(sp);
		if (redirect != null) {
			Activity page = Device.launchPage();
			WebView webView = Device.webView(page);
			// A page may load a URL or HTML data (a sign-in form), so the wait accepts either.
			Device.await(() -> shadowOf(webView).getLastLoadedUrl() != null || shadowOf(webView).getLastLoadData() != null);
			String url = shadowOf(webView).getLastLoadedUrl();
			System.out.println(platform.getName() + " authorize page loaded " + (url != null ? url : shadowOf(webView).getLastLoadData().data));
			// the user approves or sends the sign-in form: the page loads this URL
			shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect);
		}
		// Waits for any new callback, not necessarily one from this platform.
		Device.await(() -> callbacks > before);
	}

	private static Platform.ShareParams item() {
		Platform.ShareParams sp = new Platform.ShareParams();
		sp.setTitle("ShareSDK platforms");
		sp.setText("Sharing from the example");
		sp.setUrl("http://example.com/article");
		sp.setTags(new String[] {"example", "sharesdk"});
		return sp;
	}

	@Test
	public void run() throws Exception {
		StandInServer server = new StandInServer();

		server.add("getpocket.com", new PocketServer());
		devInfo(Pocket.NAME, "ConsumerKey", "pocket-example-key");
		// Pocket has no token yet, so the share waits for authorization and then adds the item.
		share(new Pocket(app), item(), "http://redirect.example/pocket");

		// the KakaoTalk client, as the device would have it
		IntentFilter kakaoLink = new IntentFilter(Intent.ACTION_SEND);
		kakaoLink.addCategory(Intent.CATEGORY_DEFAULT);
		kakaoLink.addDataScheme("kakaolink");
		// Must be installed before the share, or KakaoTalk reports that no client exists.
		Device.installApp("com.kakao.talk", 1, "1.0", kakaoLink);
		KakaoTalk kakao = new KakaoTalk(app);
		kakao.setPlatformActionListener(printer);
		kakao.share(item());
		ShadowActivity page = shadowOf(Device.launchPage());
		Intent link = page.getNextStartedActivityForResult().intent;
		System.out.println("KakaoTalk client started with " + link.getData());
		// Handing back the result completes the share; the extra shows up in the printed res.
		page.receiveResult(link, Activity.RESULT_OK, new Intent().putExtra("sent", true));

		// the Pinterest client, which takes a pin by ACTION_SEND
		IntentFilter pin = IntentFilter.create(Intent.ACTION_SEND, "image/*");
		pin.addCategory(Intent.CATEGORY_DEFAULT);
		Device.installApp("com.pinterest", 1, "1.0", pin);
		devInfo(Pinterest.NAME, "ClientId", "pinterest-example-id");
		Platform.ShareParams sp = item();
		sp.setImageUrl("http://example.com/picture.jpg");
		share(new Pinterest(app), sp, null);
		// Pinterest hands the pin to the client, so the printed extras are what the client got.
		System.out.println("Pinterest client started with " + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getExtras());
		InstapaperServer instapaper = server.add("www.instapaper.com", new InstapaperServer("instapaper-example-key", "instapaper-example-secret"));
		instapaper.addAccount("reader@example.com", "example-password");
		devInfo(Instapaper.NAME, "ConsumerKey", "instapaper-example-key", "ConsumerSecret", "instapaper-example-secret");
		// The redirect carries the credentials of the account added above.
		share(new Instapaper(app), item(), "instapaper://auth/?ID_SIGN=OWELJSFPWECSFEW&u=reader%40example.com&p=example-password");
		// Mingdao: the web authorize page, the stand-in's sign-in in place of the user's, then the share page
		MingdaoServer mingdaoServer = server.add("api.mingdao.com", new MingdaoServer());
		devInfo(Mingdao.NAME, "AppKey", "md-example-key", "AppSecret", "md-secret", "RedirectUri", "http://redirect.example/mingdao");
		Mingdao mingdao = new Mingdao(app);
		mingdao.setPlatformActionListener(printer);
		mingdao.share(item());
		WebView authPage = Device.webView(Device.launchPage());
		Device.await(() -> shadowOf(authPage).getLastLoadedUrl() != null);
		System.out.println("Mingdao authorize page loaded " + shadowOf(authPage).getLastLoadedUrl());
		// Gives the code a real sign-in would return for this key and user.
		String code = mingdaoServer.signIn("md-example-key", "md-1");
		shadowOf(authPage).getWebViewClient().shouldOverrideUrlLoading(authPage, "http://redirect.example/mingdao?code=" + code);
		// Waits for the next started Intent that names a component, which is the shell holding the
		// share page.
		Device.await(() -> {
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
			return next != null && next.getComponent() != null;
		});
		WebView sharePage = Device.webView(Device.launchPage());
		System.out.println("Mingdao share page loaded " + shadowOf(sharePage).getLastLoadedUrl());
		// the post is done: the page leaves the share page for another page on its host
		shadowOf(sharePage).getWebViewClient().shouldOverrideUrlLoading(sharePage, "http://www.mingdao.com/feed");
		// Renren on the web page (SSO off); the user signs in as the stand-in's account
		RenrenServer renrenServer = server.add("graph.renren.com", new RenrenServer());
		server.add("api.renren.com", renrenServer);
		devInfo(Renren.NAME, "ApiKey", "renren-example-key", "SecretKey", "renren-example-secret");
		// a device grants the manifest's INTERNET permission at install; Robolectric does not
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.INTERNET");
		Renren renren = new Renren(app);
		// SSO off: authorize uses the web page even if a client is installed.
		renren.SSOSetting(true);
		share(renren, item(), "http://graph.renren.com/oauth/login_success.html#access_token="
				+ renrenServer.signIn("240001") + "&expires_in=2592000");
		// Evernote: the user approves on the stand-in, which sends the page to the callback
		EvernoteServer evernoteServer = server.add("sandbox.evernote.com", new EvernoteServer("evernote-example-key", "evernote-example-secret"));
		devInfo(Evernote.NAME, "ConsumerKey", "evernote-example-key", "ConsumerSecret", "evernote-example-secret", "Host", "sandbox.evernote.com");
		// Counted before the share, so a callback that arrives during it is not missed.
		int before = callbacks;
		Evernote evernote = new Evernote(app);
		evernote.setPlatformActionListener(printer);
		evernote.share(item());
		WebView webView = Device.webView(Device.launchPage());
		Device.await(() -> shadowOf(webView).getLastLoadedUrl() != null);
		String url = shadowOf(webView).getLastLoadedUrl();
		System.out.println("Evernote authorize page loaded " + url);
		// approve returns the callback URL for the token taken from the authorize URL.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, evernoteServer.approve(Uri.parse(url).getQueryParameter("oauth_token")));
		Device.await(() -> callbacks > before);

		server.stop();
	}
}
