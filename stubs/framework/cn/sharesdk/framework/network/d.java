// Stand-in for the hosting app's framework: a body piece read from a file.
package cn.sharesdk.framework.network;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class d extends c {
	private File file;

	public void a(File file) {
		this.file = file;
	}

	InputStream b() throws IOException {
		return new FileInputStream(file);
	}
}
