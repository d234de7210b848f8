// Stand-in for the hosting app's framework: a body piece of bytes.
package cn.sharesdk.framework.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class b extends c {
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	public void a(byte[] data) {
		bytes.write(data, 0, data.length);
	}

	InputStream b() {
		return new ByteArrayInputStream(bytes.toByteArray());
	}
}
