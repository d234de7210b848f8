package cn.sharesdk.evernote;

/** The addresses of an Evernote service host (www.evernote.com, sandbox.evernote.com, ...). */
public class EvernoteEndpoints {
	private final String host;

	public EvernoteEndpoints(String host) {
		this.host = host;
	}

	public String getServiceUrl() {
		return "https://" + host;
	}

	public String getRequestTokenUrl() {
		return getServiceUrl() + "/oauth";
	}

	public String getAccessTokenUrl() {
		return getServiceUrl() + "/oauth";
	}

	public String getAuthorizeUrl(String token) {
		// The token goes into the query as given.
		return getServiceUrl() + "/OAuth.action?oauth_token=" + token;
	}
}
