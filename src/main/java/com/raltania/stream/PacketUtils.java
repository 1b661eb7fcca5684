/*
 * Byte-array helpers for building packets and frames.
 */
package com.raltania.stream;

public class PacketUtils {

	/** The low n bytes of v, most significant first. */
	public static byte[] LongToBytes(long v, int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			// For example, LongToBytes(0x1234, 2) gives {0x12, 0x34}; when n is less than the
			// width of v, the higher bytes are dropped.
			b[i] = (byte) (v >> (8 * (n - 1 - i)));
		}
		return b;
	}

	public static byte[] Append(byte[] a, byte[] b) {
		// Always returns a new array and leaves a and b unchanged; an empty a returns a copy of b.
		byte[] r = new byte[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}
}
