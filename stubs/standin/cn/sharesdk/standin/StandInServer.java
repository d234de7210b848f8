// Stand-in servers for the web APIs the plug-ins call: one HttpServer on 127.0.0.1 answers for
// every API, each under its original host as the first path segment, and the system property
// that the framework's network classes read (sharesdk.standin) points them at it.
package cn.sharesdk.standin;

import cn.sharesdk.framework.network.i;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.Executors;

public class StandInServer {
	private final HttpServer server;
	public final String url;

	public StandInServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
		System.setProperty(i.STAND_IN, url);
		add("files.sharesdk.example", new FileServer());
	}

	/** serves one API under its host */
	public <T extends Api> T add(final String host, final T api) {
		api.base = url + "/" + host;
		server.createContext("/" + host + "/", exchange -> {
			try {
				api.handle(new Request(exchange, host));
			} catch (Throwable t) {
				t.printStackTrace();
				new Request(exchange, host).reply(500, "text/plain", String.valueOf(t));
			}
		});
		return api;
	}

	public void stop() {
		System.clearProperty(i.STAND_IN);
		server.stop(0);
	}

	/** one API's stand-in */
	public abstract static class Api {
		/** where this API is served */
		protected String base;

		protected abstract void handle(Request req) throws Exception;
	}

	/** a request: its path under the host, headers, and parameters from the query, a form or multipart */
	public static class Request {
		private final HttpExchange exchange;
		public final String method;
		public final String path;
		public final byte[] body;
		public final HashMap<String, String> params = new HashMap<String, String>();
		/** multipart files: the field name and its bytes */
		public final HashMap<String, byte[]> files = new HashMap<String, byte[]>();
		/** multipart files: the field name and the file's name */
		public final HashMap<String, String> fileNames = new HashMap<String, String>();

		Request(HttpExchange exchange, String host) throws IOException {
			this.exchange = exchange;
			method = exchange.getRequestMethod();
			path = exchange.getRequestURI().getRawPath().substring(host.length() + 1);
			body = readAll(exchange.getRequestBody());
			parseForm(exchange.getRequestURI().getRawQuery());
			String type = header("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
				parseForm(new String(body, StandardCharsets.UTF_8));
			} else if (type != null && type.startsWith("multipart/form-data")) {
				parseMultipart(type.substring(type.indexOf("boundary=") + 9));
			}
		}

		public String header(String name) {
			return exchange.getRequestHeaders().getFirst(name);
		}

		public void reply(int status, String contentType, String text) throws IOException {
			reply(status, contentType, text.getBytes(StandardCharsets.UTF_8));
		}

		public void reply(int status, String contentType, byte[] data) throws IOException {
			exchange.getResponseHeaders().set("Content-Type", contentType);
			exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
			OutputStream os = exchange.getResponseBody();
			os.write(data);
			os.close();
		}

		private void parseForm(String form) throws IOException {
			if (form == null || form.isEmpty()) {
				return;
			}
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				params.put(URLDecoder.decode(key, "utf-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "utf-8"));
			}
		}

		private void parseMultipart(String boundary) {
			// ISO-8859-1 keeps one char a byte, so positions in the text are positions in the body
			String text = new String(body, StandardCharsets.ISO_8859_1);
			String delimiter = "--" + boundary;
			int start = text.indexOf(delimiter);
			while (start >= 0 && !text.startsWith("--", start + delimiter.length())) {
				int headEnd = text.indexOf("\r\n\r\n", start);
				int next = text.indexOf("\r\n" + delimiter, headEnd);
				String head = text.substring(start, headEnd);
				String name = attribute(head, "name");
				String fileName = attribute(head, "filename");
				byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, next);
				if (fileName != null) {
					files.put(name, data);
					fileNames.put(name, fileName);
				} else {
					params.put(name, new String(data, StandardCharsets.UTF_8));
				}
				start = next + 2;
			}
		}

		private static String attribute(String head, String name) {
			int at = head.indexOf(" " + name + "=\"");
			return at < 0 ? null : head.substring(at + name.length() + 3, head.indexOf('"', at + name.length() + 3));
		}
	}

	static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = is.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	/** the framework's file server: /upload keeps a multipart file and answers the URL it is fetched from */
	public static class FileServer extends Api {
		private final HashMap<String, byte[]> stored = new HashMap<String, byte[]>();

		protected synchronized void handle(Request req) throws Exception {
			if (req.path.equals("/upload") && req.files.containsKey("file")) {
				String id = String.valueOf(stored.size() + 1);
				stored.put(id, req.files.get("file"));
				req.reply(200, "application/json", "{\"url\":\"" + base + "/file/" + id + "\"}");
			} else if (req.path.startsWith("/file/") && stored.containsKey(req.path.substring(6))) {
				req.reply(200, "application/octet-stream", stored.get(req.path.substring(6)));
			} else {
				req.reply(404, "text/plain", "no such file");
			}
		}
	}
}
