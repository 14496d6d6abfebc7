/*
 * Signs and verifies with SHA1withRSA through the JCA Signature class, turning every failure into
 * a return value: false from doCheck, null from sign.
 */
package com.android.recharge;

import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

public class RSASignature {

	// SHA1withRSA 验签, 出错返回false
	public static boolean doCheck(RSAPublicKey key, byte[] content, byte[] sign)
	{
		try
		{
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initVerify(key);
			signature.update(content);
			// A malformed signature can throw SignatureException, which is caught and returned as
			// false, the same as a mismatch.
			return signature.verify(sign);
		}
		catch (Exception e)
		{
			return false;
		}
	}

	// SHA1withRSA 签名, 出错返回null
	public static byte[] sign(RSAPrivateKey key, byte[] content)
	{
		try
		{
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(key);
			signature.update(content);
			return signature.sign();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
}
