// Stand-in for the hosting app's framework: receives the stream of a raw request's answer.
package cn.sharesdk.framework.network;

import java.io.InputStream;

public interface RawNetworkCallback {
	void onResponse(InputStream is);
}
