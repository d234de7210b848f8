/*
 * Evernote as a Platform, driven through the shared EvernotePlatform instance. doAuthorize gives
 * that instance the consumer key, secret and host, then runs its OAuth flow, and the callback
 * saves the token, user id and note store URL into db. checkAuthorize either points the instance
 * at the host and the stored note store URL, or starts innerAuthorize. doShare builds the note
 * from text and a local image. It then hands the note to the installed client or creates it
 * directly, and both paths report through one wrapper listener. Following, timeline, friend list
 * and custom requests only report onCancel.
 */
package cn.sharesdk.evernote;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.statistics.b.f;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/** Evernote: authorizes, shares a note and shows a user; the other actions are cancelled. */
public class Evernote extends Platform {
	/**
	 * Evernote's simple class name, "Evernote", which getName returns.
	 */
	public static final String NAME = Evernote.class.getSimpleName();

	/** Evernote's own share params */
	public static class ShareParams extends Platform.ShareParams {
		/** the notebook's display name: found, else created */
		public String notebook;
	}

	/**
	 * consumerKey, consumerSecret and host come from local dev info in initDevInfo, or are
	 * replaced by setNetworkDevinfo; doAuthorize and checkAuthorize read them.
	 */
	private String consumerKey;
	private String consumerSecret;
	private String host;

	public Evernote(Context context) {
		super(context);
	}

	protected int getPlatformId() {
		return 12;
	}

	public String getName() {
		return NAME;
	}

	public int getVersion() {
		return 1;
	}

	protected void initDevInfo(String platform) {
		consumerKey = getDevinfo("ConsumerKey");
		consumerSecret = getDevinfo("ConsumerSecret");
		host = getDevinfo("Host");
	}

	protected void setNetworkDevinfo() {
		// Each call names the network key and the local dev-info key for the same value, for
		// example "consumer_key" and "ConsumerKey".
		consumerKey = getNetworkDevinfo("consumer_key", "ConsumerKey");
		consumerSecret = getNetworkDevinfo("consumer_secret", "ConsumerSecret");
		host = getNetworkDevinfo("host", "Host");
	}

	/** The note store URL goes to the API as well, for the action that waited for authorization. */
	protected void doAuthorize(String[] permissions) {
		final EvernotePlatform api = EvernotePlatform.getInstance(this);
		// The keys and endpoints go onto the shared instance before authorize, so the OAuth flow
		// runs against this host.
		api.storeToken(consumerKey, consumerSecret);
		api.initEndpoints(host);
		api.authorize(new AuthorizeListener() {
			public void onComplete(Bundle values) {
				// oauth_token, edam_userId and edam_noteStoreUrl are the keys the OAuth reply
				// carries in the Bundle.
				db.putToken(values.getString("oauth_token"));
				db.putUserId(values.getString("edam_userId"));
				db.put("notestoreUrl", values.getString("edam_noteStoreUrl"));
				// setNoteStoreUrl is handed db, so the note store URL is put into db on the line
				// above before this call.
				api.setNoteStoreUrl(db);
				// afterRegister runs only on success; errors and cancels go straight to the
				// listener under ACTION_AUTHORIZING.
				afterRegister(ACTION_AUTHORIZING, null);
			}

			public void onError(Throwable t) {
				if (listener != null) {
					listener.onError(Evernote.this, ACTION_AUTHORIZING, t);
				}
			}

			public void onCancel() {
				if (listener != null) {
					listener.onCancel(Evernote.this, ACTION_AUTHORIZING);
				}
			}
		});
	}

	protected boolean checkAuthorize(int action, Object extra) {
		// With valid stored authorization, the instance is set up again from host and db, and true
		// lets the action go on.
		if (isValid()) {
			EvernotePlatform api = EvernotePlatform.getInstance(this);
			api.initEndpoints(host);
			api.setNoteStoreUrl(db);
			return true;
		}
		// Otherwise authorization starts with the pending action and extra, and false stops the
		// action for now.
		innerAuthorize(action, extra);
		return false;
	}

	/** The text and the local image make the note; the client, when installed, saves it. */
	protected void doShare(final Platform.ShareParams sp) {
		EvernotePlatform api = EvernotePlatform.getInstance(this);
		ArrayList<ResourceBody<?>> content = new ArrayList<ResourceBody<?>>();
		// Empty or null text adds no text part.
		if (!TextUtils.isEmpty(sp.getText())) {
			content.add(new ResourceBody<String>(sp.getText()));
		}
		// The image is added only when the path is non-empty and the file exists. A missing file
		// is dropped silently, so empty text and no image give an empty content list.
		if (!TextUtils.isEmpty(sp.getImagePath()) && new File(sp.getImagePath()).exists()) {
			content.add(new ResourceBody<File>(new File(sp.getImagePath())));
		}
		// Every result is forwarded as ACTION_SHARE on Evernote.this, and a completion map also
		// gets the ShareParams under "ShareParams".
		PlatformActionListener l = new PlatformActionListener() {
			public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
				res.put("ShareParams", sp);
				if (listener != null) {
					listener.onComplete(Evernote.this, ACTION_SHARE, res);
				}
			}

			public void onError(Platform platform, int action, Throwable t) {
				if (listener != null) {
					listener.onError(Evernote.this, ACTION_SHARE, t);
				}
			}

			public void onCancel(Platform platform, int action) {
				if (listener != null) {
					listener.onCancel(Evernote.this, ACTION_SHARE);
				}
			}
		};
		// Only Evernote.ShareParams carries a notebook; plain Platform.ShareParams give null.
		String notebook = sp instanceof ShareParams ? ((ShareParams) sp).notebook : null;
		// With the client installed, shareNote reports through l, and the return keeps createNote
		// from running as well.
		if (api.isEvernoteInstalled()) {
			api.shareNote(getContext(), l, null, notebook, sp.getTitle(), content, sp.getTags(), false);
			return;
		}
		// Without the client, createNote runs on this thread and its map goes to l.onComplete. Any
		// Throwable in the try, including one thrown by the listener's onComplete, is passed to
		// l.onError.
		try {
			l.onComplete(this, ACTION_SHARE, api.createNote(getContext(), null, notebook, sp.getTitle(), content, sp.getTags(), false));
		} catch (Throwable t) {
			l.onError(this, ACTION_SHARE, t);
		}
	}

	/** A null userId is the authorized user, whose name and id go into the db. */
	protected void userInfor(String userId) {
		try {
			HashMap<String, Object> user = EvernotePlatform.getInstance(this).getUserInfo(getContext(), userId);
			// Only the own-user case is saved. String.valueOf turns a missing username or id into
			// the text "null".
			if (userId == null) {
				db.put("nickname", String.valueOf(user.get("username")));
				db.putUserId(String.valueOf(user.get("id")));
			}
			if (listener != null) {
				listener.onComplete(this, ACTION_USER_INFOR, user);
			}
		} catch (Throwable t) {
			if (listener != null) {
				listener.onError(this, ACTION_USER_INFOR, t);
			}
		}
	}

	/**
	 * follow, timeline and getFriendList do no work here and only report onCancel for their
	 * action.
	 */
	protected void follow(String account) {
		if (listener != null) {
			listener.onCancel(this, ACTION_FOLLOWING_USER);
		}
	}

	protected void timeline(int count, int page, String account) {
		if (listener != null) {
			listener.onCancel(this, ACTION_TIMELINE);
		}
	}

	protected void getFriendList(int count, int page, String cursor) {
		if (listener != null) {
			listener.onCancel(this, ACTION_GETTING_FRIEND_LIST);
		}
	}

	/**
	 * Custom requests are cancelled under the caller's action code.
	 */
	protected void doCustomerProtocol(String url, String method, int action, HashMap<String, Object> params,
			HashMap<String, String> files) {
		if (listener != null) {
			listener.onCancel(this, action);
		}
	}

	protected f.a filterShareContent(Platform.ShareParams sp, HashMap<String, Object> res) {
		f.a out = new f.a();
		// The share text goes into b. When res is present, a gets the "guid" value, or null
		// without that key, and g keeps the whole res.
		out.b = sp.getText();
		if (res != null) {
			out.a = res.containsKey("guid") ? String.valueOf(res.get("guid")) : null;
			out.g = res;
		}
		return out;
	}
}
