// Stand-in for Instapaper's full API (www.instapaper.com/api/1): xAuth access tokens for the
// accounts registered here, the signed-in user, and the bookmarks added under each token. Every
// request must carry a valid OAuth 1.0a HMAC-SHA1 signature of the original https URL.
package cn.sharesdk.standin;

import cn.sharesdk.framework.network.f;
import cn.sharesdk.framework.utils.g;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class InstapaperServer extends StandInServer.Api {
	/**
	 * Answers carry only these five fields of a bookmark, while Instapaper's own bookmark objects
	 * also carry fields such as time, progress, starred and hash.
	 */
	private static final String[] BOOKMARK = {"type", "bookmark_id", "url", "title", "description"};
	private final String consumerKey;
	private final String consumerSecret;
	/** user names in sign-up order (the user id is the place + 1), and their passwords */
	private final ArrayList<String> users = new ArrayList<String>();
	private final HashMap<String, String> passwords = new HashMap<String, String>();
	/** access token: its secret and user name */
	private final HashMap<String, String[]> tokens = new HashMap<String, String[]>();
	/** the bookmarks added, each with its user name and the content file sent with it */
	public final ArrayList<JSONObject> bookmarks = new ArrayList<JSONObject>();

	public InstapaperServer(String consumerKey, String consumerSecret) {
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
	}

	public synchronized void addAccount(String username, String password) {
		users.add(username);
		passwords.put(username, password);
	}

	protected synchronized void handle(StandInServer.Request req) throws Exception {
		HashMap<String, String> oauth = new HashMap<String, String>();
		String auth = req.header("Authorization");
		if (auth != null && auth.startsWith("OAuth ")) {
			for (String pair : auth.substring(6).split(", ")) {
				int eq = pair.indexOf('=');
				oauth.put(URLDecoder.decode(pair.substring(0, eq), "utf-8"), URLDecoder.decode(pair.substring(eq + 2, pair.length() - 1), "utf-8"));
			}
		}
		String signature = oauth.remove("oauth_signature");
		String[] token = tokens.get(oauth.get("oauth_token"));
		// the query and a form are signed, multipart fields are not
		String type = req.header("Content-Type");
		ArrayList<f> params = type != null && type.startsWith("multipart/") ? null : list(req.params);
		if (!consumerKey.equals(oauth.get("oauth_consumer_key")) || signature == null || !signature.equals(g.signature(req.method,
				"https://www.instapaper.com" + req.path, list(oauth), params, consumerSecret, token == null ? null : token[0]))) {
			req.reply(401, "text/plain", "Invalid signature.");
			return;
		}
		if (req.path.equals("/api/1/oauth/access_token")) {
			String user = req.params.get("x_auth_username");
			if (!"client_auth".equals(req.params.get("x_auth_mode")) || !passwords.containsKey(user)
					|| !passwords.get(user).equals(req.params.get("x_auth_password"))) {
				req.reply(401, "text/plain", "Invalid xAuth credentials.");
				return;
			}
			String key = UUID.randomUUID().toString().replace("-", "");
			String secret = UUID.randomUUID().toString().replace("-", "");
			tokens.put(key, new String[] {secret, user});
			req.reply(200, "application/x-www-form-urlencoded", "oauth_token=" + key + "&oauth_token_secret=" + secret);
			return;
		}
		if (token == null) {
			req.reply(403, "text/plain", "Invalid token.");
			return;
		}
		JSONArray answer = new JSONArray();
		JSONObject user = new JSONObject().put("type", "user").put("user_id", users.indexOf(token[1]) + 1).put("username", token[1]);
		if (req.path.equals("/api/1/account/verify_credentials")) {
			answer.put(user);
		} else if (req.path.equals("/api/1/bookmarks/add")) {
			if (req.params.get("url") == null || req.params.get("url").isEmpty()) {
				JSONObject error = new JSONObject().put("type", "error").put("error_code", 1240).put("message", "Invalid URL specified");
				req.reply(400, "application/json", new JSONArray().put(error).toString());
				return;
			}
			JSONObject bookmark = new JSONObject(req.params).put("type", "bookmark").put("bookmark_id", bookmarks.size() + 1).put("username", token[1]);
			if (req.files.containsKey("content")) {
				bookmark.put("content", new String(req.files.get("content"), StandardCharsets.UTF_8));
			}
			bookmarks.add(bookmark);
			answer.put(new JSONObject(bookmark, BOOKMARK));
		} else if (req.path.equals("/api/1/bookmarks/list")) {
			answer.put(user);
			for (JSONObject bookmark : bookmarks) {
				if (token[1].equals(bookmark.get("username"))) {
					answer.put(new JSONObject(bookmark, BOOKMARK));
				}
			}
		} else {
			req.reply(404, "text/plain", "no such path");
			return;
		}
		req.reply(200, "application/json", answer.toString());
	}

	private static ArrayList<f> list(Map<String, String> map) {
		ArrayList<f> list = new ArrayList<f>();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			list.add(new f<String>(entry.getKey(), entry.getValue()));
		}
		return list;
	}
}
