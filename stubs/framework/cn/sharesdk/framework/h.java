// Stand-in for the hosting app's framework: the base of every platform's API helper, which shows
// the web authorize page and the SSO host.
package cn.sharesdk.framework;

import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.authorize.SSOListener;

public abstract class h {
	protected Platform a_3;

	public h(Platform platform) {
		a_3 = platform;
	}

	/** web authorization: shows the authorize page */
	protected void b(AuthorizeListener listener) {
		cn.sharesdk.framework.authorize.g page = new cn.sharesdk.framework.authorize.g();
		page.a(listener);
		page.a(this);
	}

	/** SSO: shows the SSO host, which runs getSSOProcessor's processor */
	protected void a(SSOListener listener) {
		cn.sharesdk.framework.authorize.e host = new cn.sharesdk.framework.authorize.e();
		host.a(listener);
		host.a(this);
	}

	/** the platform's id, for API-event logs */
	protected int c() {
		return a_3.getPlatformId();
	}

	public Platform getPlatform() {
		return a_3;
	}

	public abstract String getAuthorizeUrl();

	public abstract String getRedirectUri();

	public abstract cn.sharesdk.framework.authorize.b getAuthorizeWebviewClient(cn.sharesdk.framework.authorize.g page);

	public cn.sharesdk.framework.authorize.f getSSOProcessor(cn.sharesdk.framework.authorize.e host) {
		return null;
	}
}
