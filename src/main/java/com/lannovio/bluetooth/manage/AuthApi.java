/*
 * Carries the OBU two-way authentication exchanges. Each public method validates its hex inputs,
 * builds a request whose first byte is the sub-command, and hands it to doAuth, which sends it
 * through BleApi and strips the reply header. The method then checks the exact reply length and
 * stores the fields as uppercase hex in static strings, read through the getters. Because doAuth
 * clears all six strings before every exchange, the getters show only what the latest call
 * returned, so read them right after the call that fills them; a failed call leaves them null.
 */
package com.lannovio.bluetooth.manage;

/**
 * OBU双向认证(A6命令)：请求 = 子命令(C0/C1/C2/C3/C6/C7) + 数据，
 * 应答 = B6, 状态, 长度(2字节小端, 含回显), 子命令回显, 数据。只搬运数据，不做运算。
 */
public class AuthApi {
	private static String mRnd1;
	private static String mS1;
	private static String mE1;
	private static String mF2;
	private static String mSN;
	private static String mDevCert;

	private static byte[] join(byte[]... parts) {
		int len = 0;
		for (byte[] p : parts)
			len += p.length;
		byte[] data = new byte[len];
		len = 0;
		for (byte[] p : parts) {
			System.arraycopy(p, 0, data, len, p.length);
			len += p.length;
		}
		return data;
	}

	// 发送子命令，返回回显字节之后的数据；失败返回null
	private static byte[] doAuth(byte[] req) {
		// Cleared even when the request is then refused, so no field from an earlier step survives
		// into this one.
		mRnd1 = mS1 = mE1 = mF2 = mSN = mDevCert = null;
		if (req.length > 1136)
			return null;
		BleApi.setParameter(new int[] { 6000, 30 });	// 设备要做RSA运算
		byte[] resp = BleApi.doAuthenticate(req.length, req);
		BleApi.setParameter(new int[] { 2000, 30 });
		if (resp == null)
			return null;
		// The length is little-endian and counts the echo byte: for C0, len 33 means the echo plus
		// 32 bytes at offsets 5 to 36, so the reply needs at least 37 bytes.
		int len = (resp[2] & 0xff) | ((resp[3] & 0xff) << 8);
		if (len < 1 || 4 + len > resp.length || resp[4] != req[0])
			return null;
		byte[] data = new byte[len - 1];
		System.arraycopy(resp, 5, data, 0, len - 1);
		return data;
	}

	/** 开始认证，取Rnd1(32字节) */
	public static boolean auth_C0() {
		byte[] data = doAuth(new byte[] { (byte) 0xC0 });
		if (data == null || data.length != 32)
			return false;
		mRnd1 = MyUtil.binToHex(data, 0, 32);
		return true;
	}

	/** 发送渠道证书和Rnd2(32字节)，取设备证书、S1(128)、E1(128) */
	public static boolean auth_C1(byte mode, String channelCert, String rnd2) {
		byte[] cert = MyUtil.hexToBin(channelCert);
		byte[] rnd = MyUtil.hexToBin(rnd2);
		if (cert == null || rnd == null || rnd.length != 32)
			return false;
		// The certificate length follows mode in little-endian order: a 786-byte certificate
		// (0x0312) is sent as 0x12, 0x03.
		byte[] head = { (byte) 0xC1, mode, (byte) cert.length, (byte) (cert.length >> 8) };
		byte[] data = doAuth(join(head, cert, rnd));
		if (data == null || data.length < 2)
			return false;
		int certLen = (data[0] & 0xff) | ((data[1] & 0xff) << 8);
		// The reply is a 2-byte little-endian certificate length, the certificate, then S1 and E1;
		// a 700-byte certificate needs exactly 958 bytes.
		if (data.length != 2 + certLen + 256)
			return false;
		mDevCert = MyUtil.binToHex(data, 2, certLen);
		mS1 = MyUtil.binToHex(data, 2 + certLen, 128);
		mE1 = MyUtil.binToHex(data, 2 + certLen + 128, 128);
		return true;
	}

	/** 发送F1(20字节)，取F2(20字节) */
	public static boolean auth_C2(String f1) {
		byte[] f1Bytes = MyUtil.hexToBin(f1);
		if (f1Bytes == null || f1Bytes.length != 20)
			return false;
		byte[] data = doAuth(join(new byte[] { (byte) 0xC2 }, f1Bytes));
		if (data == null || data.length != 20)
			return false;
		mF2 = MyUtil.binToHex(data, 0, 20);
		return true;
	}

	/** 发送Rnd2(32字节)，取S1(128)、E1(128)、SN(8) */
	public static boolean auth_C3(byte mode, String rnd2) {
		byte[] rnd = MyUtil.hexToBin(rnd2);
		if (rnd == null || rnd.length != 32)
			return false;
		byte[] data = doAuth(join(new byte[] { (byte) 0xC3, mode }, rnd));
		if (data == null || data.length != 264)
			return false;
		mS1 = MyUtil.binToHex(data, 0, 128);
		mE1 = MyUtil.binToHex(data, 128, 128);
		mSN = MyUtil.binToHex(data, 256, 8);
		return true;
	}

	/** 重庆认证开始，取SN(8)、Rnd1(16)、S1(128) */
	public static boolean auth_C6() {
		byte[] data = doAuth(new byte[] { (byte) 0xC6 });
		if (data == null || data.length != 152)
			return false;
		mSN = MyUtil.binToHex(data, 0, 8);
		mRnd1 = MyUtil.binToHex(data, 8, 16);
		mS1 = MyUtil.binToHex(data, 24, 128);
		return true;
	}

	/** 重庆认证下发密钥密文E1(128)及平台签名S2(128) */
	public static boolean auth_C7(byte[] e1, byte[] s2) {
		if (e1 == null || s2 == null || e1.length != 128 || s2.length != 128)
			return false;
		// Success here only means the echo matched; the reply data is not checked.
		return doAuth(join(new byte[] { (byte) 0xC7 }, e1, s2)) != null;
	}

	public static String getRnd1() {
		return mRnd1;
	}

	public static String getS1() {
		return mS1;
	}

	public static String getE1() {
		return mE1;
	}

	public static String getF2() {
		return mF2;
	}

	public static String getSN() {
		return mSN;
	}

	public static String getDevCert() {
		return mDevCert;
	}
}
