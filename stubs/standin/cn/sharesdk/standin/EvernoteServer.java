// Stand-in for Evernote's web API (www.evernote.com or its sandbox): OAuth 1.0a at /oauth (the user's
// sign-in and approval stood in for by approve), the user store at /edam/user and the accounts' note
// store, in Thrift's binary protocol through libthrift.
package cn.sharesdk.standin;

import cn.sharesdk.framework.network.f;
import cn.sharesdk.framework.utils.g;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.transport.TIOStreamTransport;
import org.apache.thrift.transport.TMemoryInputTransport;

public class EvernoteServer extends StandInServer.Api {
	/**
	 * Every account here lives on shard s1 and gets this one note store path, while the service
	 * gives each account its own shard and note store URL.
	 */
	private static final String NOTE_STORE = "/shard/s1/notestore";
	private final String consumerKey;
	private final String consumerSecret;
	/** request token: its secret, callback, verifier and the user who approved it */
	private final HashMap<String, String[]> requestTokens = new HashMap<String, String[]>();
	/** auth token: its account */
	private final HashMap<String, Account> tokens = new HashMap<String, Account>();
	/** the accounts by user name */
	public final HashMap<String, Account> accounts = new HashMap<String, Account>();
	/** the user who signs in and approves */
	public String username = "evernote-user";

	/** an account; notebooks and notes are Thrift structs, field id to value (strings as bytes) */
	public static class Account {
		public int id;
		public String username;
		public final ArrayList<TreeMap<Integer, Object>> notebooks = new ArrayList<TreeMap<Integer, Object>>();
		public final ArrayList<TreeMap<Integer, Object>> notes = new ArrayList<TreeMap<Integer, Object>>();
	}

	public EvernoteServer(String consumerKey, String consumerSecret) {
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
	}

	/** the account of this name, made with its default notebook when new */
	public synchronized Account account(String name) {
		Account account = accounts.get(name);
		if (account == null) {
			account = new Account();
			account.id = accounts.size() + 1;
			account.username = name;
			account.notebooks.add(struct(1, UUID.randomUUID().toString(), 2, bytes(name + "'s notebook"), 6, true));
			accounts.put(name, account);
		}
		return account;
	}

	/** the user signs in and approves the request token: the callback URL the page goes to */
	public synchronized String approve(String requestToken) {
		String[] request = requestTokens.get(requestToken);
		request[2] = UUID.randomUUID().toString();
		request[3] = account(username).username;
		return request[1] + "?oauth_token=" + requestToken + "&oauth_verifier=" + request[2];
	}

	protected synchronized void handle(StandInServer.Request req) throws Exception {
		if (req.path.equals("/oauth")) {
			oauth(req);
		} else {
			thrift(req);
		}
	}

	private void oauth(StandInServer.Request req) throws Exception {
		HashMap<String, String> oauth = new HashMap<String, String>();
		ArrayList<f> signed = new ArrayList<f>();
		ArrayList<f> params = new ArrayList<f>();
		String header = req.header("Authorization");
		for (String pair : header == null ? new String[0] : header.substring(6).split(", ")) {
			int eq = pair.indexOf('=');
			String key = pair.substring(0, eq);
			String value = URLDecoder.decode(pair.substring(eq + 2, pair.length() - 1), "utf-8");
			oauth.put(key, value);
			if (!key.equals("oauth_signature")) {
				signed.add(new f<String>(key, value));
			}
		}
		for (Map.Entry<String, String> e : req.params.entrySet()) {
			params.add(new f<String>(e.getKey(), e.getValue()));
		}
		String token = oauth.get("oauth_token");
		String[] request = requestTokens.get(token);
		String url = "https://" + base.substring(base.lastIndexOf('/') + 1) + req.path;
		// The signature is checked as if every request were a POST, whatever req.method is; an
		// OAuth 1.0a server builds its signature base string from the request's own method.
		if (!consumerKey.equals(oauth.get("oauth_consumer_key")) || !g.signature("POST", url, signed, params, consumerSecret,
				request == null ? null : request[0]).equals(oauth.get("oauth_signature"))) {
			req.reply(401, "text/plain", "invalid signature");
		} else if (token == null) {
			String newToken = UUID.randomUUID().toString();
			String secret = UUID.randomUUID().toString();
			requestTokens.put(newToken, new String[] {secret, req.params.get("oauth_callback"), null, null});
			req.reply(200, "text/plain", "oauth_token=" + newToken + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
		} else if (request == null || request[2] == null || !request[2].equals(req.params.get("oauth_verifier"))) {
			req.reply(401, "text/plain", "unknown token or verifier");
		} else {
			requestTokens.remove(token);
			Account account = accounts.get(request[3]);
			String auth = "S=s1:U=" + Integer.toHexString(account.id) + ":" + UUID.randomUUID();
			tokens.put(auth, account);
			req.reply(200, "text/plain", "oauth_token=" + URLEncoder.encode(auth, "utf-8") + "&oauth_token_secret=&edam_shard=s1&edam_userId="
					+ account.id + "&edam_noteStoreUrl=" + URLEncoder.encode(url.replace("/oauth", NOTE_STORE), "utf-8"));
		}
	}

	@SuppressWarnings("unchecked")
	private void thrift(StandInServer.Request req) throws Exception {
		TBinaryProtocol in = new TBinaryProtocol(new TMemoryInputTransport(req.body));
		TMessage call = in.readMessageBegin();
		TreeMap<Integer, Object> args = (TreeMap<Integer, Object>) read(in, TType.STRUCT);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TBinaryProtocol reply = new TBinaryProtocol(new TIOStreamTransport(out));
		try {
			Object result = call(req.path + " " + call.name, args);
			reply.writeMessageBegin(new TMessage(call.name, TMessageType.REPLY, call.seqid));
			write(reply, struct(0, result));
		} catch (TApplicationException x) {
			reply.writeMessageBegin(new TMessage(call.name, TMessageType.EXCEPTION, call.seqid));
			x.write(reply);
		}
		reply.writeMessageEnd();
		req.reply(200, "application/x-thrift", out.toByteArray());
	}

	/** answers one call; argument 1 is the auth token but for getPublicUserInfo */
	@SuppressWarnings("unchecked")
	private Object call(String call, TreeMap<Integer, Object> args) throws Exception {
		if (call.equals("/edam/user getPublicUserInfo")) {
			Account user = accounts.get(str(args.get(1)));
			if (user == null) {
				throw new TApplicationException(TApplicationException.INTERNAL_ERROR, "EDAMNotFoundException: User.username " + str(args.get(1)));
			}
			return struct(1, user.id, 2, bytes("s1"), 3, 1, 4, bytes(user.username), 5, bytes("https://" + base.substring(base.lastIndexOf('/') + 1) + NOTE_STORE));
		}
		Account account = tokens.get(str(args.get(1)));
		if (account == null) {
			throw new TApplicationException(TApplicationException.INTERNAL_ERROR, "EDAMUserException: INVALID_AUTH authenticationToken");
		}
		if (call.equals("/edam/user getUser")) {
			return struct(1, account.id, 2, bytes(account.username), 7, 1, 14, bytes("s1"));
		} else if (call.equals(NOTE_STORE + " listNotebooks")) {
			return account.notebooks;
		} else if (call.equals(NOTE_STORE + " createNotebook")) {
			TreeMap<Integer, Object> notebook = (TreeMap<Integer, Object>) args.get(2);
			notebook.put(1, UUID.randomUUID().toString());
			account.notebooks.add(notebook);
			return notebook;
		} else if (call.equals(NOTE_STORE + " createNote")) {
			TreeMap<Integer, Object> note = (TreeMap<Integer, Object>) args.get(2);
			if (!note.containsKey(11)) {
				note.put(11, account.notebooks.get(0).get(1));
			} else if (!account.notebooks.stream().anyMatch(nb -> str(nb.get(1)).equals(str(note.get(11))))) {
				throw new TApplicationException(TApplicationException.INTERNAL_ERROR, "EDAMNotFoundException: Note.notebookGuid");
			}
			for (Object resource : (List<Object>) note.getOrDefault(13, new ArrayList<Object>())) {
				TreeMap<Integer, Object> data = (TreeMap<Integer, Object>) ((TreeMap<Integer, Object>) resource).get(3);
				if (!Arrays.equals((byte[]) data.get(1), MessageDigest.getInstance("MD5").digest((byte[]) data.get(3)))) {
					throw new TApplicationException(TApplicationException.INTERNAL_ERROR, "EDAMUserException: DATA_CONFLICT Resource.data.bodyHash");
				}
			}
			// Only the guid is filled in before the note is echoed back; the service also sets the
			// note's created and updated times and its update sequence number.
			note.put(1, UUID.randomUUID().toString());
			account.notes.add(note);
			return note;
		}
		throw new TApplicationException(TApplicationException.UNKNOWN_METHOD, "unknown method " + call);
	}

	private static TreeMap<Integer, Object> struct(Object... idValues) {
		TreeMap<Integer, Object> struct = new TreeMap<Integer, Object>();
		for (int i = 0; i < idValues.length; i += 2) {
			struct.put((Integer) idValues[i], idValues[i + 1]);
		}
		return struct;
	}

	private static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	/** a Thrift string (bytes as read, or a String) as text */
	public static String str(Object value) {
		return value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : String.valueOf(value);
	}

	private static Object read(TProtocol p, byte type) throws Exception {
		switch (type) {
			case TType.STRUCT: {
				TreeMap<Integer, Object> struct = new TreeMap<Integer, Object>();
				p.readStructBegin();
				for (TField field; (field = p.readFieldBegin()).type != TType.STOP; p.readFieldEnd()) {
					struct.put((int) field.id, read(p, field.type));
				}
				p.readStructEnd();
				return struct;
			}
			case TType.LIST: {
				TList header = p.readListBegin();
				ArrayList<Object> list = new ArrayList<Object>();
				for (int i = 0; i < header.size; i++) {
					list.add(read(p, header.elemType));
				}
				p.readListEnd();
				return list;
			}
			case TType.STRING: {
				ByteBuffer buffer = p.readBinary();
				byte[] data = new byte[buffer.remaining()];
				buffer.get(data);
				return data;
			}
			case TType.I32: return p.readI32();
			case TType.I64: return p.readI64();
			case TType.BOOL: return p.readBool();
			default:
				TProtocolUtil.skip(p, type);
				return null;
		}
	}

	private static byte type(Object value) {
		return value instanceof Integer ? TType.I32 : value instanceof Long ? TType.I64 : value instanceof Boolean ? TType.BOOL
				: value instanceof List ? TType.LIST : value instanceof Map ? TType.STRUCT : TType.STRING;
	}

	private static void write(TProtocol p, Object value) throws Exception {
		if (value instanceof Map) {
			p.writeStructBegin(new TStruct());
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				if (e.getValue() != null) {
					p.writeFieldBegin(new TField("", type(e.getValue()), ((Integer) e.getKey()).shortValue()));
					write(p, e.getValue());
					p.writeFieldEnd();
				}
			}
			p.writeFieldStop();
			p.writeStructEnd();
		} else if (value instanceof List) {
			List<?> list = (List<?>) value;
			p.writeListBegin(new TList(list.isEmpty() ? TType.STRING : type(list.get(0)), list.size()));
			for (Object item : list) {
				write(p, item);
			}
			p.writeListEnd();
		} else if (value instanceof Integer) {
			p.writeI32((Integer) value);
		} else if (value instanceof Long) {
			p.writeI64((Long) value);
		} else if (value instanceof Boolean) {
			p.writeBool((Boolean) value);
		} else {
			p.writeBinary(ByteBuffer.wrap(value instanceof byte[] ? (byte[]) value : bytes(String.valueOf(value))));
		}
	}
}
