/*
 * Byte helpers for reading the camera's packets: byte-order reversal, a big-endian int, and the
 * two parts of a packet's first byte.
 */
package com.raltania.utils;

public class Hex {

	/** The bytes in reverse order (a big-endian word as the camera's little-endian one). */
	public static byte[] changeByteArray(byte[] b) {
		byte[] r = new byte[b.length];
		for (int i = 0; i < b.length; i++) {
			r[i] = b[b.length - 1 - i];
		}
		return r;
	}

	/** Four bytes, most significant first. */
	public static int bytesToInt(byte[] b) {
		// b needs at least four bytes, and only the first four are read; & 0xff stops sign
		// extension, so {0, 0, 1, 0} gives 256.
		return (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | (b[3] & 0xff);
	}

	/** The packet's place in its frame (from 1): the low 7 bits of the packet's first byte. */
	public static int zhenIndex(byte b) {
		// The result is always between 0 and 127.
		return b & 0x7f;
	}

	/** "1" when the high bit is set (the packet belongs to an I-frame), else "0". */
	public static String byteHighBit(byte b) {
		return (b & 0x80) != 0 ? "1" : "0";
	}
}
