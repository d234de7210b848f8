package cn.sharesdk.evernote;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** A piece of a note: text (a String) or a file (a File). */
public class ResourceBody<T> {
	public T data;

	public ResourceBody(T data) {
		this.data = data;
	}

	/** MD5 of the stream's bytes */
	public static byte[] hash(InputStream is) throws IOException, NoSuchAlgorithmException {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		byte[] buf = new byte[8192];
		// read returns -1 at the end of the stream and never 0 for this non-empty buffer, so > 0
		// reads to the end.
		for (int n; (n = is.read(buf)) > 0;) {
			md5.update(buf, 0, n);
		}
		return md5.digest();
	}

	/** the ENML tag that shows the resource with this hash */
	public static String toMediaTag(byte[] hash, String mime) {
		StringBuilder hex = new StringBuilder();
		for (byte b : hash) {
			// Two lowercase hex digits per byte: the 16 bytes of an MD5 give 32 characters, and
			// byte 0x0a gives "0a".
			hex.append(String.format("%02x", b & 0xff));
		}
		return "<en-media type=\"" + mime + "\" hash=\"" + hex + "\"/>";
	}
}
