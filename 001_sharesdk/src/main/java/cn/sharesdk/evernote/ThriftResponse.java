package cn.sharesdk.evernote;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/** One reply message of Thrift's binary protocol; structs are read into maps keyed by field id. */
public class ThriftResponse {
	private int type;
	/** the method the reply answers */
	String name;
	/** the reply's body: the result struct, or the exception of an exception reply */
	HashMap<Integer, Object> body;

	@SuppressWarnings("unchecked")
	public void parse(InputStream is, int seqId) {
		try {
			DataInputStream in = new DataInputStream(is);
			// The first int holds the version and the type, and only the low byte, the type, is
			// kept: 0x80010002 gives 2.
			type = in.readInt() & 0xff;
			name = (String) read(in, 11);
			// The reply has to repeat the call's sequence id; any other id is rejected.
			if (in.readInt() != seqId) {
				throw new IOException("reply to another call");
			}
			body = (HashMap<Integer, Object>) read(in, 12);
		} catch (IOException e) {
			// I/O failures, the sequence check included, reach callers as unchecked exceptions.
			throw new RuntimeException(e);
		}
	}

	/** 2 a reply, 3 an exception */
	public int getMessageType() {
		return type;
	}

	/** the message of an exception reply (field 1 of the exception) */
	public String getErrorMessage() {
		// Gives the text "null" when field 1 is absent.
		return String.valueOf(body.get(1));
	}

	/** the result's field 0, the value returned, with its fields under the names given as "1 guid 2 name ..." */
	HashMap<String, Object> named(String names) {
		return named(body.get(0), names);
	}

	static HashMap<String, Object> named(Object struct, String names) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		String[] n = names.split(" ");
		// names alternates id and name, so it must hold an even number of words.
		for (int i = 0; i < n.length; i += 2) {
			Object value = ((HashMap<?, ?>) struct).get(Integer.valueOf(n[i]));
			// Absent fields are left out rather than put as null.
			if (value != null) {
				map.put(n[i + 1], value);
			}
		}
		return map;
	}

	private static Object read(DataInputStream in, int type) throws IOException {
		switch (type) {
			// A bool is one byte, and any non-zero value is true.
			case 2: return in.readByte() != 0;
			case 3: return in.readByte();
			case 4: return in.readDouble();
			case 6: return in.readShort();
			case 8: return in.readInt();
			case 10: return in.readLong();
			case 11: {
				// A 4-byte length, then that many UTF-8 bytes.
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				return new String(data, "utf-8");
			}
			case 12: {
				HashMap<Integer, Object> struct = new HashMap<Integer, Object>();
				// Each field is a type byte, a 16-bit id and its value, up to a 0 type byte. A
				// repeated id keeps the last value.
				for (int t; (t = in.readByte()) != 0;) {
					int id = in.readShort();
					struct.put(id, read(in, t));
				}
				return struct;
			}
			case 13: {
				// A map header is a key type byte, a value type byte and a 4-byte count.
				int kt = in.readByte(), vt = in.readByte();
				HashMap<Object, Object> map = new HashMap<Object, Object>();
				for (int i = in.readInt(); i > 0; i--) {
					map.put(read(in, kt), read(in, vt));
				}
				return map;
			}
			default: {
				// 14 set, 15 list
				int et = in.readByte();
				ArrayList<Object> list = new ArrayList<Object>();
				for (int i = in.readInt(); i > 0; i--) {
					list.add(read(in, et));
				}
				return list;
			}
		}
	}
}
