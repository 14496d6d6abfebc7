/*
 * Encrypts and decrypts byte blocks with two-key Triple DES in CBC mode, without padding. Both
 * public methods build a cipher and get the key through getSecretKey. Failures are printed rather
 * than thrown.
 */
package etc.obu.util;

import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class TripleDES 
{
	public static final String CIPHER_ALGORITHM_CBC = "DESede/CBC/NoPadding";
	
	public static byte[] encryptCBC(byte[] data, byte[] key)
	{
		byte[] result;
		try 
		{
			Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM_CBC);
			// The IV is a newly allocated 8-byte array, so it is all zeros. Decryption uses the
			// same IV, so its output matches data encrypted here.
			cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(key), new IvParameterSpec(getIV()));
			// With NoPadding, data must be a multiple of 8 bytes long. A 12-byte input makes
			// doFinal throw, which leads to the catch below.
			result = cipher.doFinal(data);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			// On any failure the caller gets a zero-filled array as long as the input, not an
			// exception.
			result = new byte[data.length];
		}
		return result;
	}
	
	public static byte[] decryptCBC(byte[] data, byte[] key)
	{
		byte[] result;
		try 
		{
			Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM_CBC);
			cipher.init(Cipher.DECRYPT_MODE, getSecretKey(key), new IvParameterSpec(getIV()));
			result = cipher.doFinal(data);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			result = new byte[data.length];
		}
		return result;
	}
	
	private static SecretKey getSecretKey(byte[] key)
	{
		try {
			byte[] desKey = new byte[24];
			// A key longer than 24 bytes makes arraycopy throw, so null is returned and the cipher
			// init that follows fails.
			System.arraycopy(key, 0, desKey, 0, key.length);
			// Copying key bytes 0 to 7 into slots 16 to 23 turns a 16-byte key K1K2 into K1K2K1. A
			// key shorter than 8 bytes throws here.
			for (int i = 0; i < 8; i++)
				desKey[16+i] = key[i];
				
			KeySpec dks = new DESedeKeySpec(desKey);
			return SecretKeyFactory.getInstance("DESede").generateSecret(dks);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private static byte[] expandKey(byte[] mainKey)
	{
		byte[] result = new byte[24];
		try {
			System.arraycopy(mainKey, 0, result, 0, 16);
			System.arraycopy(mainKey, 0, result, 16, 8);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	private static byte[] getIV()
	{
		return new byte[8];
	}
	
}
