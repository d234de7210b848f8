// Stand-in for the hosting app's framework: the base of the SSO processors.
package cn.sharesdk.framework.authorize;

import android.content.Intent;

public abstract class f {
	/** the host */
	protected e a_3;
	/** the host's listener */
	protected SSOListener c;
	/** the request code of the client's result */
	protected int b;

	public f(e host) {
		a_3 = host;
		c = host.a();
	}

	public void a(int requestCode) {
		b = requestCode;
	}

	/** starts SSO */
	public abstract void a();

	/** the host's activity results */
	public void a(int requestCode, int resultCode, Intent data) {
	}
}
