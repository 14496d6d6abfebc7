/*
 * Issues and checks an RSA certificate chain for a Bluetooth-connected unit, and runs mutual
 * authentication against it. Root and channel key pairs and certificates are generated, serialized
 * to files under bleFilePath and cached in static fields. IssuedReader then builds the unit's file
 * structure with SAM commands through BleApi, signs a device certificate for the public key the
 * unit reports, and writes the keys and certificates into the unit's files. readIssueFile reads
 * those files back and cross-checks certificates, public keys, the serial number and a key round
 * trip, collecting messages in readSB. The authentication methods need getAllCert to have loaded
 * the static certificates and keys first, and they exchange challenges through AuthApi.
 */
package com.android.cert;

import com.android.recharge.DES;
import com.android.recharge.HMAC;
import com.android.recharge.RSASignature;
import com.android.recharge.RSAUtils;
import com.android.recharge.SHA1;
import com.lannovio.bluetooth.manage.AuthApi;
import com.lannovio.bluetooth.manage.BleApi;
import com.lannovio.bluetooth.manage.ConfigFile;
import com.lannovio.bluetooth.manage.MyUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Random;

/**
 * All members are static, so every call shares the certificates and keys cached in the fields
 * below; whichever method ran last decides their values.
 */
public class GdCert {
	static X509Certificate rootCert = null;			//平台根证书
	static X509Certificate channelCert = null;		//终端所在渠道证书
	static X509Certificate devCert = null;			//终端证书
	/**
	 * Set by GenRootCert or readKeys(true); rootPriKey signs every certificate issued here and the
	 * E1 value in Cq_authenObu.
	 */
	static RSAPublicKey rootPubKey = null;
	static RSAPrivateKey rootPriKey = null;
	/**
	 * Filled by GenDeviceCert from the unit's reported modulus, by getAllCert from the stored
	 * device certificate, or by Gd_authenObu_old from the certificate the unit returns.
	 */
	static RSAPublicKey devPubKey = null;
	/**
	 * Set by GenChannelCert or readKeys(false); channelPriKey decrypts E1 during authentication.
	 */
	static RSAPublicKey channelPubKey = null;
	static RSAPrivateKey channelPriKey = null;
	/**
	 * Used as a plain string prefix for every file name, so it must end with a path separator.
	 */
	static String bleFilePath = "/mnt/sdcard/";
	/**
	 * Accumulates the messages for readIssueFile's results; that method empties it at its start.
	 */
	public static StringBuffer readSB = new StringBuffer();

	public static void appendSB(String s) {
		// Each message goes both to the buffer, ending in CRLF, and to the log.
		readSB.append(s + "\r\n");
		MyUtil.writeLog(s);
	}

	// 保存证书
	private static boolean writeCer(String cerName, X509Certificate x509Cert) {
		try {
			// Writes the certificate's DER encoding; true is returned only after the stream
			// closes, and any exception gives false.
			FileOutputStream fos = new FileOutputStream(bleFilePath + cerName);
			fos.write(x509Cert.getEncoded());
			fos.flush();
			fos.close();
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (CertificateEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	// 读取证书
	private static X509Certificate readCer(String cerName,
			RSAPublicKey checkKey) {
		byte[] cer = ConfigFile.readBinFile(bleFilePath + cerName);
		// A missing or unreadable file yields null before any parsing is tried.
		if (cer == null)
			return null;
		// A null checkKey makes loadCertificate skip the signature check.
		return loadCertificate(cer, checkKey);
	}

	// 读取根证书
	private static X509Certificate getRootCer() {
		// The root certificate has no issuer key here, so it is parsed without verification.
		return readCer("root.cer", null);
	}

	// 读取渠道证书
	private static X509Certificate getChannelCer() {
		// Verified against rootPubKey, which must already be loaded; getAllCert calls
		// readKeys(true) before this for that reason.
		return readCer("channel.cer", rootPubKey);
	}

	// 读取设备证书
	private static X509Certificate getDeviceCer(String sn) {
		// The device certificate file is named after the serial, e.g. "<sn>.cer".
		String filename = sn + ".cer";
		return readCer(filename, rootPubKey);
	}

	// 获取证书公钥
	private static RSAPublicKey getCertPubKey(X509Certificate x509Cert) {
		// The cast assumes the certificate holds an RSA key; any other key type throws
		// ClassCastException.
		return (RSAPublicKey) x509Cert.getPublicKey();
	}

	// 保存公钥和密钥
	public static boolean saveKeys(boolean bRootKey) {
		String pubfile;
		String prifile;
		// The flag chooses between the root and channel file pairs; both methods use the same
		// names so that readKeys finds what saveKeys wrote.
		if (bRootKey) {
			pubfile = bleFilePath + "rootPubKey.dat";
			prifile = bleFilePath + "rootPriKey.dat";
		} else {
			pubfile = bleFilePath + "channelPubKey.dat";
			prifile = bleFilePath + "channelPriKey.dat";
		}

		try {
			// Keys are stored by Java object serialization; the public-key file is closed before
			// the private-key file is opened.
			ObjectOutputStream oos = new ObjectOutputStream(
					new FileOutputStream(pubfile));
			if (bRootKey)
				oos.writeObject(rootPubKey);
			else
				oos.writeObject(channelPubKey);
			oos.close();
			oos = new ObjectOutputStream(new FileOutputStream(prifile));
			if (bRootKey)
				oos.writeObject(rootPriKey);
			else
				oos.writeObject(channelPriKey);
			oos.flush();
			oos.close();
		} catch (IOException e) {
			System.err.println("保存密钥失败!");
			e.printStackTrace();
			return false;
		}
		return true;
	}

	// 读取密钥
	public static boolean readKeys(boolean bRootKey) {
		String pubfile;
		String prifile;
		if (bRootKey) {
			pubfile = bleFilePath + "rootPubKey.dat";
			prifile = bleFilePath + "rootPriKey.dat";
		} else {
			pubfile = bleFilePath + "channelPubKey.dat";
			prifile = bleFilePath + "channelPriKey.dat";
		}
		try {
			// Reads in the same order saveKeys wrote. A cast or class-loading failure lands in the
			// generic catch and also returns false.
			ObjectInputStream ois = new ObjectInputStream(new FileInputStream(
					pubfile));
			if (bRootKey)
				rootPubKey = (RSAPublicKey) ois.readObject();
			else
				channelPubKey = (RSAPublicKey) ois.readObject();

			ois.close();
			ois = new ObjectInputStream(new FileInputStream(prifile));
			if (bRootKey)
				rootPriKey = (RSAPrivateKey) ois.readObject();
			else
				channelPriKey = (RSAPrivateKey) ois.readObject();
			ois.close();
		} catch (IOException e) {
			System.err.println("读取密钥失败！");
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	// 获取设备秘钥
	private static boolean getDeviceKey(String sn, String[] keyInfo) {
		// 获取设备信息
		String filename = bleFilePath + sn + ".txt";
		try {
			// A missing file is caught as FileNotFoundException below, and the method still
			// returns true with keyInfo untouched.
			FileReader fr = new FileReader(filename);
			if (fr == null)
				return false;
			BufferedReader br = new BufferedReader(fr);
			if (br == null) {
				try {
					fr.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				return false;
			}

			int i, index = 0;
			while (true) {
				try {
					String line = br.readLine();
					if (line == null)
						break;

					// 跳过行首非十六进制小写字符
					for (i = 0; i < line.length(); i++) {
						char ch = line.charAt(i);
						// Characters 0x30–0x39 are digits and 0x61–0x66 are a–f; i stops at the
						// first such character. For example "K=0a1b" becomes "0a1b", and a line
						// with none of them leaves i at its length and stores "".
						if (!((ch >= 0x30 && ch <= 0x39) || (ch >= 0x61 && ch <= 0x66)))
							continue;
						break;
					}
					keyInfo[index] = line.substring(i);

					// At most seven lines are read, so keyInfo must have at least seven slots.
					if (++index >= 7)
						break;
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
			}
			try {
				br.close();
				fr.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return true;
	}

	// 产生设备证书
	public static X509Certificate GenDeviceCert(String sn) {
		X509Certificate x509Cert = null;
		BaseCert cert;

		if (rootPriKey != null) {
			// Per the comment below, this asks the SAM for the unit's public key; the response hex
			// replaces commands[0].
			String[] commands = { "80CE121100" };
			int status = BleApi.samCommand(1, commands);
			if (status == 0 && BleApi.judgeResp(1, commands) == 0x9000) {// 取公钥
				// Skips the first 4 hex characters (2 bytes) of the response and takes the next
				// 256 (a 128-byte modulus), which is the exact length getPubKey accepts.
				devPubKey = getPubKey(commands[0].substring(4, 260));
				cert = new BaseCert();
				// Signed with rootPriKey, so GenRootCert or readKeys(true) must run first;
				// otherwise the method returns null.
				x509Cert = cert.generateCert(sn, devPubKey, rootPriKey);
				String certName = sn + ".cer";
				// The result of the file write is not checked; the certificate is returned even if
				// saving failed.
				writeCer(certName, x509Cert);
			}
		}

		return x509Cert;
	}

	// 产生渠道证书和密钥
	public static X509Certificate GenChannelCert() {
		X509Certificate x509Cert;
		HashMap<String, Object> keymap;
		BaseCert cert;

		// The channel certificate is signed by the root key, so nothing can be issued without it.
		if (rootPriKey == null)
			return null;

		keymap = null;
		try {
			keymap = RSAUtils.getKeys();
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		}
		channelPubKey = (RSAPublicKey) keymap.get("public");
		channelPriKey = (RSAPrivateKey) keymap.get("private");
		// The new channel key pair is saved before the certificate is built; the save result is
		// not checked.
		saveKeys(false);

		cert = new BaseCert();
		// The channel public key is signed with the root private key, using the same subject
		// string as the root certificate.
		x509Cert = cert.generateCert("ZhongX", channelPubKey, rootPriKey);

		String certName = "channel.cer";
		writeCer(certName, x509Cert);
		return x509Cert;
	}

	// 产生根证书和密钥
	public static X509Certificate GenRootCert() {
		X509Certificate x509Cert;
		HashMap<String, Object> keymap;
		BaseCert cert;

		keymap = null;
		try {
			// The root certificate is self-signed: it holds the public half and is signed with the
			// private half of the same new pair.
			keymap = RSAUtils.getKeys();
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		}
		rootPubKey = (RSAPublicKey) keymap.get("public");
		rootPriKey = (RSAPrivateKey) keymap.get("private");
		// Overwrites the root key files, so certificates issued under an earlier root no longer
		// verify after a reload.
		saveKeys(true);

		cert = new BaseCert();
		x509Cert = cert.generateCert("ZhongX", rootPubKey, rootPriKey);

		String certName = "root.cer";
		writeCer(certName, x509Cert);
		return x509Cert;
	}

	public static boolean getAllCert() {
		// The order matters: root certificate, root keys, then the channel certificate, which is
		// checked with rootPubKey, then channel keys, then the device certificate named by the
		// unit's serial. The method stops with false at the first failure.
		rootCert = getRootCer();
		if (rootCert == null)
			return false;

		boolean bRight = readKeys(true);
		if (!bRight)
			return false;

		channelCert = getChannelCer();
		if (channelCert == null)
			return false;

		bRight = readKeys(false);
		if (!bRight)
			return false;

		String sn = BleApi.readSn();
		if (sn == null)
			return false;
		devCert = getDeviceCer(sn);
		if (devCert == null)
			return false;

		// devPubKey now comes from the stored device certificate, which Gd_authenObu and
		// Cq_authenObu rely on.
		devPubKey = getCertPubKey(devCert);
		if (devPubKey == null)
			return false;
		return true;
	}

	/**
	 * In this variant the channel certificate and Rnd2 go to the unit in C1, and the unit returns
	 * its own certificate, which replaces the stored one. Each later step ends the exchange with
	 * false on failure.
	 */
	public static boolean Gd_authenObu_old() {
		
		boolean bRight;
		if (!getAllCert())
			return false;

		bRight = AuthApi.auth_C0();
		if (!bRight)
			return false;

		// 2、产生 Rnd2，发送渠道证书
		byte[] Rnd1 = MyUtil.hexToBin(AuthApi.getRnd1());

		// Rnd2 is 32 fresh random bytes; Rnd1 comes from the unit's C0 response.
		Random random = new SecureRandom();
		byte[] Rnd2 = new byte[32];
		random.nextBytes(Rnd2);
		
		byte[] certData = null;
		try {
			certData = channelCert.getEncoded();
		} catch (CertificateEncodingException e2) {
			e2.printStackTrace();
		}

		// C1 sends the hex channel certificate and the hex Rnd2.
		bRight = AuthApi.auth_C1((byte) 0x01,MyUtil.binToHex(certData, 0, certData.length),  MyUtil.binToHex(Rnd2,0,32));
		                 
		if (!bRight) {
			return false;
		}

		// The certificate sent back by the unit must verify against rootPubKey; otherwise
		// devPubKey becomes null and authentication fails.
		devCert = loadCertificate(
				MyUtil.hexToBin(AuthApi.getDevCert()), rootPubKey);
		devPubKey = devCert == null ? null : getCertPubKey(devCert);

		if (devPubKey == null) {
			return false;
		}

	
		// 4、验证签名S1
		byte[] S1 = MyUtil.hexToBin(AuthApi.getS1());

		byte[] E1 = MyUtil.hexToBin(AuthApi.getE1());
	
		// Rnd3 = Rnd1 + Rnd2
		byte[] Rnd3 = new byte[64];
		// Rnd3 = Rnd1 || Rnd2, 64 bytes; Rnd1 must hold at least 32 bytes.
		System.arraycopy(Rnd1, 0, Rnd3, 0, 32);
		System.arraycopy(Rnd2, 0, Rnd3, 32, 32);
		MyUtil.writeLog("authenObu: Rnd3 = " + MyUtil.binToHex(Rnd3, 0, Rnd3.length));

		// S1 is the unit's signature over Rnd3 and is checked with the device public key.
		bRight = RSASignature.doCheck(devPubKey, Rnd3, S1);
		if (!bRight) {
			MyUtil.writeLog("authenObu: 终端公钥验证S1失败！");
			return false;
		}

		// 5、用渠道私钥解出M1
		byte[] M1 = RSAUtils.decryptData(channelPriKey, E1);
		if (M1 == null)
			return false;
		
		// 跳过M1中首个0字节之前的填充
		int i=0;
		// Finds the first zero byte. For M1 = 02 r1 r2 00 k0..k15, i stops at the 00, then moves
		// to k0. If there is no zero byte, i ends at length+1 and the check below fails.
		for(i=0;i<M1.length;){
			if(M1[i]==0)
				break;
			i++;
		}

        i++;
		// At least 16 bytes must follow the separator, because the HMAC key is taken from there.
		if (M1.length - i < 16)
			return false;
		MyUtil.writeLog("authenObu: M1 len = " + (M1.length-i));
		
		// 6、获取H2，
		byte[] H2 = null;
		try {
			// H2 is the 20-byte SHA-1 of the channel certificate's to-be-signed part; H3 below is
			// the same for the device certificate.
			H2 = new SHA1().getDigestOfBytes(channelCert.getTBSCertificate());
		} catch (CertificateEncodingException e1) {
			e1.printStackTrace();
		}
		MyUtil.writeLog("authenObu: H2 = " + MyUtil.binToHex(H2, 0, 20));

		// 7、获取H3
		byte[] H3 = null;
		try {
			H3 = new SHA1().getDigestOfBytes(devCert.getTBSCertificate());
		} catch (CertificateEncodingException e1) {
			e1.printStackTrace();
		}

		MyUtil.writeLog("authenObu: H3 = " + MyUtil.binToHex(H3, 0, 20));

		// 8、获取H4，
		byte[] T1 = new byte[64 + 20 + 20 + 128 + 128];
		// T1 = Rnd3(64) || H2(20) || H3(20) || S1(128) || E1(128), 360 bytes in all, so S1 and E1
		// must each be at least 128 bytes.
		System.arraycopy(Rnd3, 0, T1, 0, 64);
		System.arraycopy(H2, 0, T1, 64, 20);
		System.arraycopy(H3, 0, T1, 64 + 20, 20);
		System.arraycopy(S1, 0, T1, 64 + 20 + 20, 128);
		System.arraycopy(E1, 0, T1, 64 + 20 + 20 + 128, 128);
		MyUtil.writeLog("authenObu: T1 = " + MyUtil.binToHex(T1, 0, T1.length));
		byte[] H4 = new SHA1().getDigestOfBytes(T1);
		MyUtil.writeLog("authenObu: H4 = " + MyUtil.binToHex(H4, 0, H4.length));

		// 9、生成D1,计算 F1
		byte[] D1 = new byte[20 + 6];
		byte[] key  = new byte[16];
		String serverLabel = "SERVER";
		// D1 = H4 (20 bytes) || "SERVER" (6 bytes) = 26 bytes.
		System.arraycopy(H4, 0, D1, 0, 20);
		System.arraycopy(serverLabel.getBytes(), 0, D1, 20, serverLabel.length());
		MyUtil.writeLog("authenObu: D1 = " + MyUtil.binToHex(D1, 0, D1.length));
		
		byte[] F1 = null;
		// The 16-byte HMAC key is the part of M1 just after the zero separator.
		System.arraycopy(M1, i, key, 0, key.length);
		try {
			F1 = HMAC.encodeHmacSHA(D1, key);
			MyUtil.writeLog("authenObu: F1 = " + MyUtil.binToHex(F1, 0, F1.length));
		} catch (Exception e) {
			e.printStackTrace();
		}
		//20字节回传终端正确性比对
		bRight = AuthApi.auth_C2(MyUtil.binToHex(F1, 0, 20));
		// C2 carries the first 20 bytes of F1 for the unit to compare; a refusal ends
		// authentication.
		if(!bRight)
			return false;
		
		// 11、计算 F2
		String clientLabel = "CLIENT";
		// D1 is reused; "CLIENT" has the same 6 bytes as "SERVER", so all 26 bytes are replaced.
		System.arraycopy(H4, 0, D1, 0, 20);
		System.arraycopy(clientLabel.getBytes(), 0, D1, 20,
				clientLabel.length());
		byte[] Check_F2 = null;
		try {
			Check_F2 = HMAC.encodeHmacSHA(D1, key);
			MyUtil.writeLog("authenObu: Check_F2 = " + MyUtil.binToHex(Check_F2, 0, Check_F2.length));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// F2 from the unit must equal the locally computed HMAC; MessageDigest.isEqual compares
		// the whole arrays.
		if (!MessageDigest.isEqual(Check_F2, MyUtil.hexToBin(AuthApi.getF2())))
			return false;
		
		//12、计算 F3
		byte[] D2 = new byte[3+32+32];
		String keyLabel = "KEY";
		// D2 = "KEY" || Rnd1 || Rnd2, 3 + 32 + 32 = 67 bytes.
		System.arraycopy(keyLabel.getBytes(), 0, D2, 0, keyLabel.length());
		System.arraycopy(Rnd1, 0, D2, keyLabel.length(), 32);
		System.arraycopy(Rnd2, 0, D2, keyLabel.length()+32, 32);
		
		try {
			// F3 is computed from the same key, but only its length is logged; the method returns
			// true once F2 has matched.
			byte[] F3 = HMAC.encodeHmacSHA(D2, key);
			MyUtil.writeLog("authenObu: F3 len = " + F3.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return true;
	}
	
	
	/**
	 * This variant sends only Rnd2 in C3 and keeps the device certificate and devPubKey that
	 * getAllCert loaded from file. All steps from the S1 check onward are the same as in
	 * Gd_authenObu_old.
	 */
	public static boolean Gd_authenObu() {
		
		boolean bRight;
		if (!getAllCert())
			return false;

		bRight = AuthApi.auth_C0();
		if (!bRight)
			return false;

		// 2、产生 Rnd2
		byte[] Rnd1 = MyUtil.hexToBin(AuthApi.getRnd1());

		Random random = new SecureRandom();
		byte[] Rnd2 = new byte[32];
		random.nextBytes(Rnd2);

		bRight = AuthApi.auth_C3((byte) 0x01,MyUtil.binToHex(Rnd2,0,32));
		                 
		if (!bRight) {
			return false;
		}

		// 4、验证签名S1
		byte[] S1 = MyUtil.hexToBin(AuthApi.getS1());

		byte[] E1 = MyUtil.hexToBin(AuthApi.getE1());
		
		AuthApi.getSN();
	
		// Rnd3 = Rnd1 + Rnd2
		byte[] Rnd3 = new byte[64];
		System.arraycopy(Rnd1, 0, Rnd3, 0, 32);
		System.arraycopy(Rnd2, 0, Rnd3, 32, 32);
		MyUtil.writeLog("authenObu: Rnd3 = " + MyUtil.binToHex(Rnd3, 0, Rnd3.length));

		// devPubKey here is the key from the stored device certificate, not from anything the unit
		// sent in this exchange.
		bRight = RSASignature.doCheck(devPubKey, Rnd3, S1);
		if (!bRight) {
			MyUtil.writeLog("authenObu: 终端公钥验证S1失败！");
			return false;
		}

		// 5、用渠道私钥解出M1
		byte[] M1 = RSAUtils.decryptData(channelPriKey, E1);
		if (M1 == null)
			return false;
		
		// 跳过M1中首个0字节之前的填充
		int i=0;
		for(i=0;i<M1.length;){
			if(M1[i]==0)
				break;
			i++;
		}

        // Steps past the zero separator in the same way as above; without a zero byte, the length
        // check rejects M1.
        i++;
		if (M1.length - i < 16)
			return false;
		MyUtil.writeLog("authenObu: M1 len = " + (M1.length-i));
		
		// 6、获取H2，
		byte[] H2 = null;
		try {
			H2 = new SHA1().getDigestOfBytes(channelCert.getTBSCertificate());
		} catch (CertificateEncodingException e1) {
			e1.printStackTrace();
		}
		MyUtil.writeLog("authenObu: H2 = " + MyUtil.binToHex(H2, 0, 20));

		// 7、获取H3
		byte[] H3 = null;
		try {
			// H3 hashes the stored device certificate, so the unit must hash the same certificate
			// for F1 and F2 to match.
			H3 = new SHA1().getDigestOfBytes(devCert.getTBSCertificate());
		} catch (CertificateEncodingException e1) {
			e1.printStackTrace();
		}

		MyUtil.writeLog("authenObu: H3 = " + MyUtil.binToHex(H3, 0, 20));

		// 8、获取H4，
		byte[] T1 = new byte[64 + 20 + 20 + 128 + 128];
		System.arraycopy(Rnd3, 0, T1, 0, 64);
		System.arraycopy(H2, 0, T1, 64, 20);
		System.arraycopy(H3, 0, T1, 64 + 20, 20);
		System.arraycopy(S1, 0, T1, 64 + 20 + 20, 128);
		System.arraycopy(E1, 0, T1, 64 + 20 + 20 + 128, 128);
		MyUtil.writeLog("authenObu: T1 = " + MyUtil.binToHex(T1, 0, T1.length));
		byte[] H4 = new SHA1().getDigestOfBytes(T1);
		MyUtil.writeLog("authenObu: H4 = " + MyUtil.binToHex(H4, 0, H4.length));

		// 9、生成D1,计算 F1
		byte[] D1 = new byte[20 + 6];
		byte[] key  = new byte[16];
		String serverLabel = "SERVER";
		System.arraycopy(H4, 0, D1, 0, 20);
		System.arraycopy(serverLabel.getBytes(), 0, D1, 20, serverLabel.length());
		MyUtil.writeLog("authenObu: D1 = " + MyUtil.binToHex(D1, 0, D1.length));
		
		byte[] F1 = null;
		System.arraycopy(M1, i, key, 0, key.length);
		try {
			F1 = HMAC.encodeHmacSHA(D1, key);
			MyUtil.writeLog("authenObu: F1 = " + MyUtil.binToHex(F1, 0, F1.length));
		} catch (Exception e) {
			e.printStackTrace();
		}
		//20字节回传终端正确性比对
		bRight = AuthApi.auth_C2(MyUtil.binToHex(F1, 0, 20));
		if(!bRight)
			return false;
		
		// 11、计算 F2
		String clientLabel = "CLIENT";
		System.arraycopy(H4, 0, D1, 0, 20);
		System.arraycopy(clientLabel.getBytes(), 0, D1, 20,
				clientLabel.length());
		byte[] Check_F2 = null;
		try {
			Check_F2 = HMAC.encodeHmacSHA(D1, key);
			MyUtil.writeLog("authenObu: Check_F2 = " + MyUtil.binToHex(Check_F2, 0, Check_F2.length));
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!MessageDigest.isEqual(Check_F2, MyUtil.hexToBin(AuthApi.getF2())))
			return false;
		
		//12、计算 F3
		byte[] D2 = new byte[3+32+32];
		String keyLabel = "KEY";
		System.arraycopy(keyLabel.getBytes(), 0, D2, 0, keyLabel.length());
		System.arraycopy(Rnd1, 0, D2, keyLabel.length(), 32);
		System.arraycopy(Rnd2, 0, D2, keyLabel.length()+32, 32);
		
		try {
			byte[] F3 = HMAC.encodeHmacSHA(D2, key);
			MyUtil.writeLog("authenObu: F3 len = " + F3.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return true;
	}
	
	public static boolean Cq_authenObu() {
		
		byte[] S1, Rnd1, Rnd3, Rnd2, E1, S2;
		boolean bRight;
		
		if (!getAllCert())
			return false;
		
		// C6 supplies S1, Rnd1 and the serial that are read below.
		bRight = AuthApi.auth_C6();
		if(!bRight)
			return false;
			
		S1 = MyUtil.hexToBin(AuthApi.getS1());
		Rnd1 = MyUtil.hexToBin(AuthApi.getRnd1());
		String sn = AuthApi.getSN();
		// Rnd3 = SN + Rnd1
		Rnd3 = new byte[24];
		// Rnd3 = SN (8 bytes, so at least 16 hex characters) || Rnd1 (16 bytes), 24 bytes in all,
		// and S1 must be the device signature over it.
		System.arraycopy(MyUtil.hexToBin(sn), 0, Rnd3, 0, 8);
		System.arraycopy(Rnd1, 0, Rnd3, 8, 16);
		
		bRight = RSASignature.doCheck(devPubKey, Rnd3, S1);
		if (!bRight) {
			MyUtil.writeLog("authenObu: 终端公钥验证S1失败！");
			return false;
		}
		
		//用终端公钥加密工作密钥、MAC密钥和随机数，并用平台私钥签名
		byte[] workKey = new byte[16];
		byte[] macKey  = new byte[16];
		Random random = new SecureRandom();
		random.nextBytes(workKey);
		random.nextBytes(macKey);
		Rnd2 = new byte[16];
		random.nextBytes(Rnd2);
		// The payload is workKey(16) || macKey(16) || Rnd2(16) = 48 bytes, encrypted to the device
		// public key.
		Rnd3 = new byte[32 + Rnd2.length];
		System.arraycopy(workKey, 0, Rnd3, 0, 16);
		System.arraycopy(macKey,0,Rnd3,16,16);
		System.arraycopy(Rnd2, 0, Rnd3, 32, Rnd2.length);
		E1 = RSAUtils.encryptData(devPubKey, Rnd3);

		// E1 is signed with rootPriKey, which getAllCert loaded; the result of C7 becomes the
		// method's result.
		S2 = RSASignature.sign(rootPriKey, E1);	
		bRight = AuthApi.auth_C7(E1,S2);
		
		return bRight;
	}

	// 加载证书，并用CA公钥验证签名
	private static X509Certificate loadCertificate(byte[] content,
			RSAPublicKey caRsaKey) {
		InputStream cerIn;
		CertificateFactory fac;
		X509Certificate x509Cert;
		x509Cert = null;
		try {
			cerIn = new ByteArrayInputStream(content);
			// Parses DER bytes into an X509Certificate through the standard X.509
			// CertificateFactory.
			fac = CertificateFactory.getInstance("X.509");
			x509Cert = (X509Certificate) fac.generateCertificate(cerIn);

			cerIn.close();
			SimpleDateFormat dateformat = new SimpleDateFormat("yyyy/MM/dd");
			MyUtil.writeLog("beforeDate:" + dateformat.format(x509Cert.getNotBefore()));
			MyUtil.writeLog("afterDate:" + dateformat.format(x509Cert.getNotAfter()));
			MyUtil.writeLog("subject:" + x509Cert.getSubjectDN().getName());
			MyUtil.writeLog("Issue:" + x509Cert.getIssuerDN().getName());
			MyUtil.writeLog("sigalg:" + x509Cert.getSigAlgName());
			byte[] sign = x509Cert.getSignature();

			byte[] tbs = x509Cert.getTBSCertificate();
			if (caRsaKey != null) {
				// The certificate's signature must verify over its to-be-signed bytes under the
				// issuer key; on a mismatch the method returns null.
				boolean bRight = RSASignature.doCheck(caRsaKey, tbs, sign);
				if (!bRight) {
					appendSB("平台公钥验证证书失败！");
					x509Cert = null;
				}
			}
		} catch (Exception e) {
			// A parse failure leaves x509Cert null, so callers see null.
			System.out.println("解析证书出错！");
			appendSB("解析证书出错！");
		}
		return x509Cert;
	}

	// 取得元素分别为Modulus和Exponent的RSA公钥
	private static RSAPublicKey getPubKey(String key_N) {
		String sModulus;
		byte[] modulus, exponent;

		// Only exactly 256 hex characters (a 128-byte modulus) are accepted; anything else returns
		// null.
		if (key_N == null || key_N.length() != 256)
			return null;
		else
			sModulus = "00" + key_N;
		// The "00" prefix gives 129 bytes with a zero high byte ahead of the modulus. The exponent
		// is fixed at 65537 (0x010001), the same value readPubKey checks for.
		modulus = MyUtil.hexToBin(sModulus);
		exponent = new byte[] { 0x01, 0x00, 0x01 };
		return RSAUtils.genRSAPublicKey(modulus, exponent);
	}

	// 保存证书
	private static boolean writeCer(int fileId, X509Certificate x509Cert) {
		String[] commands = new String[2];
		byte[] bin0, bin1;
		int index = 0, len, status;

		bin1 = MyUtil.bigIntToBytes(fileId);
		MyUtil.writeLog("readCer fileid = " + fileId);

		if (x509Cert == null)
			return false;
		// Bytes 2–3 of the converted fileId form the two-byte file identifier for selection, e.g.
		// 0x1A gives "001A".
		commands[0] = "00A4000002" + MyUtil.binToHex(bin1, 2, 2);
		status = BleApi.samCommand(1, commands);
		if (status != 0)
			return false;
		if (BleApi.judgeResp(1, commands) != 0x9000)
			return false;
		byte[] certData = null;
		try {
			certData = x509Cert.getEncoded();
		} catch (CertificateEncodingException e) {
			e.printStackTrace();
		}
		// The encoding is preceded by a 2-byte length, the same header readCer(int) reads first.
		bin0 = MyUtil.bigIntToBytes(certData.length);
		String sCertData = MyUtil.binToHex(bin0, 2, 2)
				+ MyUtil.binToHex(certData, 0, certData.length);
		int remaining = sCertData.length();
		// Writes at most 494 hex characters (247 bytes) per command. Example: a 600-byte
		// certificate gives 4 + 1200 = 1204 hex chars, sent as 494, 494 and 216 at byte offsets 0,
		// 247 and 494.
		while (remaining > 0) {
			if (remaining < 494)
				len = remaining;
			else
				len = 494;
			System.out.println("len = " + len);
			System.out.println("index = " + index);
			System.out.println("temp = " + remaining);
			// index counts hex characters, so index >> 1 is the byte offset; the length field is
			// len >> 1 bytes.
			bin1 = MyUtil.bigIntToBytes(index >> 1);
			bin0 = MyUtil.intToBytes(len >> 1);
			commands[0] = "00D6" + MyUtil.binToHex(bin1, 2, 2)
					+ MyUtil.binToHex(bin0, 0, 1)
					+ sCertData.substring(index, index + len);
			status = BleApi.samCommand(1, commands);
			if (status != 0)
				return false;
			if (BleApi.judgeResp(1, commands) != 0x9000)
				return false;
			index += len;
			remaining -= len;
		}
		return true;
	}

	/**
	 * Reads the 2-byte length header, then the body in chunks of up to 120 bytes starting at
	 * offset 2. It returns the body as hex without status words, or null if any command fails.
	 */
	private static String readCer(int fileId) { // fileId=0x1A..0x1E
		String cer, commands[];
		byte[] bin0, bin1;
		int total, len, index, status;
		boolean bBegin = true;

		commands = new String[6];
		bin1 = MyUtil.bigIntToBytes(fileId);
		MyUtil.writeLog("readCer fileid = " + fileId);
		cer = null;

		commands[0] = "00A4000002" + MyUtil.binToHex(bin1, 2, 2);
		commands[1] = "00B0000002";
		status = BleApi.samCommand(2, commands);
		if (status != 0)
			return null;
		if (BleApi.judgeResp(2, commands) != 0x9000)
			return null;

		bin1 = MyUtil.hexToBin(commands[1]);
		// Big-endian length from the first two response bytes, e.g. 02 5C gives 604, read as 120 ×
		// 5 + 4.
		total = (bin1[0] << 8) & 0xff00 | bin1[1] & 0xff;
		MyUtil.writeLog("cer total = " + total);
		index = 0;
		while (total > 0) {
			if (total > 120)
				len = 120;
			else
				len = total;
			// Offsets start at 2 to skip the length header: 2, 122, 242 and so on.
			bin1 = MyUtil.bigIntToBytes(2 + index);
			bin0 = MyUtil.intToBytes(len);
			commands[0] = "00B0" + MyUtil.binToHex(bin1, 2, 2)
					+ MyUtil.binToHex(bin0, 0, 1);
			status = BleApi.samCommand(1, commands);
			if (status != 0)
				return null;
			if (BleApi.judgeResp(1, commands) != 0x9000)
				return null;

			// The last 4 hex characters of each response are the status word and are dropped
			// before appending.
			if (bBegin)
				cer = commands[0].substring(0, commands[0].length() - 4);
			else
				cer = cer + commands[0].substring(0, commands[0].length() - 4);
			index += len;
			total -= len;
			bBegin = false;
		}
		if (cer != null)
			MyUtil.writeLog("get cer len = " + cer.length());
		return cer;
	}

	/**
	 * Record 1 holds the 128-byte modulus; record 2 must end in exponent 010001 after filler. It
	 * returns the modulus hex, or null on a failed command or a different exponent.
	 */
	private static String readPubKey(byte fileId) { // fileId=0x12..0x16
		String modulusHex, commands[];
		byte[] p2AndLe;

		commands = new String[6];
		p2AndLe = new byte[2];

		// P2 = (fileId << 3) | 4, e.g. 0x13 gives 0x9C and 0x14 gives 0xA4, the same bytes
		// IssuedReader uses when writing these records.
		p2AndLe[0] = (byte) ((fileId << 3) | 4);
		p2AndLe[1] = (byte) 0x80;
		commands[0] = "00B201" + MyUtil.binToHex(p2AndLe, 0, 2);
		if (BleApi.samCommand(1, commands) != 0)
			return null;
		if (BleApi.judgeResp(1, commands) != 0x9000) {
			return null;
		}
		modulusHex = commands[0].substring(0, commands[0].length() - 4);

		commands[0] = "00B202" + MyUtil.binToHex(p2AndLe, 0, 2);
		if (BleApi.samCommand(1, commands) != 0)
			return null;
		if (BleApi.judgeResp(1, commands) != 0x9000) {
			return null;
		}
		// Record 2 carries 125 filler bytes (250 hex characters) before the exponent, so the
		// exponent check starts at that offset.
		if (!commands[0].substring(250, commands[0].length() - 4).equals(
				"010001"))
			return null;
		return modulusHex;
	}

	private static int checkChannelCer(RSAPublicKey caRsaKey, int channelId) {
		byte[] content;
		String cerHex, pubKeyHex;
		byte cerFileId, pubKeyFileId;
		X509Certificate x509Cert;
		int status;
		// Channel 1 uses files 0x1C/0x14, channel 2 uses 0x1D/0x15, and any other id uses
		// 0x1E/0x16.
		if (channelId == 1) {
			cerFileId = 0x1C;
			pubKeyFileId = 0x14;
		} else if (channelId == 2) {
			cerFileId = 0x1D;
			pubKeyFileId = 0x15;
		} else {
			cerFileId = 0x1E;
			pubKeyFileId = 0x16;
		}

		cerHex = readCer(cerFileId);
		if (cerHex == null) {// 证书不存在
			status = BleApi.getSwStatus();
			if (status == 0x9000)
				appendSB("渠道证书" + channelId + "不存在");
			// Returns 0x9000 (36864) to mean no certificate; readIssueFile treats that as a skip,
			// 0 as verified and -1 as an error.
			return 36864;// 0x9000
		}

		content = MyUtil.hexToBin(cerHex);
		x509Cert = loadCertificate(content, caRsaKey);
		if (x509Cert == null) { // 错误
			appendSB("渠道证书" + channelId + "错误！");
			return -1;
		}

		pubKeyHex = readPubKey(pubKeyFileId);
		if (pubKeyHex == null) {
			// 公钥不存在
			status = BleApi.getSwStatus();
			if (status == 0x6A83) {
				appendSB("渠道证书" + channelId + "不存在");
			}
			return -1;
		}
		// The public key matches when its modulus hex appears anywhere in the certificate hex.
		if (cerHex.indexOf(pubKeyHex) < 0) {
			appendSB("渠道证书" + channelId + "与渠道公钥比对失败");
			return -1;
		} else
			return 0;
	}

	private static String getCerSn(X509Certificate x509Cert) {
		String subject = x509Cert.getSubjectDN().getName();
		String sn_head = "CN=";
		int index;
		if ((index = subject.indexOf(sn_head)) < 0)
			return null;
		index += sn_head.length();
		// Takes the 16 characters right after the first "CN=" in the subject as the serial.
		String sDeviceId = subject.substring(index, index + 16);
		appendSB("终端证书SN：" + sDeviceId);
		return sDeviceId;
	}

	/**
	 * Returns 0 only when every check and the final key round trip pass. Otherwise it returns -1,
	 * a non-9000 status word, or a nonzero samCommand result. Messages land in readSB.
	 */
	public static int readIssueFile() {
		int status;
		String dev_pubKey, dev_cer;
		String ca_pubKey, ca_cer;
		String[] commands = new String[6];
		byte[] content;

		readSB.delete(0, readSB.length());

		// Selects 3F00 and reads 0x18 = 24 bytes of file 15, the same length IssuedReader writes.
		commands[0] = "00A40000023F00";
		commands[1] = "00B0950018";
		status = BleApi.samCommand(2, commands);
		if (status == 0) {
			status = BleApi.judgeResp(2, commands);
			if (status == 0x9000) {
				MyUtil.writeLog("进入3F00目录成功！读取15文件成功！");
			} else {
				return status;
			}
		} else {
			return status;
		}

		commands[0] = "00A4000002DF0A";
		status = BleApi.samCommand(1, commands);
		if (status == 0) {
			status = BleApi.judgeResp(1, commands);
			if (status == 0x9000) {
				MyUtil.writeLog("进入DF0A目录成功！");

				// The CA key lives in record file 0x13 and its certificate in binary file 0x1A;
				// the certificate hex must contain the key's modulus hex.
				ca_pubKey = readPubKey((byte) 0x13);
				if (ca_pubKey == null) {
					status = BleApi.getSwStatus();
					if (status == 0x6A83) {
						appendSB("CA公钥不存在");
					}
					return -1;
				}
				ca_cer = readCer(0x1A);
				if (ca_cer == null) {
					status = BleApi.getSwStatus();
					if (status == 0x9000) {
						appendSB("CA证书不存在");
					}
					return -1;
				}
				if (ca_cer.indexOf(ca_pubKey) < 0) {
					appendSB("CA证书和CA公钥比对失败");
					return -1;
				}
				appendSB("CA证书和CA公钥比对成功！");

				RSAPublicKey caRsaKey = getPubKey(ca_pubKey);

				// A missing channel certificate (0x9000) is accepted and checking moves on; any
				// other nonzero result fails the whole read.
				if ((status = checkChannelCer(caRsaKey, 1)) != 0
						&& status != 0x9000)
					return -1;
				else if (status == 0)
					appendSB("渠道证书1验证成功！");

				if ((status = checkChannelCer(caRsaKey, 2)) != 0
						&& status != 0x9000)
					return -1;
				else if (status == 0)
					appendSB("渠道证书2验证成功！");

				if ((status = checkChannelCer(caRsaKey, 3)) != 0
						&& status != 0x9000)
					return -1;
				else if (status == 0)
					appendSB("渠道证书3验证成功！");

				dev_cer = readCer(0x1B);
				if (dev_cer == null) {
					status = BleApi.getSwStatus();
					if (status == 0x9000) {
						appendSB("终端证书不存在");
					}
					return -1;
				}
				content = MyUtil.hexToBin(dev_cer);
				X509Certificate x509Cert = loadCertificate(content, caRsaKey);
				// An invalid device certificate does not return here, but cer_sn then stays null
				// and the serial check below fails.
				if (x509Cert == null) { // 错误

					appendSB("设备证书错误！");
				}

				dev_pubKey = readPubKey((byte) 0x12);
				if (dev_pubKey == null) {
					status = BleApi.getSwStatus();
					if (status == 0x6A83) {
						appendSB("终端公钥不存在");
					}
					return -1;
				}
				if (dev_cer.indexOf(dev_pubKey) < 0) {
					appendSB("设备证书和设备公钥比对失败");
					return -1;
				}
				appendSB("设备证书验证成功！");

				String sn = BleApi.readSn();
				if (sn == null) {
					appendSB("终端SN读取失败");
					return -1;
				}
				MyUtil.writeLog("设备SN：" + sn);
				String cer_sn = x509Cert == null ? null : getCerSn(x509Cert);
				// The serial read from the unit must equal the 16 characters after CN= in the
				// device certificate.
				if (!sn.equals(cer_sn)) {
					appendSB("设备SN校验失败");
					return -1;
				}
				appendSB("设备SN校验正确！");

				String data = "1122334455667788";
				// Per the messages below, this checks the unit's key pair by round trip: the
				// 8-byte value's response goes back in the second command with length 0x80 (128
				// bytes). Status becomes 0 only if the result equals the original data.
				commands[0] = "80C6001208" + data;
				status = BleApi.samCommand(1, commands);
				if (status == 0) {
					status = BleApi.judgeResp(1, commands);
					if (status == 0x9000) {
						String response = commands[0].substring(0, commands[0]
								.length() - 4);
						commands[0] = "0020000006080906050303";
						commands[1] = "80C8001180" + response;
						status = BleApi.samCommand(2, commands);
						if (status == 0) {
							status = BleApi.judgeResp(2, commands);
							if (status == 0x9000) {
								response = commands[1].substring(0,
										commands[1].length() - 4);
								if (!data.equals(response)) {
									appendSB("终端公私钥加解密失败！");
									return -1;
								}
								appendSB("终端公私钥加解密成功！");
								status = 0;
							}
						}
					}
				}
			}
		}
		// If the round trip never reaches the comparison, this is the last non-9000 status or
		// samCommand result.
		return status;
	}

	/**
	 * Creates new root and channel keys and certificates, sets up the unit's directories and
	 * files, then writes keys and certificates into them. Any failure returns -1 or the failing
	 * status.
	 */
	public static int IssuedReader(String sn) {
		String[] commands = new String[6];
		int i, status;
		String sRand, sKey, sData;
		byte[] keyData;

		// Each call replaces the root and channel keys and their saved files.
		rootCert = GenRootCert();
		if (rootCert == null)
			return -1;
		channelCert = GenChannelCert();
		if (channelCert == null)
			return -1;
		
		System.out.println("IssuedReader:进入3F00目录,取随机数");
		sKey = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
		commands[0] = "00A40000023F00";
		commands[1] = "0084000008";
		// 1\ 取随机数
		status = BleApi.samCommand(2, commands);
		if (status != 0)
			return status;
		status = BleApi.judgeResp(2, commands);
		if (status != 0x9000)
			return status;

		System.out.println("IssuedReader:外部认证");

		// The first 16 hex characters are the 8-byte challenge; its DES.TripleDes result under
		// sKey is sent for external authentication.
		sRand = commands[1].substring(0, 16);
		sData = DES.TripleDes((byte) 0, (byte) 0, sRand, sKey);
		// 2\ 外部认证
		commands[0] = "0082000008" + sData;
		status = BleApi.samCommand(1, commands);
		if (status != 0)
			return status;
		status = BleApi.judgeResp(1, commands);
		if (status != 0x9000)
			return status;
System.out.println("IssuedReader:擦除MF,创建KEY文件,装载主控密钥");
		// The erase and key-setup batch is tried up to three times; after three failures the last
		// status is returned.
		for (i = 0; i < 3; i++) {
			commands[0] = "800E000000";
			commands[1] = "80E00000073F007001FAFFFF";

			commands[2] = "80D4010015F9F0FAAA88" + sKey;
			commands[3] = "80E0001507280040F0FAFFFF";
			status = BleApi.samCommand(4, commands);
			if (status != 0)
				continue;
			status = BleApi.judgeResp(4, commands);
			if (status == 0x9000)
				break;
		}
		if (status != 0x9000)
			return status;
		
		System.out.println("IssuedReader:写发行基本数据文件");
		// 8\ 发卡基本数据文件
		BaseCertData baseData = new BaseCertData();
		// File 15 gets the 24 (0x18) bytes built by BaseCertData, the same length readIssueFile
		// reads.
		commands[0] = "00D6950018" + baseData.build15File();
		System.out.println(commands[0]);
		
		status = BleApi.samCommand(1, commands);
		if (status != 0)
			return status;
		status = BleApi.judgeResp(1, commands);
		if (status != 0x9000)
			return status;
		System.out.println("IssuedReader:创建DF0A,装载密钥");
		// 9\ 创建DF0A,装载密钥
		commands[0] = "80E0DF0A16382000FAFA95FFFF314554432E5359532E4444463041";
		commands[1] = "00A4000002DF0A";
		commands[2] = "80E00000073F007001FAFFFF";

		commands[3] = "80D4010015F9F0FAAA88" + sKey;
		commands[4] = "80D4010015F6F0FAAA88" + sKey;
		commands[5] = "80D401000BFAF0EFAA88080906050303";

		status = BleApi.samCommand(6, commands);
		if (status != 0)
			return status;
		status = BleApi.judgeResp(6, commands);
		if (status != 0x9000)
			return status;

		System.out.println("IssuedReader:创建文件");
		// 10\ 创建文件
		commands[0] = "80E0001107290540F0FA7FFF";
		commands[1] = "80E0001207290280F0FAFFFF";
		commands[2] = "80E0001307290280F0FAFFFF";
		commands[3] = "80E0001407290280F0FAFFFF";
		commands[4] = "80E0001507290280F0FAFFFF";
		commands[5] = "80E0001607290280F0FAFFFF";

		status = BleApi.samCommand(6, commands);
		if (status != 0)
			return status;
		status = BleApi.judgeResp(6, commands);
		if (status != 0x9000)
			return status;

		commands[0] = "80E0001A07280400F0FAFFFF";
		commands[1] = "80E0001B07280400F0FAFFFF";
		commands[2] = "80E0001C07280400F0FAFFFF";
		commands[3] = "80E0001D07280400F0FAFFFF";
		commands[4] = "80E0001E07280400F0FAFFFF";

		status = BleApi.samCommand(5, commands);
		if (status != 0)
			return status;
		status = BleApi.judgeResp(5, commands);
		if (status != 0x9000)
			return status;

		// 13\生成设备证书
		devCert = GenDeviceCert(sn);
		if (devCert == null)
			return -1;

		System.out.println("IssuedReader:写平台公钥文件0x13");
		byte[] zeroPad = new byte[125];
		MyUtil.memset(zeroPad, 125);
		keyData = rootPubKey.getModulus().toByteArray();
		// For a 1024-bit modulus, toByteArray gives 129 bytes with a leading zero sign byte, so
		// offset 1 and length 128 take the modulus. Record 2 gets the 125-byte filler plus 010001,
		// as readPubKey expects.
		commands[0] = "00DC019C80" + MyUtil.binToHex(keyData, 1, 128);
		commands[1] = "00DC029C80" + MyUtil.binToHex(zeroPad, 0, 125)
				+ "010001";
		status = BleApi.samCommand(2, commands);
		if (status != 0)
			return status;
		status = BleApi.judgeResp(2, commands);
		if (status != 0x9000)
			return status;
			System.out.println("IssuedReader:装载平台证书0x1A");
		//平台证书
		boolean bRight = writeCer(0x1A, rootCert);
		if (!bRight)
			return -1;
		
			System.out.println("IssuedReader:写渠道公钥文件0x14");
		keyData = channelPubKey.getModulus().toByteArray();
		// Same layout for the channel key in file 0x14; P2 0xA4 = (0x14 << 3) | 4.
		commands[0] = "00DC01A480" + MyUtil.binToHex(keyData, 1, 128);
		commands[1] = "00DC02A480" + MyUtil.binToHex(zeroPad, 0, 125)
				+ "010001";
		status = BleApi.samCommand(2, commands);
		if (status != 0)
			return status;
		status = BleApi.judgeResp(2, commands);
		if (status != 0x9000)
			return status;
System.out.println("IssuedReader:装载平台证书0x1A");
		//渠道证书
		if (!writeCer(0x1C, channelCert))
			return -1;
		
		System.out.println("IssuedReader:装载设备证书0x1B");
		// The device certificate goes into 0x1B, where readIssueFile checks it against the key in
		// 0x12.
		if (!writeCer(0x1B, devCert))
		return -1;
		
		return 0;
	}
}
