// Stand-in for Mingdao's web API (api.mingdao.com): the codes its sign-in issues, their swap for
// access tokens, and the account records answered under them.
package cn.sharesdk.standin;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.UUID;

public class MingdaoServer extends StandInServer.Api {
	/** code: its app key and account id */
	private final HashMap<String, String[]> codes = new HashMap<String, String[]>();
	/** access token: its account id */
	private final HashMap<String, String> tokens = new HashMap<String, String>();
	/** account id: its record */
	private final HashMap<String, JSONObject> accounts = new HashMap<String, JSONObject>();

	/** stands in for the user's login on the authorize page: a code for the app and the account */
	public synchronized String signIn(String appKey, String accountId) {
		String code = UUID.randomUUID().toString();
		codes.put(code, new String[] {appKey, accountId});
		return code;
	}

	/** keeps an account record (id, name, birth, avatar, gender, grade, company, ...) under its id */
	public synchronized void register(JSONObject account) throws Exception {
		accounts.put(account.getString("id"), account);
	}

	protected synchronized void handle(StandInServer.Request req) throws Exception {
		if (req.path.equals("/oauth2/access_token")) {
			String[] code = codes.remove(req.params.get("code"));
			if (code == null || !code[0].equals(req.params.get("app_key"))
					|| !"authorization_code".equals(req.params.get("grant_type"))) {
				req.reply(400, "application/json", "{\"error\":\"invalid code\"}");
				return;
			}
			String token = UUID.randomUUID().toString();
			tokens.put(token, code[1]);
			req.reply(200, "application/json", new JSONObject().put("access_token", token).put("expires_in", 86400)
					.put("refresh_token", UUID.randomUUID().toString()).toString());
		} else if (!tokens.containsKey(req.params.get("access_token"))) {
			req.reply(401, "application/json", "{\"error\":\"invalid access token\"}");
		} else if (req.path.equals("/passport/detail") || req.path.equals("/user/detail")) {
			// the token's own account, or u_id's; nothing on record answers an empty object
			String id = req.path.equals("/user/detail") ? req.params.get("u_id") : tokens.get(req.params.get("access_token"));
			JSONObject user = accounts.get(id);
			req.reply(200, "application/json", user == null ? "{}" : new JSONObject().put("user", user).toString());
		} else {
			req.reply(404, "text/plain", "no such path");
		}
	}
}
