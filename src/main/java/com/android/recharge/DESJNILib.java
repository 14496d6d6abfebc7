/*
 * Provides DES, 3DES, SM4 and SM3 through static methods that return 1 on success and 0 otherwise,
 * writing into arrays the caller supplies. CalcTripleMac and CalcSingleMac share calcMac, which
 * pads, runs single-DES CBC and can add a K2 decrypt and a K1 encrypt on the last block.
 * DesDiversify and TripleDes share ecb, which widens a 16-byte key to K1K2K1, and the SM4 pair
 * shares sm4. The DES-based methods catch every exception and return 0.
 */
package com.android.recharge;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * 原JNI算法库的纯Java实现: 返回0失败, 非0成功
 */
public class DESJNILib {

	// PBOC MAC, 3DES密钥(K1K2): 单DES CBC后末块再 D(K2) E(K1)
	public static int CalcTripleMac(byte[] key, byte[] init, int len, byte[] data, byte[] mac)
	{
		return calcMac(key, true, init, len, data, mac);
	}

	// PBOC MAC, 8字节密钥; 16字节密钥时同CalcTripleMac
	public static int CalcSingleMac(byte[] key, byte[] init, int len, byte[] data, byte[] mac)
	{
		return calcMac(key, key.length == 16, init, len, data, mac);
	}

	// PBOC分散: 每8字节一级, 子密钥 = 3DES(K, D) || 3DES(K, ~D)
	public static int DesDiversify(byte[] in, byte[] out, int datalen, byte[] key, int keylen)
	{
		// datalen must be a positive multiple of 8; a datalen of 12, for example, returns 0.
		if (keylen != 16 || datalen == 0 || datalen % 8 != 0)
			return 0;
		try
		{
			byte[] k = key;
			byte[] d = new byte[16];
			for (int i = 0; i < datalen; i += 8)
			{
				for (int j = 0; j < 8; j++)
				{
					d[j] = in[i + j];
					d[8 + j] = (byte) ~in[i + j];
				}
				// Each 8-byte level encrypts D||~D under the current key, and those 16 bytes
				// become the key for the next level; an input byte 0x12 gives 0x12 and 0xED.
				k = ecb(Cipher.ENCRYPT_MODE, k, 16, d, 16);
			}
			System.arraycopy(k, 0, out, 0, 16);
			return 1;
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	// bType: 0加密 1解密; bMode: 仅0(ECB); keylen 8/16/24
	public static int TripleDes(byte bType, byte bMode, byte[] in, byte[] out, int datalen, byte[] key, int keylen)
	{
		if (bMode != 0)
			return 0;
		try
		{
			// NoPadding needs datalen to be a multiple of 8; any other length goes down the
			// exception path and returns 0.
			byte[] r = ecb(bType == 0 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key, keylen, in, datalen);
			System.arraycopy(r, 0, out, 0, datalen);
			return 1;
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	// mode: 1加密 0解密
	public static int Sm4Ecb(byte[] key, int mode, byte[] in, int len, byte[] out)
	{
		return sm4(new SM4Engine(), mode, new KeyParameter(key, 0, 16), in, len, out);
	}

	public static int Sm4Cbc(byte[] key, int mode, byte[] iv, byte[] in, int len, byte[] out)
	{
		return sm4(CBCBlockCipher.newInstance(new SM4Engine()), mode,
				new ParametersWithIV(new KeyParameter(key, 0, 16), iv, 0, 16), in, len, out);
	}

	public static int SM3(byte[] in, int len, byte[] out)
	{
		SM3Digest digest = new SM3Digest();
		digest.update(in, 0, len);
		// out needs room for the 32-byte SM3 digest.
		digest.doFinal(out, 0);
		return 1;
	}

	// 补80再补00至8的倍数(总是补), DES-CBC取末块
	private static int calcMac(byte[] key, boolean triple, byte[] init, int len, byte[] data, byte[] mac)
	{
		try
		{
			// The buffer is len rounded down to a multiple of 8, plus one block: len 13 gives 16
			// bytes with 0x80 at index 13, and len 16 gives 24 bytes with 0x80 at index 16.
			byte[] buf = new byte[len / 8 * 8 + 8];
			System.arraycopy(data, 0, buf, 0, len);
			buf[len] = (byte) 0x80;
			Cipher c = Cipher.getInstance("DES/CBC/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 8, "DES"), new IvParameterSpec(init, 0, 8));
			byte[] last = Arrays.copyOfRange(c.doFinal(buf), buf.length - 8, buf.length);
			if (triple)
			{
				// K2 is key bytes 8–15; the encrypt that follows, with keylen 8, uses bytes 0–7
				// (K1).
				last = ecb(Cipher.DECRYPT_MODE, Arrays.copyOfRange(key, 8, 16), 8, last, 8);
				last = ecb(Cipher.ENCRYPT_MODE, key, 8, last, 8);
			}
			System.arraycopy(last, 0, mac, 0, 8);
			return 1;
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	// DES(8) / 3DES(16: K1K2K1, 24: K1K2K3) ECB
	private static byte[] ecb(int mode, byte[] key, int keylen, byte[] in, int len) throws GeneralSecurityException
	{
		Cipher c;
		if (keylen == 8)
		{
			c = Cipher.getInstance("DES/ECB/NoPadding");
			c.init(mode, new SecretKeySpec(key, 0, 8, "DES"));
		}
		else if (keylen == 16 || keylen == 24)
		{
			byte[] k = Arrays.copyOf(key, 24);
			// A 16-byte key gets its first 8 bytes appended as K3; for a 24-byte key nothing is
			// copied.
			System.arraycopy(key, 0, k, keylen, 24 - keylen);
			c = Cipher.getInstance("DESede/ECB/NoPadding");
			c.init(mode, new SecretKeySpec(k, "DESede"));
		}
		else
		{
			throw new GeneralSecurityException("keylen " + keylen);
		}
		return c.doFinal(in, 0, len);
	}

	private static int sm4(BlockCipher cipher, int mode, CipherParameters param, byte[] in, int len, byte[] out)
	{
		if (len % 16 != 0)
			return 0;
		// init resets CBC chaining to the IV on every call; mode 1 encrypts and any other value
		// decrypts.
		cipher.init(mode == 1, param);
		for (int i = 0; i < len; i += 16)
			cipher.processBlock(in, i, out, i);
		return 1;
	}
}
