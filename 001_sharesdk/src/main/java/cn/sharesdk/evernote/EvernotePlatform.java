/*
 * Connects an app to Evernote by running the three-step OAuth token exchange and then making
 * Thrift binary calls that are built by hand. One shared instance keeps the token pair in
 * authHelper, along with the endpoints and the note-store URL. initEndpoints must run before any
 * token or user call, and setNoteStoreUrl before any notebook or note call, because those methods
 * read these fields without a null check. Each service call writes a message with a fresh
 * ThriftWriter and posts it with Thrift headers. A callback parses the reply using that writer's
 * sequence id, a type-3 reply is rethrown, and anything else goes to a parser. createNote and
 * shareNote first resolve a notebook by name and create it when it is absent.
 */
package cn.sharesdk.evernote;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.h;
import cn.sharesdk.framework.network.RawNetworkCallback;
import cn.sharesdk.framework.network.b;
import cn.sharesdk.framework.network.d;
import cn.sharesdk.framework.network.f;
import cn.sharesdk.framework.network.k;
import cn.sharesdk.framework.utils.e;
import cn.sharesdk.framework.utils.g;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class EvernotePlatform extends h {
	/**
	 * Created on the first getInstance call and reused after that, so later calls ignore their
	 * platform argument.
	 */
	private static EvernotePlatform instance;
	private g authHelper; // authorize helper
	private EvernoteEndpoints endpoints; // evernote api endpoints
	/**
	 * Base URL for findNotebook, createNotebook and createNote; it stays null until
	 * setNoteStoreUrl runs.
	 */
	private String noteStoreUrl;

	public static EvernotePlatform getInstance(Platform platform) {
		if (instance == null) {
			instance = new EvernotePlatform(platform);
		}

		return instance;
	}

	private EvernotePlatform(Platform platform) {
		super(platform);
		authHelper = new g();
	}

	public void setNoteStoreUrl(PlatformDb db) {
		// If the entry is absent, String.valueOf yields the four-letter text "null" rather than a
		// null reference.
		noteStoreUrl = String.valueOf(db.get("notestoreUrl"));
	}

	public void initEndpoints(String evernoteHost) {
		// Must run before getAuthorizeUrl, requestToken, requestAccessToken or getUserInfo,
		// because each of them dereferences endpoints directly.
		endpoints = new EvernoteEndpoints(evernoteHost);
	}

	// 同时设定OAuth回调地址
	public void storeToken(String token, String tokenSecret) {
		authHelper.a(token, tokenSecret, "en-oauth://callback");
	}

	public void authorize(AuthorizeListener authorizeListener) {
		b(authorizeListener);
	}

	@Override
	public String getAuthorizeUrl() {
		HashMap<String, String> map = null;
		try {
			// Any exception from requestToken is caught here, so a failed request reaches the
			// caller only as a null URL.
			map = requestToken();
		} catch (Throwable t) {
			e.c(t);
		}

		if (map == null) {
			return null;
		}

		String token = map.get("oauth_token");
		// A reply without oauth_token leaves nothing to authorize; a missing secret is simply
		// passed on as null.
		if (TextUtils.isEmpty(token)) {
			return null;
		}

		// The pair is stored before the URL is built, so it is already in authHelper when
		// requestAccessToken builds its headers.
		authHelper.a(token, map.get("oauth_token_secret"));
		return endpoints.getAuthorizeUrl(token);
	}

	@Override
	public cn.sharesdk.framework.authorize.b getAuthorizeWebviewClient(cn.sharesdk.framework.authorize.g page) {
		return new EvernoteWebviewClient(page);
	}

	@Override
	public String getRedirectUri() {
		return authHelper.a().e;
	}

	/**
	 * 获取授权需要的token
	 */
	public HashMap<String, String> requestToken() {
		// 1.设定request token信息
		String url = endpoints.getRequestTokenUrl();
		ArrayList<f> params = new ArrayList<f>();
		// The callback address is sent as a form parameter and is also included when authHelper
		// builds the header list from params.
		params.add(new f("oauth_callback", getRedirectUri()));

		// 2.发送请求并获取返回数据
		authHelper.a((String) null, (String) null);
		ArrayList<f> authHeaders = authHelper.a(url, params);
		authHeaders = authHelper.a(authHeaders);
		String response = k.a().a(
				url, params, (f) null, authHeaders, "/oauth", c());

		// 3.解析响应数据
		if (response == null) {
			return null;
		}

		// A reply such as oauth_token=t1&oauth_token_secret=s1&oauth_callback_confirmed=true gives
		// three entries. Values are kept raw, with no URL decoding. A piece like "x=" splits into
		// one part and is skipped, and "a=b=c" keeps only "b".
		String[] tokens = response.split("&");
		HashMap<String, String> map = new HashMap<String, String>();
		for (String token : tokens) {
			if (token == null) {
				continue;
			}
			String[] pair = token.split("=");
			if (pair.length >= 2) {
				map.put(pair[0], pair[1]);
			}
		}

		return map;
	}

	/**
	 * 获取正式的access token
	 * @param verifier 授权后返回的verifier信息
	 */
	public HashMap<String, String> requestAccessToken(String verifier) {
		try {
			// A null or empty verifier is rejected before any request; the NullPointerException is
			// caught below and rethrown unchanged.
			if (TextUtils.isEmpty(verifier)) {
				throw new NullPointerException("Must provide a valid string as verifier");
			}

			// 1.设定access token信息
			String url = endpoints.getAccessTokenUrl();
			ArrayList<f> params = new ArrayList<f>();
			params.add(new f("oauth_token", authHelper.a().c));
			params.add(new f("oauth_verifier", verifier));

			// 2.发送请求并获取返回数据
			ArrayList<f> authHeaders = authHelper.a(url, params);
			authHeaders = authHelper.a(authHeaders);
			String response = k.a().a(
					url, params, (f) null, authHeaders, "/oauth", c());

			// 3.解析响应数据
			if (response == null) {
				return null;
			}

			String[] tokens = response.split("&");
			HashMap<String, String> map = new HashMap<String, String>();
			for (String token : tokens) {
				if (token == null) {
					continue;
				}
				String[] pair = token.split("=");
				if (pair.length >= 2) {
					// Unlike requestToken, values here are URL-decoded as UTF-8, so a%2Fb is
					// stored as a/b; a malformed escape makes decode throw.
					map.put(pair[0], URLDecoder.decode(pair[1], "utf-8"));
				}
			}

			return map;
		} catch (Throwable t) {
			// sneakyThrow lets checked exceptions, such as those from decode, leave the method
			// without a throws clause; the leading throw gives the compiler the exit it needs on
			// this path.
			throw sneakyThrow(t);
		}
	}

	/**
	 * 获取印象笔记用户信息
	 * @param context 提供APP的上下文参数
	 * @param userId 用户name，如果传入null则获取当前用户信息
	 */
	public HashMap<String, Object> getUserInfo(final Context context,
			String userId) throws Throwable {
		// 1.设定请求url
		final String url = endpoints.getServiceUrl() + "/edam/user";

		// 2.设定参数信息
		ThriftWriter tw = new ThriftWriter();
		// Captured before anything is written, then passed with the reply stream to
		// ThriftResponse.parse.
		final int seqId = tw.getSeqId();

		// thrift类型：1 call，8 i32，11 string，12 struct，15 list
		b request = new b();
		// With no userId the call is getUser, keyed only by the stored access token; otherwise it
		// is getPublicUserInfo with the given name. In both cases the arguments are one string
		// field followed by a stop.
		if (userId == null) {
			request.a(tw.writeMessageBegin("getUser", 1));
			request.a(tw.writeFieldBegin(11, 1));
			request.a(tw.writeString(a_3.getDb().getToken()));
			request.a(tw.writeFieldStop());
		} else {
			request.a(tw.writeMessageBegin("getPublicUserInfo", 1));
			request.a(tw.writeFieldBegin(11, 1));
			request.a(tw.writeString(userId));
			request.a(tw.writeFieldStop());
		}

		/*
		 * Content-Type: application/x-thrift Cache-Control: no-transform
		 * Accept: application/x-thrift User-Agent
		 */
		ArrayList<f> headers = new ArrayList<f>();
		headers.add(new f("Content-Type", "application/x-thrift"));
		headers.add(new f("Cache-Control", "no-transform"));
		headers.add(new f("Accept", "application/x-thrift"));
		// buildUserAgent returns null when the package lookup fails, and the header value is then
		// null.
		headers.add(new f("User-Agent", buildUserAgent(context)));

		// 3.发送请求
		final HashMap<String, ThriftResponse> result = new HashMap<String, ThriftResponse>();
		// The callback stores the parsed reply under a single key; if nothing was stored by the
		// time this call returns, the method yields null.
		k.a().a(url, headers, request,
				new RawNetworkCallback() {
					@Override
					public void onResponse(InputStream is) {
						ThriftResponse response = new ThriftResponse();
						response.parse(is, seqId);
						result.put("response", response);
					}
				}, "/edam/user", c());
		if (result.size() <= 0) {
			return null;
		}
		ThriftResponse response = result.get("response");
		if (response == null) {
			return null;
		}
		// Thrift message type 3 marks an exception reply; its message becomes a thrown Throwable
		// instead of a result map.
		if (response.getMessageType() == 3) {
			throw new Throwable(response.getErrorMessage());
		}

		return new UserInfoParser(response).parse();
	}

	private String buildUserAgent(Context context) {
		try {
			StringBuilder builder = new StringBuilder();
			String packageName = context.getPackageName();
			int version = context.getPackageManager()
					.getPackageInfo(packageName, 0).versionCode;
			// Produces text such as com.example.app Android/12 (en_US); Android/13; ModelX/33;
			// which holds the package name, versionCode, locale, OS release, device model and SDK
			// level.
			builder.append(packageName).append(" ").append("Android/")
					.append(version);
			Locale locale = Locale.getDefault();
			if (locale == null) {
				builder.append(" (").append(Locale.US).append(");");
			} else {
				builder.append(" (").append(locale.toString()).append("); ");
			}
			builder.append("Android/").append(android.os.Build.VERSION.RELEASE)
					.append("; ");
			builder.append(android.os.Build.MODEL).append("/")
					.append(android.os.Build.VERSION.SDK_INT).append(";");

			return builder.toString();
		} catch (Throwable t) {
			// Any failure, such as the package not being found, ends in null rather than a thrown
			// error.
			e.c(t);
		}

		return null;
	}

	/**
	 * 创建笔记
	 * @param context 提供APP的上下文参数
	 * @param stack 新建笔记本时使用的stack
	 * @param title 标题
	 * @param content 正文
	 * @param tags 标签
	 */
	public HashMap<String, Object> createNote(
			final Context context, String stack,
			String notebookDisplayName, String title,
			ArrayList<ResourceBody<?>> content, String[] tags,
			boolean canReadOnly) throws Throwable {
		// 1.通过notebookDisplayName指定的名称查找或创建notebook
		HashMap<String, Object> notebook = null;
		// A notebook is looked up or created only when a name is given; otherwise the note carries
		// no notebookGuid field.
		if (notebookDisplayName != null) {
			notebook = findNotebook(
					context, notebookDisplayName);
			if (notebook == null) {
				notebook = createNotebook(
						context, notebookDisplayName, stack);
			}
		}

		// 2.拼写note内容
		ArrayList<HashMap<String, Object>> resources =
				new ArrayList<HashMap<String, Object>>();
		// resources starts empty, and buildNoteContent adds one entry for each File body in the
		// order those bodies appear.
		String noteContent = buildNoteContent(content, resources);

		// 3.创建note
		final String url = noteStoreUrl;
		ThriftWriter tw = new ThriftWriter();
		final int seqId = tw.getSeqId();
		cn.sharesdk.framework.network.g multi = new cn.sharesdk.framework.network.g();
		b request = new b();
		request.a(tw.writeMessageBegin("createNote", 1));

		request.a(tw.writeFieldBegin(11, 1)); // 1 auth token
		request.a(tw.writeString(a_3.getDb().getToken()));
		// Note note
		request.a(tw.writeFieldBegin(12, 2));
		if (title != null) {
			request.a(tw.writeFieldBegin(11, 2)); // 2 title
			request.a(tw.writeString(title));
		}
		if (noteContent != null) {
			request.a(tw.writeFieldBegin(11, 3)); // 3 content
			request.a(tw.writeString(noteContent));
		}
		if (notebook != null) {
			request.a(tw.writeFieldBegin(11, 11)); // 11 notebookGuid
			request.a(tw.writeString(String.valueOf(notebook.get("guid"))));
		}
		// What has been written so far is handed to multi before the resources, because each
		// resource adds several pieces of its own. A new request then collects the tags and the
		// closing stops. For example, two files and one tag give multi the header part, then three
		// pieces per file, then the tag-and-stop part.
		if (resources != null && resources.size() > 0) {
			request.a(tw.writeFieldBegin(15, 13)); // 13 resources
			request.a(tw.writeListBegin(12, resources.size()));
			multi.a(request);
			request = new b();
			for (HashMap<String, Object> item : resources) {
				writeResource(item, multi, tw);
			}
		}
		if (tags != null && tags.length > 0) {
			request.a(tw.writeFieldBegin(15, 15)); // 15 tag names
			request.a(tw.writeListBegin(11, tags.length));
			for (String tag : tags) {
				request.a(tw.writeString(tag));
			}
		}
		// The first stop closes the Note struct and the second closes the createNote argument
		// struct.
		request.a(tw.writeFieldStop());

		request.a(tw.writeFieldStop());
		multi.a(request);

		/*
		 * Content-Type: application/x-thrift Cache-Control: no-transform
		 * Accept: application/x-thrift User-Agent
		 */
		ArrayList<f> headers = new ArrayList<f>();
		headers.add(new f("Content-Type", "application/x-thrift"));
		headers.add(new f("Cache-Control", "no-transform"));
		headers.add(new f("Accept", "application/x-thrift"));
		headers.add(new f("User-Agent", buildUserAgent(context)));
		final HashMap<String, ThriftResponse> result = new HashMap<String, ThriftResponse>();
		k.a().a(url, headers, multi,
				new RawNetworkCallback() {
					@Override
					public void onResponse(InputStream is) {
						ThriftResponse response = new ThriftResponse();
						response.parse(is, seqId);
						result.put("response", response);
					}
				}, url, c());

		if (result.size() <= 0) {
			return null;
		}
		ThriftResponse response = result.get("response");
		if (response == null) {
			return null;
		}
		if (response.getMessageType() == 3) {
			throw new Throwable(response.getErrorMessage());
		}

		return new NoteParser(response).parse();
	}

	/**
	 * 显示分享笔记界面
	 * @param context 提供APP的上下文参数
	 * @param listener 状态回调
	 */
	public void shareNote(
			Context context, PlatformActionListener listener,
			String stack, String notebookDisplayName,
			String title, ArrayList<ResourceBody<?>> content,
			String[] tags, boolean canReadOnly) {
		try {
			HashMap<String, Object> notebook = null;
			// The notebook is resolved the same way as in createNote, but here only its guid is
			// kept for the dialog.
			if (notebookDisplayName != null) {
				notebook = findNotebook(
						context, notebookDisplayName);
				if (notebook == null) {
					notebook = createNotebook(
							context, notebookDisplayName, stack);
				}
			}
			String notebookGuid = null;
			if (notebook != null) {
				Object obj = notebook.get("guid");
				if (obj != null) {
					notebookGuid = String.valueOf(obj);
				}
			}

			// Nothing is sent from this method; it only fills ShareDialog with the notebook guid,
			// title, content and tags and then shows it.
			ShareDialog dialog = new ShareDialog();
			dialog.setPlatform(a_3, listener);
			dialog.setNote(
					notebookGuid, title, content, tags);
			dialog.show(a_3.getContext(), null);
		} catch (Throwable t) {
			// Any failure, including notebook lookup or creation, is reported to listener.onError
			// as a share action rather than thrown; with no listener it goes unreported.
			if (listener != null) {
				listener.onError(a_3, Platform.ACTION_SHARE, t);
			}
		}
	}

	/**
	 * 根据名称查找笔记本
	 * @param context 提供APP的上下文参数
	 * @param name 笔记本名称
	 */
	@SuppressWarnings("unchecked")
	private HashMap<String, Object> findNotebook(
			final Context context, String name) throws Throwable {
		if (name == null) {
			return null;
		}

		// 1.设定请求url
		final String url = noteStoreUrl;

		// 2.设定参数信息
		ThriftWriter tw = new ThriftWriter();
		final int seqId = tw.getSeqId();

		b request = new b();
		// listNotebooks takes only the auth token, so every notebook is fetched and the name is
		// matched locally.
		request.a(tw.writeMessageBegin("listNotebooks", 1));
		request.a(tw.writeFieldBegin(11, 1));
		request.a(tw.writeString(a_3.getDb().getToken()));
		request.a(tw.writeFieldStop());

		/*
		 * Content-Type: application/x-thrift Cache-Control: no-transform
		 * Accept: application/x-thrift User-Agent
		 */
		ArrayList<f> headers = new ArrayList<f>();
		headers.add(new f("Content-Type", "application/x-thrift"));
		headers.add(new f("Cache-Control", "no-transform"));
		headers.add(new f("Accept", "application/x-thrift"));
		headers.add(new f("User-Agent", buildUserAgent(context)));

		// 3.发送请求
		final HashMap<String, ThriftResponse> result = new HashMap<String, ThriftResponse>();
		k.a().a(url, headers, request,
				new RawNetworkCallback() {
					@Override
					public void onResponse(InputStream is) {
						ThriftResponse response = new ThriftResponse();
						response.parse(is, seqId);
						result.put("response", response);
					}
				}, url, c());
		if (result.size() <= 0) {
			return null;
		}
		ThriftResponse response = result.get("response");
		if (response == null) {
			return null;
		}
		if (response.getMessageType() == 3) {
			throw new Throwable(response.getErrorMessage());
		}

		NotebookListParser parser = new NotebookListParser(response);
		ArrayList<HashMap<String, Object>> notebooks = parser.parse();
		// Names are compared exactly and with case. The first match is returned, and no match
		// returns null, which leads callers to create the notebook.
		for (HashMap<String, Object> item : notebooks) {
			Object nameObj = item.get("name");
			if (name.equals(String.valueOf(nameObj))) {
				return item;
			}
		}

		return null;
	}

	/**
	 * 创建笔记本
	 * @param context 提供APP的上下文参数
	 * @param name 笔记本名称
	 */
	private HashMap<String, Object> createNotebook(
			final Context context, String name, String stack) throws Throwable {
		if (name == null) {
			return null;
		}

		// 1.设定请求url
		final String url = noteStoreUrl;

		// 2.设定参数信息
		ThriftWriter tw = new ThriftWriter();
		final int seqId = tw.getSeqId();

		b request = new b();
		request.a(tw.writeMessageBegin("createNotebook", 1));

		request.a(tw.writeFieldBegin(11, 1)); // 1 auth token
		request.a(tw.writeString(a_3.getDb().getToken()));
		// Notebook notebook
		request.a(tw.writeFieldBegin(12, 2));
		request.a(tw.writeFieldBegin(11, 2)); // 2 name
		request.a(tw.writeString(name));
		if (stack != null) {
			request.a(tw.writeFieldBegin(11, 12)); // 12 stack
			request.a(tw.writeString(stack));
		}
		request.a(tw.writeFieldStop());

		request.a(tw.writeFieldStop());

		/*
		 * Content-Type: application/x-thrift Cache-Control: no-transform
		 * Accept: application/x-thrift User-Agent
		 */
		ArrayList<f> headers = new ArrayList<f>();
		headers.add(new f("Content-Type", "application/x-thrift"));
		headers.add(new f("Cache-Control", "no-transform"));
		headers.add(new f("Accept", "application/x-thrift"));
		headers.add(new f("User-Agent", buildUserAgent(context)));

		// 3.发送请求
		final HashMap<String, ThriftResponse> result = new HashMap<String, ThriftResponse>();
		k.a().a(url, headers, request,
				new RawNetworkCallback() {
					@Override
					public void onResponse(InputStream is) {
						ThriftResponse response = new ThriftResponse();
						response.parse(is, seqId);
						result.put("response", response);
					}
				}, url, c());
		if (result.size() <= 0) {
			return null;
		}
		ThriftResponse response = result.get("response");
		if (response == null) {
			return null;
		}
		if (response.getMessageType() == 3) {
			throw new Throwable(response.getErrorMessage());
		}

		return new NotebookParser(response).parse();
	}

	/**
	 * 构建note的内容字符串
	 * @param content 包含在note中的资源信息
	 * @param resources 接收所有资源信息的列表，传入一个空列表可以在方法执行后返回所有资源信息
	 */
	private String buildNoteContent(
			ArrayList<ResourceBody<?>> content,
			ArrayList<HashMap<String, Object>> resources)
			throws IOException, NoSuchAlgorithmException {
		StringBuilder builder = new StringBuilder();
		// Builds an ENML document made of the prolog, the doctype, then one <p> per body inside
		// en-note; null content gives an empty en-note.
		builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		builder.append("<!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\">");
		builder.append("<en-note>");
		if (content != null) {
			// A body that is neither a String nor a File still produces an empty <p></p>.
			for (ResourceBody<?> body : content) {
				builder.append("<p>");
				// String bodies are escaped inside <p>, so "&" or "<" in them stays text.
				if (body.data instanceof String) {
					builder.append(TextUtils.htmlEncode(String.valueOf(body.data)));
				} else if (body.data instanceof File) {
					File file = (File) body.data;
					FileInputStream fs = new FileInputStream(file);
					BufferedInputStream bufis = new BufferedInputStream(fs);
					// The hash comes from the file contents read here; writeResource reads the
					// same file again, so the file must not change in between.
					byte[] hash = ResourceBody.hash(bufis);
					bufis.close();

					// 整理资源信息
					HashMap<String, Object> resource = new HashMap<String, Object>();
					resource.put("bodyHash", hash);
					// The size is cast to int to match the i32 that writeResource writes for it.
					resource.put("size", (int) file.length());
					resource.put(
							"bodyFile",
							file);
					// The MIME type is guessed from the file name alone; an unknown or empty
					// result falls back to application/octet-stream.
					String type = URLConnection.getFileNameMap().getContentTypeFor(
							file.getAbsolutePath());
					if (type == null || type.length() <= 0) {
						type = "application/octet-stream";
					}
					resource.put("mime", type);
					resource.put("fileName", file.getName());
					resources.add(resource);

					// 拼写字符串
					builder.append(ResourceBody.toMediaTag(hash, type));
				}
				builder.append("</p>");
			}
		}
		builder.append("</en-note>");
		return builder.toString();
	}

	/**
	 * 写入一个资源
	 * @param item 包含要写入的资源信息
	 * @param multi 接收写入数据的multipart
	 * @param tw 用于序列化thrift数据
	 */
	private void writeResource(HashMap<String, Object> item,
			cn.sharesdk.framework.network.g multi, ThriftWriter tw) throws IOException {
		b r = new b();
		// Each resource is written as pieces placed around the file, so the file goes to multi as
		// its own part instead of going through ThriftWriter.
		r.a(tw.writeFieldBegin(12, 3));
		r.a(tw.writeFieldBegin(11, 1)); // bodyHash
		r.a(tw.writeBinary((byte[]) item.get("bodyHash")));
		r.a(tw.writeFieldBegin(8, 2)); // size
		r.a(tw.writeI32((Integer) item.get("size")));
		r.a(tw.writeFieldBegin(11, 3)); // body

		multi.a(r);

		// 已经在正文中写入了hash，这里要重新读取数据并写入
		File file = (File) item.get("bodyFile");
		r.a(tw.writeI32((int) file.length()));
		// The file is handed to multi as a separate part, placed between the two groups of Thrift
		// pieces.
		d fileBody = new d();
		fileBody.a(file);
		multi.a(fileBody);

		// 继续写入资源的其他信息并结束struct
		// 4 mime
		r = new b();
		r.a(tw.writeFieldStop());
		r.a(tw.writeFieldBegin(11, 4));
		r.a(tw.writeString(String.valueOf(item.get("mime"))));
		r.a(tw.writeFieldBegin(12, 11)); // 11 attributes
		// 10 fileName
		r.a(tw.writeFieldBegin(11, 10));
		r.a(tw.writeString(String.valueOf(item.get("fileName"))));
		r.a(tw.writeFieldStop()); // end attributes struct
		r.a(tw.writeFieldStop()); // end resource struct

		multi.a(r);
	}

	/**
	 * 检查印象笔记客户端是否已经安装
	 */
	public boolean isEvernoteInstalled() {
		// Returns true when any installed activity handles this create-note action, whichever app
		// provides it.
		Intent intent = new Intent("com.evernote.action.CREATE_NEW_NOTE");
		Context context = a_3.getContext();
		if (context.getPackageManager()
				.resolveActivity(intent, 0) != null) {
			return true;
		} else {
			return false;
		}
	}

	// 不声明即抛出受检异常
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Because of erasure the cast is not checked at run time, so the original Throwable,
		// checked or not, is thrown as it is; no RuntimeException is ever returned.
		throw (T) thrown;
	}

}
