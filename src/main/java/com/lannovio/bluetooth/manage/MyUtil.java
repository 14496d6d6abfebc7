/*
 * Static helpers shared by the package: hex and byte-order conversions, GBK text, sleeping, a
 * byte-sum checksum and a MAC format check.
 */
package com.lannovio.bluetooth.manage;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public final class MyUtil {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();
	private static final Charset GBK = Charset.forName("GBK");

	public static void writeLog(String msg) {
		System.out.println(msg);
	}

	/**
	 * Output is uppercase hex; len is clamped to the bytes after off, so 10 bytes with off 8 and
	 * len 5 give 2 bytes and 4 characters, and a negative count gives an empty string.
	 */
	public static String binToHex(byte[] b, int off, int len) {
		if (b == null)
			return null;
		len = Math.max(0, Math.min(len, b.length - off));
		char[] s = new char[len * 2];
		for (int i = 0; i < len; i++) {
			s[i * 2] = HEX[(b[off + i] >> 4) & 0x0F];
			s[i * 2 + 1] = HEX[b[off + i] & 0x0F];
		}
		return new String(s);
	}

	// 大小写均可; 长度为奇数或含非十六进制字符时返回null
	public static byte[] hexToBin(String s) {
		if (s == null || s.length() % 2 != 0)
			return null;
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			// Character.digit returns -1 for a non-hex character, and the check below turns that
			// into null.
			int h = Character.digit(s.charAt(i * 2), 16);
			int l = Character.digit(s.charAt(i * 2 + 1), 16);
			if (h < 0 || l < 0)
				return null;
			b[i] = (byte) ((h << 4) | l);
		}
		return b;
	}

	// 小端: [0]为低字节
	public static byte[] intToBytes(int v) {
		return new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) };
	}

	// 大端
	public static byte[] bigIntToBytes(int v) {
		return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
	}

	/**
	 * Reads the first len bytes big-endian: 01 02 gives 258; beyond 4 bytes, the earliest ones
	 * shift out.
	 */
	public static int bigBytesToInt(byte[] b, int len) {
		int v = 0;
		for (int i = 0; i < len; i++)
			v = (v << 8) | (b[i] & 0xFF);
		return v;
	}

	// 小端, 8字节
	public static byte[] longToBytes(long v) {
		byte[] b = new byte[8];
		for (int i = 0; i < 8; i++)
			b[i] = (byte) (v >> (i * 8));
		return b;
	}

	public static void delayms(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
			// Restores the interrupt flag that sleep cleared, so callers can still see it.
			Thread.currentThread().interrupt();
		}
	}

	// GBK解码, 遇0x00结束
	public static String byteToString(byte[] b, int off, int len) {
		// Decodes up to the first zero byte or the end of the range: 41 42 00 43 gives AB.
		int end = off;
		int max = Math.min(b.length, off + len);
		while (end < max && b[end] != 0)
			end++;
		return new String(b, off, end - off, GBK);
	}

	public static byte[] stringToByte(String s) {
		if (s == null)
			return new byte[0];
		return s.getBytes(GBK);
	}

	public static void memset(byte[] b, int len) {
		Arrays.fill(b, 0, len, (byte) 0);
	}

	public static String getDate() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	// 固件校验和: 各字节(无符号)累加
	public static int GetCheckSum(byte[] data, int len) {
		// A plain int sum of unsigned bytes with no truncation: FF 01 gives 256.
		int sum = 0;
		for (int i = 0; i < len; i++)
			sum += data[i] & 0xFF;
		return sum;
	}

	// 格式 XX:XX:XX:XX:XX:XX
	public static boolean judgeMac(String mac) {
		return mac != null && mac.matches("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}");
	}
}
