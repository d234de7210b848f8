// Stand-in for the hosting app's framework: the outcome of SSO through a client app.
package cn.sharesdk.framework.authorize;

import android.os.Bundle;

public interface SSOListener {
	void onComplete(Bundle values);

	void onFailed(Throwable t);

	void onCancel();
}
