package waba.io;

import java.nio.charset.StandardCharsets;

/** Stand-in for waba.io's data stream: a string is a 2-byte length, then one byte a character. */
public class DataStream {

	ResizeStream stream;

	public DataStream(ResizeStream stream) {
		this.stream = stream;
	}

	public int writeString(String str) {
		byte[] chars = str.getBytes(StandardCharsets.ISO_8859_1);
		byte[] buf = new byte[chars.length + 2];
		buf[0] = (byte) (chars.length >> 8);
		buf[1] = (byte) chars.length;
		System.arraycopy(chars, 0, buf, 2, chars.length);
		return stream.writeBytes(buf, 0, buf.length);
	}

	/** Null when the record holds no length. */
	public String readString() {
		byte[] len = new byte[2];
		if (stream.readBytes(len, 0, 2) != 2) return null;
		byte[] chars = new byte[(len[0] & 0xff) << 8 | (len[1] & 0xff)];
		int count = stream.readBytes(chars, 0, chars.length);
		return new String(chars, 0, count, StandardCharsets.ISO_8859_1);
	}
}
