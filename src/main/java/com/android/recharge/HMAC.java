/*
 * Computes HMAC-SHA1 over data with the raw key bytes; provider exceptions propagate to the
 * caller.
 */
package com.android.recharge;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HMAC {

	// HmacSHA1, 20字节
	public static byte[] encodeHmacSHA(byte[] data, byte[] key) throws Exception
	{
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key, "HmacSHA1"));
		return mac.doFinal(data);
	}
}
