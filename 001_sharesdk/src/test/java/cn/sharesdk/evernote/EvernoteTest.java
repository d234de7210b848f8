/*
 * Runs the Evernote platform against an EvernoteServer mounted for sandbox.evernote.com, with the
 * consumer key, secret and host set as dev info and Events as the listener. The tests drive the
 * authorize page by handing the callback URL straight to the page's WebViewClient. They then check
 * the reported action numbers, the values kept in the platform's db, and the notes and notebooks
 * the server recorded. login() authorizes and empties the log first, so later awaits count from
 * the test's own first report.
 */
package cn.sharesdk.evernote;

import static cn.sharesdk.standin.EvernoteServer.str;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.sharesdk.Events;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.standin.Device;
import cn.sharesdk.standin.EvernoteServer;
import cn.sharesdk.standin.StandInServer;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class EvernoteTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private StandInServer server;
	private EvernoteServer evernoteServer;
	private Evernote evernote;
	private final Events events = new Events();

	@Before
	public void setUp() throws Exception {
		// Runs before new Evernote below, so the platform is not one left from an earlier test
		// with other dev info.
		Events.reset(EvernotePlatform.class);
		server = new StandInServer();
		// The key and secret match the dev info set below, and the server keeps the accounts and
		// notes the assertions read.
		evernoteServer = server.add("sandbox.evernote.com", new EvernoteServer("en-key", "en-secret"));
		HashMap<String, Object> info = new HashMap<String, Object>();
		info.put("ConsumerKey", "en-key");
		info.put("ConsumerSecret", "en-secret");
		info.put("Host", "sandbox.evernote.com");
		ShareSDK.setPlatformDevInfo(Evernote.NAME, info);
		evernote = new Evernote(app);
		evernote.setPlatformActionListener(events);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** waits for the authorize page's URL, then sends the page to the callback the user approved (or the one given) */
	private String approve(String callback) {
		Activity page = Device.launchPage();
		WebView webView = Device.webView(page);
		// The URL carries an oauth_token, so it appears only once the request token has come back,
		// and await polls until then.
		Device.await(() -> shadowOf(webView).getLastLoadedUrl() != null);
		String url = shadowOf(webView).getLastLoadedUrl();
		if (callback == null) {
			// With no callback given, the server approves the token and answers the callback URL
			// to follow.
			callback = evernoteServer.approve(Uri.parse(url).getQueryParameter("oauth_token"));
		}
		// Stands in for the page following the redirect: the client must claim the URL and close
		// the page.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, callback));
		assertTrue(page.isFinishing());
		return url;
	}

	private EvernoteServer.Account login() {
		evernote.authorize();
		approve(null);
		assertEquals("complete 1", events.await(1));
		// Cleared so that a test's events.await(1) waits for its own first report, not the
		// login's.
		events.log.clear();
		return evernoteServer.accounts.get("evernote-user");
	}

	/** confirms the dialog shown */
	private ShadowActivity confirm() {
		ShadowActivity page = shadowOf(Device.launchPage());
		// Walks from the content view's parent to its first child and clicks that layout's last
		// child as the confirming control.
		ViewGroup layout = (ViewGroup) ((ViewGroup) page.getContentView().getParent()).getChildAt(0);
		layout.getChildAt(layout.getChildCount() - 1).performClick();
		return page;
	}

	private static List<String> strings(Object list) {
		return ((List<?>) list).stream().map(EvernoteServer::str).collect(Collectors.toList());
	}

	@Test
	public void authorizeSwapsTheApprovedRequestTokenAndKeepsTheNoteStore() {
		evernote.authorize();
		String url = approve(null);
		// The authorize URL holds just the request token, made of hex digits and dashes.
		assertTrue(url, url.matches("https://sandbox.evernote.com/OAuth.action\\?oauth_token=[-0-9a-f]+"));
		assertEquals("complete 1", events.await(1));
		// The token prefix names shard s1 and user 1, which match the userid and note store URL
		// kept beside it.
		assertTrue(evernote.getDb().getToken().startsWith("S=s1:U=1:"));
		assertEquals("1", evernote.getDb().get("userid"));
		assertEquals("https://sandbox.evernote.com/shard/s1/notestore", evernote.getDb().get("notestoreUrl"));
		// the user declined: no verifier
		evernote.authorize();
		// A callback whose query has an oauth_token but no oauth_verifier is reported as a cancel,
		// not an error.
		approve("en-oauth://callback?oauth_token=declined");
		assertEquals("cancel 1", events.await(2));
	}

	@Test
	public void shareWithoutTheClientCreatesTheNoteWithItsImageAndTags() throws Exception {
		File image = File.createTempFile("photo", ".png");
		byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
		Files.write(image.toPath(), png);
		Platform.ShareParams sp = new Platform.ShareParams();
		sp.setTitle("A title");
		sp.setText("Tom & Jerry <3");
		sp.setImagePath(image.getPath());
		sp.setTags(new String[] {"x", "y"});
		evernote.share(sp);
		// No token is stored yet, so share first opens the authorize page, and the note is created
		// after approval.
		approve(null);
		assertEquals("complete 8", events.await(1));
		assertEquals(sp, events.res.get("ShareParams"));
		TreeMap<Integer, Object> note = evernoteServer.accounts.get("evernote-user").notes.get(0);
		assertEquals(str(note.get(1)), events.res.get("guid"));
		assertEquals("A title", str(note.get(2)));
		// %032x pads the MD5 to 32 hex digits, so a digest whose first byte is 0x0a keeps its
		// leading zero.
		String hash = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(png)));
		// The text is escaped, & to &amp; and < to &lt;, and the image appears as en-media with
		// the same hash as the resource.
		assertTrue(str(note.get(3)).endsWith("<en-note><p>Tom &amp; Jerry &lt;3</p><p><en-media type=\"image/png\" hash=\"" + hash + "\"/></p></en-note>"));
		// Fields are read by their numbers in the server's TreeMap, and the resource's data holds
		// the bytes and their MD5.
		Map<?, ?> resource = (Map<?, ?>) ((List<?>) note.get(13)).get(0);
		Map<?, ?> data = (Map<?, ?>) resource.get(3);
		assertArrayEquals(png, (byte[]) data.get(3));
		assertEquals(hash, String.format("%032x", new BigInteger(1, (byte[]) data.get(1))));
		assertEquals("image/png", str(resource.get(4)));
		assertEquals(image.getName(), str(((Map<?, ?>) resource.get(11)).get(10)));
		assertEquals(Arrays.asList("x", "y"), strings(note.get(15)));
	}

	@Test
	public void shareNamingANotebookCreatesItElseFindsIt() {
		EvernoteServer.Account account = login();
		Evernote.ShareParams sp = new Evernote.ShareParams();
		sp.setText("text");
		sp.notebook = "Trips";
		evernote.share(sp);
		assertEquals("complete 8", events.await(1));
		evernote.share(sp);
		assertEquals("complete 8", events.await(2));
		// One notebook was there before, and the second share found Trips instead of creating
		// another.
		assertEquals(2, account.notebooks.size());
		TreeMap<Integer, Object> trips = account.notebooks.get(1);
		assertEquals("Trips", str(trips.get(2)));
		assertEquals(str(trips.get(1)), events.res.get("notebookGuid"));
		assertEquals(str(trips.get(1)), str(account.notes.get(0).get(11)));
		assertEquals(str(trips.get(1)), str(account.notes.get(1).get(11)));
	}

	@Test
	public void shareWithTheClientHandsTheNoteToItsCreateNewNoteActivity() throws Throwable {
		IntentFilter filter = new IntentFilter("com.evernote.action.CREATE_NEW_NOTE");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// A client with a CREATE_NEW_NOTE activity makes share ask for confirmation and then start
		// that activity.
		Device.installApp("com.evernote", 1, "1.0", filter);
		EvernoteServer.Account account = login();
		Platform.ShareParams sp = new Platform.ShareParams();
		sp.setTitle("A title");
		sp.setText("Some text");
		sp.setTags(new String[] {"x", "y"});
		evernote.share(sp);
		ShadowActivity page = confirm();
		Intent intent = page.getNextStartedActivityForResult().intent;
		assertEquals("com.evernote.action.CREATE_NEW_NOTE", intent.getAction());
		assertEquals("A title", intent.getStringExtra(Intent.EXTRA_TITLE));
		assertEquals("Some text", intent.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Arrays.asList("x", "y"), intent.getStringArrayListExtra("TAG_NAME_LIST"));
		// The client's OK result with NOTE_GUID is reported once, carrying the extras and the
		// ShareParams.
		page.receiveResult(intent, Activity.RESULT_OK, new Intent().putExtra("NOTE_GUID", "n1"));
		assertEquals("[complete 8]", events.log.toString());
		assertEquals("n1", events.res.get("NOTE_GUID"));
		assertEquals(sp, events.res.get("ShareParams"));
		// a notebook name: the client gets the notebook's guid
		Evernote.ShareParams named = new Evernote.ShareParams();
		named.notebook = "Trips";
		evernote.share(named);
		intent = confirm().getNextStartedActivityForResult().intent;
		// The guid is that of the account's second notebook, which exists by the time the client
		// is started.
		assertEquals(str(account.notebooks.get(1).get(1)), intent.getStringExtra("NOTEBOOK_GUID"));
	}

	@Test
	public void showUserReadsTheUserOrAPublicProfileAndReportsExceptionReplies() {
		login();
		// With no stored user id, showUser(null) asks for the authorized user and stores userid
		// again.
		evernote.getDb().putUserId(null);
		evernote.showUser(null);
		assertEquals("complete 4", events.await(1));
		assertEquals("evernote-user", events.res.get("username"));
		assertEquals("evernote-user", evernote.getDb().get("nickname"));
		assertEquals("1", evernote.getDb().get("userid"));
		evernoteServer.account("someone");
		evernote.showUser("someone");
		assertEquals("complete 4", events.await(2));
		assertEquals("someone", events.res.get("username"));
		assertEquals(2, events.res.get("userId"));
		evernote.showUser("nobody");
		assertEquals("error 4", events.await(3));
		assertEquals("EDAMNotFoundException: User.username nobody", events.error.getMessage());
		// A token the server never issued makes its calls fail with INVALID_AUTH.
		evernote.getDb().putToken("unknown");
		evernote.showUser(null);
		assertEquals("error 4", events.await(4));
		assertEquals("EDAMUserException: INVALID_AUTH authenticationToken", events.error.getMessage());
	}
}
