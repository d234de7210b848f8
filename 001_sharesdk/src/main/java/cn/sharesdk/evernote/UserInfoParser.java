package cn.sharesdk.evernote;

import java.util.HashMap;

/** The User of a getUser reply, or the PublicUserInfo of a getPublicUserInfo reply. */
public class UserInfoParser {
	private final ThriftResponse response;

	public UserInfoParser(ThriftResponse response) {
		this.response = response;
	}

	public HashMap<String, Object> parse() {
		// The reply's method name picks the field table; any other name is read as PublicUserInfo.
		if ("getUser".equals(response.name)) {
			return response.named("1 id 2 username 3 email 4 name 6 timezone 7 privilege 9 created 10 updated 11 deleted 13 active 14 shardId");
		}
		return response.named("1 userId 2 shardId 3 privilege 4 username 5 noteStoreUrl 6 webApiUrlPrefix");
	}
}
