// Stand-in for Pocket's web API (getpocket.com): request tokens, their swap for access tokens, and
// the items added under them.
package cn.sharesdk.standin;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class PocketServer extends StandInServer.Api {
	/** request token: its consumer key */
	private final HashMap<String, String> requestTokens = new HashMap<String, String>();
	/** access token: its user name */
	private final HashMap<String, String> accessTokens = new HashMap<String, String>();
	/** the items added, each with its access token */
	public final ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
	/** the user name that approves a request token */
	public String username = "pocket-user";

	protected synchronized void handle(StandInServer.Request req) throws Exception {
		String key = req.params.get("consumer_key");
		if (key == null || key.isEmpty()) {
			req.reply(403, "text/plain", "missing consumer key");
		} else if (req.path.equals("/v3/oauth/request")) {
			String code = UUID.randomUUID().toString();
			requestTokens.put(code, key);
			req.reply(200, "application/x-www-form-urlencoded", "code=" + code);
		} else if (req.path.equals("/v3/oauth/authorize")) {
			// Pocket swaps a code only after the user approves it, but this stub swaps any code it
			// issued.
			if (!key.equals(requestTokens.remove(req.params.get("code")))) {
				req.reply(403, "text/plain", "unknown code");
				return;
			}
			String token = UUID.randomUUID().toString();
			accessTokens.put(token, username);
			req.reply(200, "application/x-www-form-urlencoded", "access_token=" + token + "&username=" + username);
		} else if (req.path.equals("/v3/add")) {
			String url = req.params.get("url");
			if (url == null || url.isEmpty() || !accessTokens.containsKey(req.params.get("access_token"))) {
				req.reply(400, "text/plain", "missing url or unknown access token");
				return;
			}
			HashMap<String, String> item = new HashMap<String, String>(req.params);
			item.put("item_id", String.valueOf(items.size() + 1));
			items.add(item);
			JSONObject stored = new JSONObject();
			for (String field : new String[] {"item_id", "url", "title", "tags"}) {
				stored.put(field, item.get(field));
			}
			req.reply(200, "application/json", new JSONObject().put("status", 1).put("item", stored).toString());
		} else {
			req.reply(404, "text/plain", "no such path");
		}
	}
}
