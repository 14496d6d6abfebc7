/*
 * Makes RSA key pairs, does raw RSA decryption and PKCS#1 v1.5 encryption, and builds a public key
 * from modulus and exponent bytes. The three methods other than getKeys print the stack trace and
 * return null on failure.
 */
package com.android.recharge;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.Cipher;

public class RSAUtils {

	// 1024位RSA密钥对(e=65537): "public" / "private"
	public static HashMap<String, Object> getKeys() throws NoSuchAlgorithmException
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// 1024 bits gives a 128-byte modulus.
		generator.initialize(1024);
		KeyPair pair = generator.generateKeyPair();
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("public", pair.getPublic());
		map.put("private", pair.getPrivate());
		return map;
	}

	// 裸RSA解密(不去填充), 结果去掉前导0字节
	public static byte[] decryptData(RSAPrivateKey key, byte[] data)
	{
		try
		{
			Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			byte[] out = cipher.doFinal(data);
			int i = 0;
			// Leading zeros are stripped but at least one byte stays: an all-zero block returns
			// {0}, and 00 00 41 42 returns 41 42.
			while (i < out.length - 1 && out[i] == 0)
				i++;
			return Arrays.copyOfRange(out, i, out.length);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	// PKCS#1 v1.5 加密
	public static byte[] encryptData(RSAPublicKey key, byte[] data)
	{
		try
		{
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return cipher.doFinal(data);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	public static RSAPublicKey genRSAPublicKey(byte[] modulus, byte[] exponent)
	{
		try
		{
			// Signum 1 reads both arrays as unsigned big-endian, so a modulus whose first byte is
			// 0x80 or more stays positive.
			RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(1, modulus), new BigInteger(1, exponent));
			return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(spec);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
}
