package com.bixolon.printer.charset;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.util.HashMap;

/**
 * A single-byte charset read from a table: byte b decodes to lookupTable[b & 0xFF], and a character
 * encodes to the first byte whose entry it is. Entries of U+FFFD mark bytes with no character.
 */
public abstract class ByteCharset extends Charset {
	/** set by each subclass's constructor */
	protected char[] lookupTable;

	protected ByteCharset(String canonicalName, String[] aliases) {
		super(canonicalName, aliases);
	}

	@Override
	public boolean contains(Charset cs) {
		return cs.getClass() == getClass();
	}

	@Override
	public CharsetDecoder newDecoder() {
		return new CharsetDecoder(this, 1f, 1f) {
			@Override
			protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out) {
				while (in.hasRemaining()) {
					if (!out.hasRemaining()) {
						return CoderResult.OVERFLOW;
					}
					char c = lookupTable[in.get(in.position()) & 0xFF];
					if (c == '\uFFFD') {
						return CoderResult.unmappableForLength(1);
					}
					in.get();
					out.put(c);
				}
				return CoderResult.UNDERFLOW;
			}
		};
	}

	@Override
	public CharsetEncoder newEncoder() {
		final HashMap<Character, Byte> bytes = new HashMap<Character, Byte>();
		for (int b = lookupTable.length - 1; b >= 0; b--) {
			if (lookupTable[b] != '\uFFFD' && (b == 0 || lookupTable[b] != 0)) {
				bytes.put(lookupTable[b], (byte) b);
			}
		}

		return new CharsetEncoder(this, 1f, 1f) {
			@Override
			protected CoderResult encodeLoop(CharBuffer in, ByteBuffer out) {
				while (in.hasRemaining()) {
					if (!out.hasRemaining()) {
						return CoderResult.OVERFLOW;
					}
					Byte b = bytes.get(in.get(in.position()));
					if (b == null) {
						return CoderResult.unmappableForLength(1);
					}
					in.get();
					out.put(b);
				}
				return CoderResult.UNDERFLOW;
			}
		};
	}
}
