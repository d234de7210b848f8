// Stand-in for Renren's web APIs, served under both hosts: graph.renren.com (the session key of an
// access token) and api.renren.com (the v2 user, status, share, feed and photo endpoints). Access
// tokens are issued at sign-in for a registered account and end with "-" and the user's id.
package cn.sharesdk.standin;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class RenrenServer extends StandInServer.Api {
	/** registered accounts: user id and name */
	public final HashMap<String, String> users = new HashMap<String, String>();
	/** access token: its user id */
	private final HashMap<String, String> tokens = new HashMap<String, String>();
	/** access token: its session key */
	private final HashMap<String, String> sessions = new HashMap<String, String>();
	/** what the v2 endpoints stored, each with its path, owner and id */
	public final ArrayList<HashMap<String, String>> posts = new ArrayList<HashMap<String, String>>();

	public RenrenServer() {
		users.put("240001", "renren-user");
	}

	/** the user's sign-in on the authorize page: an access token for a registered account */
	public synchronized String signIn(String userId) {
		if (!users.containsKey(userId)) {
			throw new IllegalArgumentException("no such account: " + userId);
		}
		String token = UUID.randomUUID() + "-" + userId;
		tokens.put(token, userId);
		sessions.put(token, UUID.randomUUID().toString());
		return token;
	}

	/** the fields each v2 endpoint needs */
	private static final HashMap<String, String[]> REQUIRED = new HashMap<String, String[]>();
	static {
		REQUIRED.put("/v2/status/put", new String[] {"content"});
		REQUIRED.put("/v2/share/url/put", new String[] {"url"});
		REQUIRED.put("/v2/feed/put", new String[] {"title", "description", "targetUrl"});
		REQUIRED.put("/v2/photo/upload", new String[] {"file"});
	}

	protected synchronized void handle(StandInServer.Request req) throws Exception {
		if (req.path.equals("/renren_api/session_key")) {
			String token = req.params.get("oauth_token");
			if (!tokens.containsKey(token)) {
				error(req, "invalid_token", "unknown access token");
				return;
			}
			JSONObject key = new JSONObject().put("session_key", sessions.get(token)).put("expires_in", 2592000);
			req.reply(200, "application/json", new JSONObject().put("renren_token", key)
					.put("user", new JSONObject().put("id", Long.parseLong(tokens.get(token)))).toString());
			return;
		}
		String auth = req.header("Authorization");
		String owner = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
		if (!req.path.equals("/v2/user/get") && !REQUIRED.containsKey(req.path)) {
			req.reply(404, "text/plain", "no such path");
			return;
		}
		if (owner == null) {
			error(req, "invalid_authorization.INVALID-TOKEN", "missing or unknown access token");
			return;
		}
		if (req.path.equals("/v2/user/get")) {
			// no userId: the token's own user
			String id = req.params.get("userId");
			id = id == null || id.isEmpty() ? owner : id;
			if (!users.containsKey(id)) {
				error(req, "invalid_request.USER-NOT-EXIST", "no such user: " + id);
				return;
			}
			JSONObject user = new JSONObject().put("id", Long.parseLong(id)).put("name", users.get(id));
			req.reply(200, "application/json", new JSONObject().put("response", user).toString());
			return;
		}
		HashMap<String, String> post = new HashMap<String, String>(req.params);
		for (String file : req.fileNames.keySet()) {
			post.put(file, req.fileNames.get(file));
			post.put(file + "Size", String.valueOf(req.files.get(file).length));
		}
		for (String field : REQUIRED.get(req.path)) {
			if (post.get(field) == null || post.get(field).isEmpty()) {
				error(req, "invalid_request.MISSING-PARAMETER", "missing " + field);
				return;
			}
		}
		post.put("path", req.path);
		post.put("ownerId", owner);
		post.put("id", String.valueOf(posts.size() + 1));
		posts.add(post);
		req.reply(200, "application/json", new JSONObject().put("response", new JSONObject(post)).toString());
	}

	/** Renren's error answer: {"error": {"code": ..., "message": ...}} */
	private static void error(StandInServer.Request req, String code, String message) throws Exception {
		req.reply(200, "application/json", new JSONObject().put("error", new JSONObject().put("code", code)
				.put("message", message)).toString());
	}
}
