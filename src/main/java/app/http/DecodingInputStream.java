/*
 * Input stream that checks the first byte of its source; if it is 1, the next 7 bytes form a
 * header whose flags give a key and an encrypted mark. After that, bytes pass through
 * ChunkDecoder.decode, which returns the key for the next byte, so decoding must run over the
 * stream in order. A key of 0 passes the data through unchanged. disableDecoding turns decoding
 * off only when the header did not set the encrypted flag.
 */
package app.http;

import java.io.IOException;
import java.io.InputStream;

public class DecodingInputStream extends InputStream {
	public int key;
	public InputStream source;
	public boolean headerRead;
	public boolean decodingDisabled;
	public boolean encrypted;
	public byte[] singleByte = new byte[1];
	public int lastByte;
	
	/**
	 * Slot 0 is never filled; readHeader writes the 7 bytes after the marker into slots 1 to 7.
	 */
	public byte[] header = new byte[8];

	public DecodingInputStream(InputStream source) {
		this.source = source;
	}

	public void disableDecoding() {
		decodingDisabled = true;
	}

	/**
	 * Single-byte read; it also parses the header the first time it is called.
	 */
	@Override
	public int read() throws IOException {
		int byteRead = source.read();

		this.lastByte = byteRead;
		if (byteRead == -1)
			return -1;

		if (!headerRead) {
			headerRead = true;

			if (byteRead == 1) {
				this.key = readHeader(source);

				this.lastByte = source.read();
				// stream holds only the header
				if (this.lastByte == -1)
					return -1;
			}
		}

		if (decodingDisabled && !encrypted)
			return this.lastByte;

		if (this.key == 0)
			return this.lastByte;

		singleByte[0] = (byte)this.lastByte;

		this.key = ChunkDecoder.decode(singleByte, 0, 1, key);

		// keep the result in 0..255 so it is never taken for end of stream
		this.lastByte = singleByte[0] & 0xFF;
		return this.lastByte;
	}

	/**
	 * Loops because read may return fewer bytes than asked; running out before 7 bytes throws
	 * "protocol". Flag bit 2 loads the key from offset 4, and flag bit 4 sets encrypted.
	 */
	private int readHeader(InputStream in) throws IOException {
		int got = 0;
		while (got < 7) { // rest of the 8-byte header
			int n = in.read(header, 1 + got, 7 - got);
			if (n < 0)
				throw new IOException("protocol");
			got += n;
		}

		short flags = ChunkDecoder.readShort(header, 2);
		int key = 0;

		if ((flags & 2) == 2) { // use key flag: 0x0002
			key = ChunkDecoder.readInt(header, 4);
		}

		if ((flags & 4) == 4) {
			encrypted = true;
		}

		return key;
	}

	/**
	 * Bulk read that decodes the bytes in place using the running key.
	 */
	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount)
		throws IOException {
		// The first byte goes through read() so the header is parsed; for byteCount 1024 that is 1
		// byte there, then up to 1023 here, and the result counts that first byte.
		if (!headerRead && byteCount > 0) {
			int first = read();
			if (first == -1)
				return -1;
			buffer[byteOffset] = (byte) first;
			if (byteCount == 1)
				return 1;
			int rest = read(buffer, byteOffset + 1, byteCount - 1);
			return rest > 0 ? rest + 1 : 1;
		}

		int result = source.read(buffer, byteOffset, byteCount);

		// Same rule as read(): decode only with a nonzero key, unless decoding is disabled and the
		// stream is not encrypted.
		if (key != 0 && result > 0 && (encrypted || !decodingDisabled)) {
			key = ChunkDecoder.decode(buffer, byteOffset, result, key);
		}

		return result;
	}
}
