// Stand-in for the hosting app's framework: a piece of a raw request body.
package cn.sharesdk.framework.network;

import java.io.IOException;
import java.io.InputStream;

public abstract class c {
	/** the piece's bytes, read when the body is sent */
	abstract InputStream b() throws IOException;
}
