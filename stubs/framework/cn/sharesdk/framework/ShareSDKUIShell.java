// Stand-in for the hosting app's framework: the one Activity (declared in the manifest) that shows
// a FakeActivity page.
package cn.sharesdk.framework;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;

public class ShareSDKUIShell extends Activity {
	static final String PAGE = "sharesdk_page";
	static final HashMap<String, FakeActivity> pages = new HashMap<String, FakeActivity>();
	private FakeActivity page;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		page = pages.remove(getIntent().getStringExtra(PAGE));
		page.activity = this;
		page.onCreate();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		page.onActivityResult(requestCode, resultCode, data);
	}

	protected void onDestroy() {
		page.onDestroy();
		super.onDestroy();
	}
}
