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
import cn.sharesdk.kakao.talk.KakaoTalk;
import cn.sharesdk.pocket.Pocket;
import cn.sharesdk.standin.Device;
import cn.sharesdk.standin.EvernoteServer;
import cn.sharesdk.standin.PocketServer;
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

	private synchronized void print(Platform platform, String text) {
		System.out.println(platform.getName() + ": " + text);
		callbacks++;
	}

	private void devInfo(String platform, String... keyValues) {
		HashMap<String, Object> info = new HashMap<String, Object>();
		for (int i = 0; i < keyValues.length; i += 2) {
			info.put(keyValues[i], keyValues[i + 1]);
		}
		ShareSDK.setPlatformDevInfo(platform, info);
	}

	/** shares one item and waits for the callback; a page shown meanwhile is launched and printed */
	private void share(Platform platform, Platform.ShareParams sp, String redirect) {
		int before = callbacks;
		platform.setPlatformActionListener(printer);
		platform.share(sp);
		if (redirect != null) {
			Activity page = Device.launchPage();
			WebView webView = Device.webView(page);
			Device.await(() -> shadowOf(webView).getLastLoadedUrl() != null);
			System.out.println(platform.getName() + " authorize page loaded " + shadowOf(webView).getLastLoadedUrl());
			// the user approves: the page is redirected
			shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect);
		}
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
		share(new Pocket(app), item(), "http://redirect.example/pocket");

		// the KakaoTalk client, as the device would have it
		IntentFilter kakaoLink = new IntentFilter(Intent.ACTION_SEND);
		kakaoLink.addCategory(Intent.CATEGORY_DEFAULT);
		kakaoLink.addDataScheme("kakaolink");
		Device.installApp("com.kakao.talk", 1, "1.0", kakaoLink);
		KakaoTalk kakao = new KakaoTalk(app);
		kakao.setPlatformActionListener(printer);
		kakao.share(item());
		ShadowActivity page = shadowOf(Device.launchPage());
		Intent link = page.getNextStartedActivityForResult().intent;
		System.out.println("KakaoTalk client started with " + link.getData());
		page.receiveResult(link, Activity.RESULT_OK, new Intent().putExtra("sent", true));

		// Evernote: the user approves on the stand-in, which sends the page to the callback
		EvernoteServer evernoteServer = server.add("sandbox.evernote.com", new EvernoteServer("evernote-example-key", "evernote-example-secret"));
		devInfo(Evernote.NAME, "ConsumerKey", "evernote-example-key", "ConsumerSecret", "evernote-example-secret", "Host", "sandbox.evernote.com");
		int before = callbacks;
		Evernote evernote = new Evernote(app);
		evernote.setPlatformActionListener(printer);
		evernote.share(item());
		WebView webView = Device.webView(Device.launchPage());
		Device.await(() -> shadowOf(webView).getLastLoadedUrl() != null);
		String url = shadowOf(webView).getLastLoadedUrl();
		System.out.println("Evernote authorize page loaded " + url);
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, evernoteServer.approve(Uri.parse(url).getQueryParameter("oauth_token")));
		Device.await(() -> callbacks > before);

		server.stop();
	}
}
