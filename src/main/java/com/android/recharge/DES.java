/*
 * Wraps the native DESJNILib routines (3DES, MAC, key diversification, SM4 ECB/CBC, SM3) in
 * methods that take and return hex strings. Each method decodes its hex arguments with
 * MyUtil.hexToBin, allocates a fixed or length-derived output buffer, calls the native function
 * and hex-encodes a slice of that buffer. The MAC, diversify and TripleDes paths return null when
 * the native result is 0, while the SM4 and SM3 paths ignore the native result. The padding
 * variants build a block-aligned buffer, optionally prefixed by a one-byte length, and on
 * decryption read that byte back to trim the output. Sm4CbcMacWithPadding is built on
 * Sm4CbcWithPadding.
 */
package com.android.recharge;

import com.lannovio.bluetooth.manage.MyUtil;

/**
 * Des加密解密相关工具类
 */
public class DES {
	// + * * * * * DES基本函数(调用JNI算法) * * * * *
	
	public static String CalcTripleMac(String szTripleKey, String szInitData, String szEnData)
	{
		byte[] TripleKey = MyUtil.hexToBin(szTripleKey);
		byte[] InitData = MyUtil.hexToBin(szInitData);
		byte[] EnData = MyUtil.hexToBin(szEnData);

		// The native call writes into MAC, but only its first 8 bytes (16 hex chars) are returned.
		byte[] MAC = new byte[24]; // 最多三个密钥密文块
		int nEnDataLen;
		int result;

		nEnDataLen = EnData.length;

		result = DESJNILib.CalcTripleMac(TripleKey, InitData, nEnDataLen,EnData, MAC); // 调用jni静态函数
		if (result == 0)
		{
			// A native result of 0 is treated as failure; callers get null rather than a hex
			// string.
			return null;
		}
		else
		{
			return MyUtil.binToHex(MAC, 0, 8);
		}
	}
	
	public static String CalcSingleMac(String szSingleKey, String szInitData, String szEnData)
	{
		byte[] SingleKey = MyUtil.hexToBin(szSingleKey);
		byte[] InitData = MyUtil.hexToBin(szInitData);
		byte[] EnData = MyUtil.hexToBin(szEnData);

		// Same layout as CalcTripleMac: only the first 8 bytes of this 24-byte buffer are
		// returned.
		byte[] MAC = new byte[24]; // 最多三个密钥密文块
		int nEnDataLen;
		int result;

		nEnDataLen = EnData.length;

		result = DESJNILib.CalcSingleMac(SingleKey, InitData, nEnDataLen,EnData, MAC); // 调用jni静态函数
		if (result == 0)
		{
			return null;
		}
		else
		{
			return MyUtil.binToHex(MAC, 0, 8);
		}
	}
	
	public static String DesDiversify(String szIn, String szKey)
	{
		byte[] In       = MyUtil.hexToBin(szIn);
		byte[] Key      = MyUtil.hexToBin(szKey);

		int    datalen  = In.length;
		int    keylen   = Key.length;

		// Fixed 128-byte output buffer; the result is cut to keylen bytes, so the diversified
		// value is as long as the input key.
		byte[] Out      = new byte[128]; 
		
		int result = DESJNILib.DesDiversify(In, Out, datalen, Key, keylen); // 调用jni函数
		if (result == 0)         
		{                        
			return null;         
		}                        
		else                     
		{                        
			return MyUtil.binToHex(Out, 0, keylen);
		}
	}
	
	public static String TripleDes(byte bType, byte bMode, String szIn, String szKey)
	{
		byte[] In = MyUtil.hexToBin(szIn);
		byte[] Key = MyUtil.hexToBin(szKey);

		String szOut;
		int datalen = In.length;
		int keylen = Key.length;

		// Output is sized to the input length (plus one spare byte), and exactly datalen bytes are
		// returned, so ciphertext length equals plaintext length here.
		byte[] Out = new byte[datalen+1];
		
		MyUtil.writeLog("TripleDes begin");
		MyUtil.writeLog("SzIn=" +szIn);
		
		int result = DESJNILib.TripleDes(bType, bMode, In, Out, datalen, Key, keylen); // 调用jni函数
		if (result == 0)
		{
			return null;
		}
		else
		{
			szOut = MyUtil.binToHex(Out, 0, datalen);
			MyUtil.writeLog("szOut=" +szOut);
			MyUtil.writeLog("TripleDes end");
			return szOut;
		}
	}
	
	// * * * * * SM4基本函数(调用JNI算法) * * * * *
	public static String Sm4Ecb(String szKey, int nMode, String szInput)
	{
		byte[] pInput = MyUtil.hexToBin(szInput);
		byte[] pKey = MyUtil.hexToBin(szKey);

		int nInputLen = pInput.length;
		// Fixed 256-byte output buffer; the result is the first nInputLen bytes, so input is
		// expected to be a whole number of 16-byte blocks no longer than 256 bytes.
		byte[] pOutput = new byte[256];

		MyUtil.writeLog("Sm4Ecb begin");
		MyUtil.writeLog("SzIn=" + szInput);

		// The native return value is not checked, so this method never returns null.
		DESJNILib.Sm4Ecb(pKey, nMode, pInput, nInputLen, pOutput); // 调用jni函数
		String szOut = MyUtil.binToHex(pOutput, 0, nInputLen);
		MyUtil.writeLog("szOut=" + szOut);
		MyUtil.writeLog("Sm4Ecb end");
		return szOut;
	}
	
	public static String Sm4EcbWithPadding(String szKey, int nMode, String szInput, boolean bAddLen)
	{

		byte[] pInput = MyUtil.hexToBin(szInput);
		byte[] pKey = MyUtil.hexToBin(szKey);

		String szOut;
		int nInputLen = pInput.length;
		byte[] pOutput = new byte[256];
		byte[] szData = new byte[256];

		MyUtil.writeLog("Sm4Ecb begin");
		MyUtil.writeLog("SzIn=" + szInput);

		if (nMode == 1)//加密
		{
			//补位
			MyUtil.memset(szData, 256);
			
			if (bAddLen)//是否添加数据长度
			{
				// The length prefix is stored as a single byte, so only lengths up to 255 survive
				// the round trip; decryption reads it back with &0xff.
				szData[0] = (byte)nInputLen;
				System.arraycopy(pInput, 0, szData, 1, nInputLen);
				nInputLen++;
			}
			else
			{
				System.arraycopy(pInput, 0, szData, 0, nInputLen);
			}

			//添加添充码
			szData[nInputLen] = (byte)0x80;
			// Pads to the next 16-byte boundary after the 0x80 marker. Example: 5 input bytes with
			// bAddLen gives nInputLen 6, 0x80 at index 6, temp 6, so nInputLen becomes 16. A
			// 16-byte input without bAddLen puts 0x80 at index 16 and grows to 32, a full extra
			// block.
			int temp = nInputLen%16;
			if (temp != 0)
			{
				nInputLen += (16-temp);
			}
			else
			{
				nInputLen += 16;
			}
			
			MyUtil.writeLog("nInputLen=" + nInputLen);
			MyUtil.writeLog("szData=" + MyUtil.binToHex(szData, 0, nInputLen));
			
			DESJNILib.Sm4Ecb(pKey, nMode, szData, nInputLen, pOutput); // 调用jni函数
			szOut = MyUtil.binToHex(pOutput, 0, nInputLen);
		}
		else //解密
		{
			DESJNILib.Sm4Ecb(pKey, nMode, pInput, nInputLen, pOutput); // 调用jni函数
			if (bAddLen)//是否有数据长度
			{
				// The first decrypted byte is the plaintext length written during encryption, and
				// the hex output starts after it; the 0x80 marker and padding are dropped by this
				// length cut.
				nInputLen = (pOutput[0]&0xff);
				szOut = MyUtil.binToHex(pOutput, 1, nInputLen);
				MyUtil.writeLog("datalen=" + nInputLen);
			}
			else
			{
				// Without a length prefix the padding is not removed, so the caller receives the
				// 0x80 marker and trailing pad bytes.
				szOut = MyUtil.binToHex(pOutput, 0, nInputLen);
			}
		}
		MyUtil.writeLog("szOut=" + szOut);
		MyUtil.writeLog("Sm4Ecb end");
		return szOut;
	}
	
	public static String Sm4Cbc(String szKey, int nMode, String szIv, String szInput)
	{
		byte[] pInput = MyUtil.hexToBin(szInput);
		byte[] pKey = MyUtil.hexToBin(szKey);
		byte[] pIv = MyUtil.hexToBin(szIv);
		int nInputLen = pInput.length;
		byte[] pOutput = new byte[256];

		MyUtil.writeLog("Sm4Cbc begin");
		MyUtil.writeLog("SzIn=" + szInput);

		DESJNILib.Sm4Cbc(pKey, nMode, pIv, pInput, nInputLen, pOutput); // 调用jni函数
		String szOut = MyUtil.binToHex(pOutput, 0, nInputLen);
		MyUtil.writeLog("szOut=" + szOut);
		MyUtil.writeLog("Sm4Cbc end");
		return szOut;
	}
	
	public static String Sm4CbcWithPadding(String szKey, int nMode, String szIv, String szInput, boolean bAddLen)
	{
		byte[] pIv = MyUtil.hexToBin(szIv);
		byte[] pInput = MyUtil.hexToBin(szInput);
		byte[] pKey = MyUtil.hexToBin(szKey);

		String szOut;
		int nInputLen = pInput.length;
		byte[] pOutput = new byte[256];
		byte[] szData = new byte[256];

		MyUtil.writeLog("Sm4Cbc begin");
		MyUtil.writeLog("SzIn=" + szInput);

		if (nMode == 1) //加密
		{
			//补位
			MyUtil.memset(szData, 256);
			
			if (bAddLen)//是否添加数据长度
			{
				// Same single-byte length prefix as in Sm4EcbWithPadding, limited to 255.
				szData[0] = (byte)nInputLen;
				System.arraycopy(pInput, 0, szData, 1, nInputLen);
				nInputLen++;
			}
			else
			{
				System.arraycopy(pInput, 0, szData, 0, nInputLen);
			}
			//添加添充码
			szData[nInputLen] = (byte)0x80;
			// Same 16-byte alignment rule as the ECB variant; input already aligned gains a whole
			// extra block.
			int temp = nInputLen%16;
			if (temp != 0)
			{
				nInputLen += (16-temp);
			}
			else
			{
				nInputLen += 16;
			}

			MyUtil.writeLog("nInputLen=" + nInputLen);
			MyUtil.writeLog("szData=" + MyUtil.binToHex(szData, 0, nInputLen));
			
			DESJNILib.Sm4Cbc(pKey, nMode, pIv, szData, nInputLen, pOutput); // 调用jni函数
			szOut = MyUtil.binToHex(pOutput, 0, nInputLen);
		}
		else //解密
		{
			DESJNILib.Sm4Cbc(pKey, nMode, pIv, pInput, nInputLen, pOutput); // 调用jni函数
			if (bAddLen) //是否有数据长度
			{
				// The length byte recovered here trims away the padding; without bAddLen the full
				// decrypted blocks are returned.
				nInputLen = (pOutput[0]&0xff);
				szOut = MyUtil.binToHex(pOutput, 1, nInputLen);
				MyUtil.writeLog("datalen=" + nInputLen);
			}
			else
			{
				szOut = MyUtil.binToHex(pOutput, 0, nInputLen);
			}
		}
		MyUtil.writeLog("szOut=" + szOut);
		MyUtil.writeLog("Sm4Cbc end");
		return szOut;
	}
	
	public static String Sm4CbcMacWithPadding(String szKey, String szIv, String szInput)
	{

		String szOut = Sm4CbcWithPadding(szKey, 1, szIv, szInput, false);
		if (szOut == null)
		{
			return null;
		}
		else
		{
			// szOut holds the padded CBC ciphertext as hex; its last 32 hex chars are the final
			// 16-byte block, and the MAC is the first 4 bytes (8 hex chars) of it. Example: 64 hex
			// chars gives index 32, and chars 32 to 40 are returned.
			int index = szOut.length()-32;
			return szOut.substring(index, index+8);
		}
	}
	
	public static String SM3(String szInput)
	{
		byte[] pInput = MyUtil.hexToBin(szInput);
		int nInputLen = pInput.length;
		byte[] pOutput = new byte[32];
		
		MyUtil.writeLog("SM3 begin");
		MyUtil.writeLog("SzIn=" + szInput);

		DESJNILib.SM3(pInput, nInputLen, pOutput); // 调用jni函数
		// The SM3 digest is 32 bytes, returned as 64 hex characters.
		String szOut = MyUtil.binToHex(pOutput, 0, 32);
		MyUtil.writeLog("szOut=" + szOut);
		MyUtil.writeLog("SM3 end");
		return szOut;
	}
		
	// * * * * * DES高级函数(调用JNI算法) * * * * *
	/*
	加密时补位方式:
	在原数据后加上1字节，该字节值为80H；
	然后再加上若干个00H，直到总长为8的整倍数。
	*/
	public static String TripleDesWithPadding(byte bType, byte bMode, String szIn, String szKey, boolean bAddLen)
	{
		byte[] In = MyUtil.hexToBin(szIn);
		byte[] Key = MyUtil.hexToBin(szKey);

		String szOut;
		int datalen = In.length;
		int keylen = Key.length;

		byte[] Out;
		
		MyUtil.writeLog("TripleDesWithPadding begin:" +bType);
		MyUtil.writeLog("SzIn=" +szIn);
		
		// bType 0 selects encryption with padding; any other value takes the decryption branch.
		if (bType == 0) //加密
		{
			//补位
			byte[] szData = new byte[256];
			MyUtil.memset(szData, 256);
			
			if (bAddLen)//是否添加数据长度
			{
				szData[0] = (byte)datalen;
				System.arraycopy(In, 0, szData, 1, datalen);
				datalen++;
			}
			else
			{
				System.arraycopy(In, 0, szData, 0, datalen);
			}

			//添加添充码
			szData[datalen] = (byte)0x80;
			// Aligns to 8-byte DES blocks after the 0x80 marker. Example: 3 input bytes with
			// bAddLen gives datalen 4, 0x80 at index 4, temp 4, so datalen becomes 8; an input
			// already a multiple of 8 gains a full block of 8.
			int temp = datalen%8;
			if (temp != 0)
			{
				datalen += (8-temp);
			}
			else
			{
				datalen += 8;
			}
			
			Out = new byte[datalen+1];
			int result = DESJNILib.TripleDes(bType, bMode, szData, Out, datalen, Key, keylen); // 调用jni函数
			if (result == 0)
			{
				return null;
			}
			else
			{
				szOut = MyUtil.binToHex(Out, 0, datalen);
			}
		}
		else //解密
		{
			Out = new byte[datalen+1]; 
			int result = DESJNILib.TripleDes(bType, bMode, In, Out, datalen, Key, keylen); // 调用jni函数
			if (result == 0)
			{
				return null;
			}
			else
			{
				if (bAddLen)//是否有数据长度
				{
					// As with SM4, the first decrypted byte is the original length, and output
					// starts at offset 1 so both the prefix and the padding are removed.
					datalen = (Out[0]&0xff);
					szOut = MyUtil.binToHex(Out, 1, datalen);
					MyUtil.writeLog("datalen=" + datalen);
				}
				else
				{
					szOut = MyUtil.binToHex(Out, 0, datalen);
				}
			}
		}
		MyUtil.writeLog("szOut=" +szOut);
		MyUtil.writeLog("TripleDesWithPadding end");
		return szOut;
	}
}
