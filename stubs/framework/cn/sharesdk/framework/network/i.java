// Stand-in for the hosting app's framework: HTTP through HttpURLConnection. The system property
// sharesdk.standin (a base URL such as http://127.0.0.1:8080) points every request at a stand-in
// server, the original host kept as the first path segment; without it requests go where the
// code says.
package cn.sharesdk.framework.network;

import cn.sharesdk.framework.utils.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

public class i {
	public static final String STAND_IN = "sharesdk.standin";

	/** GET; the last argument is not used here */
	public String a(String url, ArrayList<? extends f> params, ArrayList<? extends f> headers, Object options) {
		String query = R.encodeUrl(params);
		if (query.length() > 0) {
			url += (url.contains("?") ? "&" : "?") + query;
		}
		return read(send(url, "GET", headers, null, null));
	}

	/** POST, a form or, with a file, multipart; the last argument is not used here */
	public String a(String url, ArrayList<? extends f> params, f file, ArrayList<? extends f> headers, Object options) {
		b form = new b();
		if (file == null) {
			form.a(R.encodeUrl(params).getBytes());
			return read(send(url, "POST", headers, form, "application/x-www-form-urlencoded"));
		}
		String boundary = "----sharesdk" + System.currentTimeMillis();
		g body = new g();
		if (params != null) {
			for (f param : params) {
				form.a(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + param.a + "\"\r\n\r\n"
						+ (param.b == null ? "" : param.b) + "\r\n").getBytes());
			}
		}
		File path = new File(String.valueOf(file.b));
		form.a(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.a + "\"; filename=\""
				+ path.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes());
		body.a(form);
		d content = new d();
		content.a(path);
		body.a(content);
		b end = new b();
		end.a(("\r\n--" + boundary + "--\r\n").getBytes());
		body.a(end);
		return read(send(url, "POST", headers, body, "multipart/form-data; boundary=" + boundary));
	}

	/** POSTs a raw body and hands the answer's stream to the callback */
	void raw(String url, ArrayList<? extends f> headers, c body, RawNetworkCallback callback) {
		HttpURLConnection conn = send(url, "POST", headers, body, null);
		try {
			InputStream is = conn.getInputStream();
			callback.onResponse(is);
			is.close();
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	/** sends the request; a non-2xx answer throws {"status": code, "error": body} */
	private HttpURLConnection send(String url, String method, ArrayList<? extends f> headers, c body, String contentType) {
		try {
			String standIn = System.getProperty(STAND_IN);
			if (standIn != null) {
				URL u = new URL(url);
				url = standIn + "/" + u.getHost() + u.getFile();
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(method);
			if (contentType != null) {
				conn.setRequestProperty("Content-Type", contentType);
			}
			if (headers != null) {
				for (f header : headers) {
					conn.setRequestProperty(header.a, String.valueOf(header.b));
				}
			}
			if (body != null) {
				conn.setDoOutput(true);
				OutputStream os = conn.getOutputStream();
				InputStream is = body.b();
				copy(is, os);
				is.close();
				os.close();
			}
			int status = conn.getResponseCode();
			if (status < 200 || status >= 300) {
				InputStream es = conn.getErrorStream();
				JSONObject error = new JSONObject();
				error.put("status", status);
				error.put("error", es == null ? "" : read(es));
				throw new Throwable(error.toString());
			}
			return conn;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	private String read(HttpURLConnection conn) {
		try {
			return read(conn.getInputStream());
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	private static String read(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(is, out);
		is.close();
		return out.toString("utf-8");
	}

	private static void copy(InputStream is, OutputStream os) throws IOException {
		byte[] buf = new byte[8192];
		for (int n; (n = is.read(buf)) > 0;) {
			os.write(buf, 0, n);
		}
	}

	@SuppressWarnings("unchecked")
	static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
