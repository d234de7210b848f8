// Stand-in for the hosting app's framework: a body of pieces, each read only when the body is sent.
package cn.sharesdk.framework.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Vector;

public class g extends c {
	private final ArrayList<c> parts = new ArrayList<c>();

	public void a(c part) {
		parts.add(part);
	}

	InputStream b() throws IOException {
		Vector<InputStream> streams = new Vector<InputStream>();
		for (c part : parts) {
			streams.add(part.b());
		}
		return new SequenceInputStream(streams.elements());
	}
}
