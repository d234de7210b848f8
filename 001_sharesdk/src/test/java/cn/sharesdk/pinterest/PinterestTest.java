/*
 * Shares pins by starting an installed Pinterest client, which is installed here with an
 * ACTION_SEND filter for images. Each platform is built after its ClientId is set as dev info. The
 * tests check the started intent's extras and the report given to Events. They also check that
 * nothing is started when the file, the client or the ClientId is missing.
 */
package cn.sharesdk.pinterest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import cn.sharesdk.Events;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.standin.Device;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class PinterestTest {
	private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
	private final Events events = new Events();
	private Pinterest pinterest;

	@Before
	public void setUp() throws Exception {
		// Cleared before the first platform is built below.
		Events.reset(PinterestHelper.class);
		pinterest = pinterest("pin-client");
	}

	private Pinterest pinterest(String clientId) {
		HashMap<String, Object> info = new HashMap<String, Object>();
		info.put("ClientId", clientId);
		// Set before construction, since a new platform knows its ClientId from the start.
		ShareSDK.setPlatformDevInfo(Pinterest.NAME, info);
		Pinterest p = new Pinterest(RuntimeEnvironment.getApplication());
		p.setPlatformActionListener(events);
		return p;
	}

	private static void installClient() {
		IntentFilter pin = IntentFilter.create(Intent.ACTION_SEND, "image/*");
		pin.addCategory(Intent.CATEGORY_DEFAULT);
		Device.installApp("com.pinterest", 1, "1.0", pin);
	}

	@Test
	public void shareStartsTheClientWithThePin() throws Exception {
		installClient();
		File image = File.createTempFile("pin", ".jpg");
		Platform.ShareParams sp = new Platform.ShareParams();
		sp.setText("A pin");
		sp.setImagePath(image.getPath());
		sp.setImageUrl("http://example.com/b.jpg");
		sp.setUrl("http://example.com/a");
		pinterest.share(sp);
		assertEquals("complete 8", events.await(1));
		assertEquals(sp, events.res.get("ShareParams"));
		Intent pin = app.getNextStartedActivity();
		assertEquals("com.pinterest", pin.getPackage());
		// A local image goes as the stream URI, and the image URL extra is then left out.
		assertEquals(Uri.fromFile(image), pin.getParcelableExtra(Intent.EXTRA_STREAM));
		assertNull(pin.getStringExtra("com.pinterest.EXTRA_IMAGE"));
		assertEquals("http://example.com/a", pin.getStringExtra("com.pinterest.EXTRA_URL"));
		assertEquals("A pin", pin.getStringExtra("com.pinterest.EXTRA_DESCRIPTION"));
		// The ClientId travels as the partner id.
		assertEquals("pin-client", pin.getStringExtra("com.pinterest.EXTRA_PARTNER_ID"));
		// a local image that is gone can't be handed over
		assertTrue(image.delete());
		pinterest.share(sp);
		assertEquals("error 8", events.await(2));
		// A missing file is reported as FileNotFoundException, and nothing is started.
		assertTrue(events.error instanceof FileNotFoundException);
		assertNull(app.getNextStartedActivity());
	}

	@Test
	public void deprecatedFieldsAreTheValuesShared() {
		installClient();
		Pinterest.ShareParams sp = new Pinterest.ShareParams();
		sp.setImageUrl("http://example.com/set.jpg");
		sp.setUrl("http://example.com/set");
		// The public fields, set after the setters, are the values that reach the intent.
		sp.imageUrl = "http://example.com/field.jpg";
		sp.url = "http://example.com/field";
		pinterest.share(sp);
		assertEquals("complete 8", events.await(1));
		Intent pin = app.getNextStartedActivity();
		assertEquals("http://example.com/field.jpg", pin.getStringExtra("com.pinterest.EXTRA_IMAGE"));
		assertEquals("http://example.com/field", pin.getStringExtra("com.pinterest.EXTRA_URL"));
	}

	@Test
	public void withoutClientOrClientIdNothingIsStarted() {
		Platform.ShareParams sp = new Platform.ShareParams();
		sp.setImageUrl("http://example.com/a.jpg");
		// No client is installed yet, so isValid is false.
		assertFalse(pinterest.isValid());
		pinterest.share(sp);
		assertEquals("error 8", events.await(1));
		assertTrue(events.error instanceof PinterestClientNotExistException);
		installClient();
		// a new platform knows its ClientId before any action
		assertTrue(pinterest("pin-client").isValid());
		// An empty ClientId fails the same way even with the client installed.
		pinterest("").share(sp);
		assertEquals("error 8", events.await(2));
		assertTrue(events.error instanceof PinterestClientNotExistException);
		assertNull(app.getNextStartedActivity());
	}
}
