/*
 * A FakeActivity that previews a note and sends it to the Evernote client. setPlatform and setNote
 * must come before onCreate, which reads title and content to build the preview, Cancel and OK. OK
 * starts CREATE_NEW_NOTE for a result with title, joined text, file Uris, tags and notebook GUID.
 * RESULT_OK completes with the result extras, and onDestroy reports cancel unless that happened.
 * With a listener, each run reports exactly one of complete or cancel.
 */
package cn.sharesdk.evernote;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.FakeActivity;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/** Shows a note; confirmed, it goes to the Evernote client's create-note activity. */
public class ShareDialog extends FakeActivity implements View.OnClickListener {
	private Platform platform;
	private PlatformActionListener listener;
	private String notebookGuid;
	private String title;
	private ArrayList<ResourceBody<?>> content;
	private String[] tags;
	private Button ok;
	/**
	 * Set only on RESULT_OK; onDestroy reads it so a saved note is not also reported as cancelled.
	 */
	private boolean done;

	public void setPlatform(Platform platform, PlatformActionListener listener) {
		this.platform = platform;
		this.listener = listener;
	}

	public void setNote(String notebookGuid, String title, ArrayList<ResourceBody<?>> content, String[] tags) {
		this.notebookGuid = notebookGuid;
		this.title = title;
		this.content = content;
		this.tags = tags;
	}

	public void onCreate() {
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView note = new TextView(activity);
		note.setText(title + "\n" + text() + "\n" + files());
		layout.addView(note);
		Button cancel = new Button(activity);
		cancel.setText(android.R.string.cancel);
		cancel.setOnClickListener(this);
		layout.addView(cancel);
		ok = new Button(activity);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(this);
		layout.addView(ok);
		activity.setContentView(layout);
	}

	private String text() {
		StringBuilder sb = new StringBuilder();
		if (content != null) {
			for (ResourceBody<?> body : content) {
				if (body.data instanceof String) {
					// Only String parts are kept, joined by newlines; parts "a", a File and "b"
					// give "a\nb".
					sb.append(sb.length() > 0 ? "\n" : "").append(body.data);
				}
			}
		}
		return sb.toString();
	}

	private ArrayList<Uri> files() {
		ArrayList<Uri> files = new ArrayList<Uri>();
		if (content != null) {
			for (ResourceBody<?> body : content) {
				if (body.data instanceof File) {
					files.add(Uri.fromFile((File) body.data));
				}
			}
		}
		return files;
	}

	public void onClick(View v) {
		// Any other view, which here is Cancel, just finishes; onDestroy then reports onCancel.
		if (v != ok) {
			finish();
			return;
		}
		Intent intent = new Intent("com.evernote.action.CREATE_NEW_NOTE");
		intent.putExtra(Intent.EXTRA_TITLE, title);
		intent.putExtra(Intent.EXTRA_TEXT, text());
		// With no File parts the stream extra is an empty list.
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files());
		if (tags != null) {
			// Tags are copied into an ArrayList because putStringArrayListExtra takes an
			// ArrayList. With null tags, no tag extra is sent.
			intent.putStringArrayListExtra("TAG_NAME_LIST", new ArrayList<String>(Arrays.asList(tags)));
		}
		intent.putExtra("NOTEBOOK_GUID", notebookGuid);
		// onActivityResult does not check request code 1; any result is handled the same way.
		startActivityForResult(intent, 1);
	}

	/** the client saved the note: complete with its result; otherwise closing reports onCancel */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			done = true;
			HashMap<String, Object> res = new HashMap<String, Object>();
			// Every extra of the result is copied by key into res. With no data or no extras, res
			// stays empty but still completes.
			if (data != null && data.getExtras() != null) {
				for (String key : data.getExtras().keySet()) {
					res.put(key, data.getExtras().get(key));
				}
			}
			if (listener != null) {
				listener.onComplete(platform, Platform.ACTION_SHARE, res);
			}
		}
		finish();
	}

	public void onDestroy() {
		// Runs on any close, so a Cancel, a non-OK result or a back press all end here as
		// onCancel.
		if (!done && listener != null) {
			listener.onCancel(platform, Platform.ACTION_SHARE);
		}
	}
}
