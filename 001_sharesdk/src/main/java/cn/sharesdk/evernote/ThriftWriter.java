package cn.sharesdk.evernote;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/** Thrift's strict binary protocol; each call returns the bytes of one piece of a call message. */
public class ThriftWriter {
	private static final AtomicInteger lastSeqId = new AtomicInteger();
	/**
	 * Each writer takes the next id from a process-wide atomic counter, so calls running at once
	 * get distinct ids.
	 */
	private final int seqId = lastSeqId.incrementAndGet();

	/** this call's sequence id, which the reply repeats */
	public int getSeqId() {
		return seqId;
	}

	/** version 1 with the message type, the method name and the sequence id */
	public byte[] writeMessageBegin(String name, int type) {
		byte[] n = name.getBytes(StandardCharsets.UTF_8);
		// 12 fixed bytes plus the name: the version word, the name length and the sequence id.
		// Type 1 gives the word 0x80010001. ByteBuffer is big-endian, which matches
		// DataInputStream.
		return ByteBuffer.allocate(12 + n.length).putInt(0x80010000 | type).putInt(n.length).put(n).putInt(seqId).array();
	}

	public byte[] writeFieldBegin(int type, int id) {
		// 3 bytes: the type, then the 16-bit id.
		return ByteBuffer.allocate(3).put((byte) type).putShort((short) id).array();
	}

	public byte[] writeString(String text) {
		return writeBinary(text.getBytes(StandardCharsets.UTF_8));
	}

	public byte[] writeBinary(byte[] data) {
		// A 4-byte length, then the bytes.
		return ByteBuffer.allocate(4 + data.length).putInt(data.length).put(data).array();
	}

	public byte[] writeI32(int value) {
		return ByteBuffer.allocate(4).putInt(value).array();
	}

	public byte[] writeListBegin(int elementType, int size) {
		// 5 bytes: the element type, then the 4-byte count.
		return ByteBuffer.allocate(5).put((byte) elementType).putInt(size).array();
	}

	public byte[] writeFieldStop() {
		// One 0 byte ends a struct.
		return new byte[] {0};
	}
}
