/*
 * Returns the SHA-1 digest of a byte array, turning a missing algorithm into
 * IllegalStateException.
 */
package com.android.recharge;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA1 {

	public byte[] getDigestOfBytes(byte[] in)
	{
		try
		{
			return MessageDigest.getInstance("SHA-1").digest(in);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
