/*
 * Drives a card module through BleApi by building ISO 7816 style commands as hex strings, sending
 * them in batches with samCommand and checking each batch with judgeResp against status 0x9000.
 * Every method reuses its String array in both directions: it puts commands in and reads the
 * response hex back from the same slot, where the response ends in a four-character status word.
 * The static bUseSM4 flag picks the DES/RSA or SM4/SM2 variant of challenge length, MAC routine,
 * cipher and command bytes. CreateFile builds the file tree, keys and PIN that the other methods
 * later select, write, read and use.
 */
package com.lannovio.bluetooth.manage;

import com.android.recharge.DES;

public class pki {
	
	/**
	 * Wherever a method tests this flag, the challenge length (8 or 16 bytes) and the MAC or
	 * cipher routine must match the keys CreateFile loaded under the same flag value.
	 */
	public static boolean bUseSM4 = false;     //default is false
	
	/**
	 * Sends one fixed key-generation command and returns true only when judgeResp reports 0x9000.
	 */
	public static boolean GenRSAKey(int rsatype){
		String []szCommand = new String[1];
		szCommand[0] = "80AE04000400120011";         //RSA
		BleApi.samCommand(1, szCommand);
		int ret = BleApi.judgeResp(1, szCommand);
		return ret == 0x9000;
	}
	
	public static boolean GenSM2Key(){
		String []szCommand = new String[1];
		szCommand[0] = "80CE00000400120011";         //SM2
		int ret = BleApi.samCommand(1, szCommand);
		if(ret != 0) return false;
		
		ret = BleApi.judgeResp(1, szCommand);
		return ret == 0x9000;
	}
	
	/**
	 * szFid must be exactly four hex characters because the SELECT length byte is fixed at 02; for
	 * example "DF0A" gives 00A4000002DF0A.
	 */
	public static boolean EnterDir(String szFid){
		String []szCommand = new String[1];
		szCommand[0] = "00A4000002"+szFid;        //select the given directory
	    int ret = BleApi.samCommand(1, szCommand);
	    if(ret != 0) return false;

	    ret = BleApi.judgeResp(1, szCommand);
	    if(ret != 0x9000) return false;
	    
	    return true;
	}
	
	/**
	 * Selects the file, then writes a two-byte byte-length prefix followed by the certificate with
	 * UPDATE BINARY in chunks, adding a MAC to each chunk when bMac is set. Returns 0 on success,
	 * -1 on bad input or a null MAC, and otherwise the transport code or status word.
	 */
	public static int SaveCert(int id, String Cert, boolean bMac)
	{
		// Only bytes 2 and 3 of this array go into the SELECT command below.
		byte bid[] = MyUtil.bigIntToBytes(id);
		String szCommand[] = new String[2];
		
		int ret;
		String szCertData, rand, szExchgData, szMac;
		byte bOffset[], bLen[]; 
		int remaining, CmdLen, offset;
		
		MyUtil.writeLog("readCer fileid = " + id);
		if((Cert == null) || Cert.length() == 0) return -1;   //无效的证书
		// The limit counts hex characters, so certificates must be under 2048 bytes, which is the
		// same bound GetDevCertID uses when reading back.
		if(Cert.length() >= 4 * 1024) return -1;              //证书过大，不能保存
		
		//Enter File
		szCommand[0] = "00A4000002" + MyUtil.binToHex(bid,2,2);
		ret = BleApi.samCommand(1, szCommand);       //enter specify file id
		if(ret != 0) return ret;
		
		ret = BleApi.judgeResp(1, szCommand);
		if(ret != 0x9000)  return ret;
		
		//Transfer Cert
		offset = 0;
		// Cert.length() counts hex characters, so halving it gives bytes; a 600-character
		// certificate gets the prefix 012C (300), so szCertData is 604 characters long.
		szCertData = MyUtil.binToHex(MyUtil.bigIntToBytes(Cert.length()/2), 2, 2); //2 bytes length
		szCertData += Cert;
		
		// offset and remaining are in hex characters. The last chunk takes whatever is left, so
		// 604 characters go out as 494 and then 110.
		for(remaining = szCertData.length(); remaining > 0;){
			CmdLen = (remaining < 494) ? remaining : 494;     //max 247 bytes per command
			
			System.out.println("len = " + CmdLen);
			System.out.println("index = " + offset);
			System.out.println("temp = " + remaining);
			
			// Halving turns the character position into the byte offset placed in P1P2, so the
			// second chunk above starts at byte 247 (00F7).
			bOffset = MyUtil.bigIntToBytes(offset >> 1);
			// The four extra bytes are the eight MAC hex characters appended after the data.
			if(bMac) bLen = MyUtil.intToBytes(4 + (CmdLen >> 1));   //update binary have 4 bytes of mac data
			else bLen = MyUtil.intToBytes(CmdLen >> 1);
			
			// A new challenge is fetched for each chunk because each MAC is computed with the most
			// recent random value.
			if(bMac){
				if(!bUseSM4)szCommand[0] = "0084000008";     //请求随机数
				else szCommand[0] = "0084000010";
				ret = BleApi.samCommand(1, szCommand);
				if(ret != 0) return ret;
				
				ret = BleApi.judgeResp(1, szCommand);
				if(ret != 0x9000) return ret;
				
				if(!bUseSM4)rand = szCommand[0].substring(0, 16);   //8 bytes rand
			    else rand = szCommand[0].substring(0, 32);          //16 bytes rand
				
				// The MAC input is the full command with class byte 04: header, offset, length and
				// chunk data. The same string is then sent with the MAC appended.
				szExchgData = "04D6" + MyUtil.binToHex(bOffset, 2, 2) + MyUtil.binToHex(bLen, 0, 1);
				szExchgData += szCertData.substring(offset, offset + CmdLen);              //datas
				String key;
				

				key = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";    //default key
				if(!bUseSM4)szMac = DES.CalcSingleMac(key, rand, szExchgData);
				else szMac = DES.Sm4CbcMacWithPadding(key, rand, szExchgData);
				
				if(szMac == null) return -1;
				
				MyUtil.writeLog("smac = "+szMac);
				szCommand[0] = szExchgData + szMac.substring(0, 8);
			}else{
				szCommand[0] = "00D6" + MyUtil.binToHex(bOffset, 2, 2) + MyUtil.binToHex(bLen, 0, 1) + szCertData.substring(offset, offset + CmdLen);
			}
			
			ret = BleApi.samCommand(1, szCommand);
		    if(ret != 0) return ret;
		    
		    ret = BleApi.judgeResp(1, szCommand);
		    if(ret != 0x9000) return ret;
		    
		    // Both counters advance by the same number of characters, so each chunk starts right
		    // after the previous one.
		    offset += CmdLen;
		    remaining -= CmdLen;
		}
		
		return 0;
	}
	
	/**
	 * Selects the file and reads its two-byte length header in one batch, then reads the body in
	 * chunks of at most 120 bytes starting at byte 2. Returns the concatenated data without status
	 * words, or null on any failure or when the length is 0 or at least 2048.
	 */
	public static String GetDevCertID(int id)
	{
		int ret = 0;
		int len = 0;
		String szCommand[] = new String[2];
		
		byte bid[] = MyUtil.bigIntToBytes(id);
		
		//Enter File
		MyUtil.writeLog("readCer fileid = " + id);
		szCommand[0] = "00A4000002" + MyUtil.binToHex(bid, 2, 2);        //enter specify file id
		szCommand[1] = "00B0000002";                                   //读取头两个字节长度
		ret = BleApi.samCommand(2, szCommand);
		if(ret != 0) return null;
		
		ret = BleApi.judgeResp(2, szCommand);
		if(ret != 0x9000) return null;
		
		// Slot 1 now holds the READ BINARY response; only its first two bytes are used as the
		// length.
		bid = MyUtil.hexToBin(szCommand[1]);  //2 bytes
		
		// The masks keep Java's signed bytes from spreading sign bits; bytes 01 and 2C give 300.
		int TotalLen = 0xFFFF & (0xFF00 & (bid[0] << 8) | (0xFF & bid[1]));
		if(TotalLen == 0 || TotalLen >= (2 * 1024)) return null;    //证书长度超过2048就不要读了

		int start = 2;
		boolean bFirst = true;
		byte bOffset[], bLen[];
		
		String cer = null;
		
		MyUtil.writeLog("cer total = " + TotalLen);
		
		// A 300-byte body is read as 120 bytes at offset 2, 120 at offset 122 and 60 at offset
		// 242.
		while(TotalLen > 0){     //循环读取出来
			if(TotalLen > 120)len = 120;
			else len = TotalLen;
			
			bOffset = MyUtil.bigIntToBytes(start);
			bLen = MyUtil.intToBytes(len);
			
			szCommand[0] = "00B0" + MyUtil.binToHex(bOffset, 2, 2) + MyUtil.binToHex(bLen, 0, 1);
			
			ret = BleApi.samCommand(1, szCommand);
			if(ret != 0) return null;
		    
		    ret = BleApi.judgeResp(1, szCommand);
		    if(ret != 0x9000) return null;
		    
		    if(bFirst){
		    	bFirst = false;
		    	// Removes the four-character status word so that only data is concatenated.
		    	cer = szCommand[0].substring(0, szCommand[0].length() - 4);
		    }else cer += szCommand[0].substring(0, szCommand[0].length() - 4);
		    
		    TotalLen -= len;
		    start += len;
		}
		
		if(cer != null) MyUtil.writeLog("get cer len = " + cer.length());
		
		return cer;
	}
	
	/**
	 * Only a 61xx status builds a GET RESPONSE, with the low byte as the expected length; 0x6180
	 * sends 00C0000080. Any other status returns null. The returned string still ends with its
	 * status word.
	 */
	public static String GetResponse(int sw){
		String []szCommand = new String[1];
		if((sw & 0xFF00) == 0x6100){
			szCommand[0] = String.format("00C00000%02X", 0xFF & sw);
		}else return null;
		
		int ret = BleApi.samCommand(1, szCommand);
		if(ret != 0) return null;

		ret = BleApi.judgeResp(1, szCommand);
		if(ret != 0x9000) return null;
		
		return szCommand[0];
	}
	
	/**
	 * Selects the file and gets a challenge in one batch, then sends a fixed command with a MAC
	 * built from that challenge. The response ciphertext is decrypted with the same key that
	 * produced the MAC.
	 */
	public static String GetDevPubkey(int id){
		String szCommand[] = new String[2];
		byte bid[] = MyUtil.bigIntToBytes(id);
		
		//Enter File
		MyUtil.writeLog("readKey fileid = " + id);
		szCommand[0] = "00A4000002" + MyUtil.binToHex(bid, 2, 2);   //enter specify file id
		
		if(!bUseSM4)szCommand[1] = "0084000008";     //请求随机数
		else szCommand[1] = "0084000010";
		
		// Slot 0 holds SELECT and slot 1 holds GET CHALLENGE, so the random value is read from
		// slot 1.
		int ret = BleApi.samCommand(2, szCommand);
		if(ret != 0) return null;
		
		ret = BleApi.judgeResp(2, szCommand);
		if(ret != 0x9000) return null;
		
		String rand;
		if(!bUseSM4) rand = szCommand[1].substring(0, 16);   //8 bytes rand
	    else rand = szCommand[1].substring(0, 32);          //16 bytes rand
		
		String key;
		
		key = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";   //default key
		String Cmd = "04C5920004";
		String szMac;
		if(!bUseSM4) szMac = DES.CalcSingleMac(key, rand, Cmd);
		else szMac = DES.Sm4CbcMacWithPadding(key, rand, Cmd);
		
		if(szMac == null) return null;
		
		MyUtil.writeLog("smac = "+szMac);
		
		// Only the first four MAC bytes (eight hex characters) are appended to the command.
		szCommand[0] = Cmd + szMac.substring(0, 8);
		ret = BleApi.samCommand(1, szCommand);
		if(ret != 0) return null;
		
		//61xx时取剩余响应数据
		ret = BleApi.judgeResp(1, szCommand);
		// On 61xx the fetched remainder replaces slot 0, so the trimming below handles both paths
		// the same way.
		if((ret & 0xFF00) == 0x6100){
			szCommand[0] = GetResponse(ret);
			if(szCommand[0] == null) return null;
		}else if(ret != 0x9000) return null;
		
		// Drops the status word and the eight characters before it, so a 100-character response
		// leaves 88 characters of ciphertext.
		String PubKey = szCommand[0].substring(0, szCommand[0].length() - 4 - 8);
		MyUtil.writeLog("公钥密文长度：" + PubKey.length());
		
		if(!bUseSM4) PubKey = DES.TripleDesWithPadding((byte)1, (byte)0, PubKey, key, true);  //decrypt pubkey
		else PubKey = DES.Sm4EcbWithPadding(key, 0, PubKey, true);          //decrypt pubkey
		MyUtil.writeLog("公钥明文长度：" + PubKey.length());
		
		return PubKey;
	}
	
	/**
	 * Takes hex data of at most 117 bytes and returns the card's response hex without its status
	 * word. Returns null for empty or oversized input, or for any failed command.
	 */
	public static String PubkeyEncypt(String szDatas)
	{

		int datalen;
		
		if(szDatas == null || szDatas.length() == 0) return null;
		datalen = szDatas.length()>>1;
		
		if(datalen > 117) return null;
			
		String szCommand[] = new String[1];
		//Encrypt
		datalen += 2;  //多出2字节的datalen

		// The two-byte 0012 field is what the +2 covers; 100 data bytes give 66 in both the P2 and
		// Lc positions.
		if(!bUseSM4) szCommand[0] = String.format("80A680%02X%02X0012%s", datalen, datalen, szDatas);
		else szCommand[0] = String.format("80C480%02X%02X0012%s", datalen, datalen, szDatas);
		
		int ret = BleApi.samCommand(1, szCommand);
		if(ret != 0) return null;

		ret = BleApi.judgeResp(1, szCommand);
		if(ret != 0x9000) return null;

		//Remove 9000
		return szCommand[0].substring(0, szCommand[0].length() - 4);
	}
	
	/**
	 * Decryption requires a successful VerifyPin first. The DES branch puts 00 in P2, while the SM
	 * branch repeats the length there.
	 */
	public static String PrikeyDecypt(String datas)
	{
		if(datas == null) return null;
		
		String szCommand[] = new String[1];
		int ret;
		MyUtil.writeLog("PrikeyDecypt: dataLen = " + datas.length()/2);
		
		ret = VerifyPin();
		if(ret != 0) return null;

		//Decrypt
		int datalen = (datas.length() >> 1) + 2;     //添加2字节前导的长度标记域
		// With 128 input bytes the length byte becomes 82, counting the 0011 field plus the data.
		if(!bUseSM4)szCommand[0] = String.format("80A80000%02X0011%s", datalen, datas);
		else szCommand[0] = String.format("80C880%02X%02X0011%s", datalen, datalen, datas);
		
		ret = BleApi.samCommand(1, szCommand);
		if(ret != 0) return null;

		ret = BleApi.judgeResp(1, szCommand);
		if(ret != 0x9000) return null;

		//Remove 9000
		return szCommand[0].substring(0, szCommand[0].length() - 4);
	}
	
	/**
	 * Returns 0 on success, otherwise the transport code or status word. The PIN bytes are the
	 * same ones CreateFile loads into DF0A, so this succeeds only on a card issued that way and
	 * with DF0A selected.
	 */
	public static int VerifyPin()
	{
		String szCommand[] = new String[1];
		int ret;
		//VerifyPIN
		szCommand[0] = "0020000006554E49544F4C";
		ret = BleApi.samCommand(1, szCommand);
		if(ret != 0) return ret;

		ret = BleApi.judgeResp(1, szCommand);
		if(ret != 0x9000) return ret;
		
		return 0;
	}
	
	/**
	 * Splits the hex data into packets of at most 223 bytes and sends each with instruction CD.
	 * Returns the last packet's response, status word included, or null on empty input or any
	 * failure.
	 */
	private static String HashAsymc(byte P1, byte P2, String data)
	{
		String szCommand[] = new String[1];
		int ret;
		
		//读取返回的哈希值
		int maxPkgLen = 223;        //max 223 bytes one pkg
		int offset = 0;
		int remaining, pkgLen, start;
		
		if(data == null || data.length() == 0) return null;
		remaining = data.length() / 2;
		
		for(;remaining > 0;){   //if data length > maxPkgLen, must send to sam more than two times
			if(remaining > maxPkgLen){
				pkgLen = maxPkgLen;
				// Bit 1 of P2 marks that more packets follow; 300 bytes go out as 223 with this
				// bit set, then 77 without it.
				P2 |= 2;
			}else{
				pkgLen = remaining;
				// Keeps only bit 0, which carries the SM flag the callers set, so the final packet
				// always has bit 1 cleared.
				P2 &= 1; 
			}
			
			start = offset;
			// offset counts hex characters, so each packet advances it by twice its byte length.
			offset = offset + pkgLen * 2;    //one byte is two characters
			szCommand[0] = String.format("80CD%02X%02X%02X%s", P1, P2, pkgLen, data.substring(start, offset));
			remaining -= pkgLen;
			
			ret = BleApi.samCommand(1, szCommand);
			if(ret != 0) return null;

			ret = BleApi.judgeResp(1, szCommand);
			if(ret != 0x9000) return null;
		}
		
		return szCommand[0];
	}
	
	/**
	 * For RSA the request is key id 0011 plus the hash; for SM2 it adds key id 0012, a length byte
	 * and the user id. The signature is cut out of the last response from HashAsymc.
	 */
	public static String PrikeySign(String Hash)
	{
		byte P1 = 1;
		byte P2 = 0;
		String userId = "31323334353637383132333435363738";   //SM2标准是这个，默认RSA随便写了，明文为16进制
		String PriKeyID = "0011";
		String PubKeyID = "0012";               //RSA不用管，SM需要公钥ID
		String reqData;
		
		if(Hash == null) return null;
		
		if(!bUseSM4){
			reqData = PriKeyID + Hash;
		}else {
			P2 = 1;
			// "10" is the user id length in bytes: 32 hex characters make 16 bytes, which is 0x10.
			reqData = PriKeyID + PubKeyID + "10" + userId + Hash;
		}
		
		String szRetData = HashAsymc(P1, P2, reqData);           //get sign
		if(szRetData == null) return null;
		MyUtil.writeLog("PrikeySign: resDataLen = " + szRetData.length()/2);
		
		String sign;
		if(!bUseSM4){
			szRetData.substring(0, 40);                       //20 bytes before the sign
			// The signature is whatever lies between the first 20 bytes and the four-character
			// status word.
			sign = szRetData.substring(40, szRetData.length() - 4);
		}else{
			szRetData.substring(0, 64);                       //32 bytes before the sign
			sign = szRetData.substring(64, szRetData.length() - 4);
		}
		
		return sign;
	}
	
	/**
	 * Returns 0 when every packet is accepted, -1 on null input and -2 when any command fails.
	 */
	public static int PubkeyVerify(String datas, String sign)
	{
		byte P1 = 2;
		byte P2 = 0;
		String PubKeyID = "0012";   //RSA，SM，都需要公钥ID
		String userId = "31323334353637383132333435363738";       //SM2
		String reqData;
		
		if(datas == null || sign == null) return -1;
		
		if(!bUseSM4){
			reqData = PubKeyID + sign + datas;
		}else{
			P2 = 1;
			reqData = PubKeyID + "10" + userId + sign + datas;
		}
		
		String szRetData = HashAsymc(P1, P2, reqData);    //get verify result
		if(szRetData == null) return -2;
		
		//指令全部返回9000即验证成功
		return 0;
	}
	
	/**
	 * Selects 3F00 and gets a 16-byte challenge, encrypts it with SM4 ECB under the fixed key and
	 * sends it as EXTERNAL AUTHENTICATE. Returns 0 or the first failing code.
	 */
	public static int Sm4ExternalAuth()
	{
		String szCommand[] = new String[6];
		String key;
		int ret;
		
		//进入3F00
		szCommand[0] = "00A40000023F00";
		szCommand[1] = "0084000010";            //get random from MF
		
		ret = BleApi.samCommand(2, szCommand);
		if(ret != 0) return ret;
		
		ret = BleApi.judgeResp(2, szCommand);
		if(ret != 0x9000) return ret;
		
		System.out.println("IssuedReader:外部认证");
		//Send external encrypted random
		String rand = szCommand[1].substring(0, 32);
		String szOutput;
		
		key = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";                         //默认密钥
		szOutput = DES.Sm4Ecb(key, 1, rand);
		
		//Send external Auth
		szCommand[0] = "0082000010" + szOutput;
		ret = BleApi.samCommand(1, szCommand);
		if(ret != 0) return ret;
		
		ret = BleApi.judgeResp(1, szCommand);
		if(ret != 0x9000) return ret;
		
		return 0;
	}
	
	/**
	 * Same sequence as Sm4ExternalAuth, but it uses an 8-byte challenge encrypted with TripleDes.
	 */
	public static int DesExternalAuth(){
		String szCommand[] = new String[6];
		String key;
		int ret;
		
		//进入3F00
		szCommand[0] = "00A40000023F00";
		szCommand[1] = "0084000008";            //get random from MF
		
		ret = BleApi.samCommand(2, szCommand);
		if(ret != 0) return ret;
		
		ret = BleApi.judgeResp(2, szCommand);
		if(ret != 0x9000) return ret;
		
		System.out.println("IssuedReader:外部认证");
		//Send external encrypted random
		String rand = szCommand[1].substring(0, 16);
		String szOutput;
		
		key = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";                         //默认密钥
		szOutput = DES.TripleDes((byte)0, (byte)0, rand, key);
		
		//Send external Auth
		szCommand[0] = "0082000008" + szOutput;
		ret = BleApi.samCommand(1, szCommand);
		if(ret != 0) return ret;
		
		ret = BleApi.judgeResp(1, szCommand);
		if(ret != 0x9000) return ret;
		
		return 0;
	}
	
	/**
	 * Creates file 0015, gets a challenge, encrypts Data with padding, then writes it with a
	 * MAC-protected UPDATE BINARY. P1 95 addresses the file by its ISO short identifier 15.
	 * Finally it reads 0x2D bytes back through the same identifier, checking only the status word.
	 */
	private static int Create0015File(String Data){
		String szCommand[] = new String[6];
		String key;
		int ret;
		
		//创建0015文件
		szCommand[0] = "80E000150728002DF0F0F300";
		if(!bUseSM4)szCommand[1] = "0084000008";      //get random from MF
		else szCommand[1] = "0084000010";
		
		ret = BleApi.samCommand(2, szCommand);
		if(ret != 0) return ret;
		
		ret = BleApi.judgeResp(2, szCommand);
		if(ret != 0x9000) return ret;

		String rand, szInput, szOutput, szMac, szCmdHeader;
		
		key = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";                         //默认密钥
		
		if(!bUseSM4){
			rand = szCommand[1].substring(0, 16);

			szOutput = DES.TripleDesWithPadding((byte)0, (byte)0, Data, key, true);  //encrypt datas
			szCmdHeader = "04D69500";

			// The length byte counts the ciphertext plus the four MAC bytes appended later.
			szInput = String.format("%s%02X", szCmdHeader, 4 + (szOutput.length()/2));
			szInput += szOutput;

			szMac = DES.CalcSingleMac(key, rand, szInput);
		}else{
			rand = szCommand[1].substring(0, 32);

			szOutput = DES.Sm4EcbWithPadding(key, 1, Data, true);  //encrypt datas
			szCmdHeader = "04D69500";

			szInput = String.format("%s%02X", szCmdHeader, 4+(szOutput.length()/2));
			szInput += szOutput;

			szMac = DES.Sm4CbcMacWithPadding(key, rand, szInput);
		}

		szCommand[0] = szInput + szMac.substring(0, 8);          //update binary
		ret = BleApi.samCommand(1, szCommand);
		if(ret != 0) return ret;
		
		ret = BleApi.judgeResp(1, szCommand);
		if(ret != 0x9000) return ret;
		
		szCommand[0] = "00B095002D";
		ret = BleApi.samCommand(1, szCommand);
		if(ret != 0) return ret;
		
		ret = BleApi.judgeResp(1, szCommand);
		if(ret != 0x9000) return ret;
		
		return 0;
	}
	
	/**
	 * Issues the card in a fixed order: retry the root setup batch, create and fill 0015, create
	 * DF0A with its keys and PIN, verify the PIN, then create the files inside DF0A. Returns 0, or
	 * the first transport code or status word that fails.
	 */
	public static int CreateFile(){
		String szCommand[] = new String[6];
		String sInitKey = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";

		String sData_0015 = "C9BDB6AB440100011A014401000000000000006620160614FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
		
		int i, ret = 0;
		
		System.out.println("CreateFile:进入3F00目录,取随机数");
		System.out.println("IssuedReader:擦除MF,创建KEY文件,装载主控密钥");

		// Each attempt resends the whole six-command batch and stops at the first 9000. If all
		// three attempts fail, the last transport code or status word is returned.
		for(i = 0; i < 3; i++){    //如果不能删除，尝试三次
			szCommand[0] = "E5EA0000083230313430333139";
			szCommand[1] = "80ED000000";
			szCommand[2] = "80E03F000D38FFFFF0F0FFFFFFFFFFFFFFFF";
			szCommand[3] = "80E00000073F0080FFF000FF";
			
			// The two variants differ only in one byte of each key-load command, and later calls
			// must use the same bUseSM4 value to match these keys.
			if(!bUseSM4){
				szCommand[4] = "80D401001539F0F00A0F" + sInitKey;   //默认密钥
				szCommand[5] = "80D401001536F0F00F0F" + sInitKey;
			}else{
				szCommand[4] = "80D401001539F0F00A4F" + sInitKey;   //默认密钥
				szCommand[5] = "80D401001536F0F00F4F" + sInitKey;
			}
			
			ret = BleApi.samCommand(6, szCommand);
			if(ret == 0){
				ret = BleApi.judgeResp(6, szCommand);
				if(ret ==0x9000) break;
			}
		}
		
		if(ret != 0x9000){
			return ret;
		}

		//----------------------------------------
		MyUtil.writeLog("CreateFile:创建0015文件");
		ret = Create0015File(sData_0015);
		if(ret != 0) {
			return ret;
		}
		//--------------------------------------
		

		MyUtil.writeLog("CreateFile:创建DF0A,装载密钥");
		szCommand[0] = "80E0DF0A11383333F0F0FFFFFFA00000000386980701";
		
		//Select DF_0A
		szCommand[1] = "00A4000002DF0A";
		
		szCommand[2] = "80E00000073F0200FFF000FF";
		if(!bUseSM4)
		{
			szCommand[3] = "80D401001539F0F00A0F" + sInitKey;   //默认密钥
			szCommand[4] = "80D401001536F0F00F0F" + sInitKey;
			szCommand[5] = "80D401000B3AF0F0000F554E49544F4C";
		}
		else
		{
			szCommand[3] = "80D401001539F0F00A4F" + sInitKey;   //默认密钥
			szCommand[4] = "80D401001536F0F00F4F" + sInitKey;
			szCommand[5] = "80D401000B3AF0F0004F554E49544F4C";
		}
		
		// This batch creates DF0A and selects it, so the PIN verification and file creation that
		// follow act inside DF0A.
		ret = BleApi.samCommand(6, szCommand);
		if(ret != 0) return ret;
		
		ret = BleApi.judgeResp(6, szCommand);
		if(ret != 0x9000) return ret;
		
		ret = VerifyPin();
		if(ret != 0) return ret;
		
		System.out.println("IssuedReader:创建文件");
		if(!bUseSM4)
		{
			// 0011 and 0012 are the private and public key ids that the sign, verify, encrypt and
			// decrypt methods send.
			szCommand[0] = "80E00011073D04000FF000FF";     //创建0011、0012、0013文件
			szCommand[1] = "80E00012073C0080F0F0FF00";
			szCommand[2] = "80E00013073C0080F0F0FF00";
		}
		else
		{
			szCommand[0] = "80E00011073D02000FF000FF";     //创建0011、0012、0013文件
			szCommand[1] = "80E00012073C0040F0F0FF00";
			szCommand[2] = "80E00013073C0040F0F0FF00";
		}
		

		ret = BleApi.samCommand(3, szCommand);
		if(ret != 0) return ret;
		
		ret = BleApi.judgeResp(3, szCommand);
		if(ret != 0x9000) return ret;
		
		//创建001A、001B文件
		szCommand[0] = "80E0001A07280800F0F0F2FF";
		szCommand[1] = "80E0001B07280800F0F0F0FF";
		
		ret = BleApi.samCommand(2, szCommand);
		if(ret != 0) return ret;
		
		ret = BleApi.judgeResp(2, szCommand);
		if(ret != 0x9000) return ret;
		
		MyUtil.writeLog("CreateFile:发行成功！");
		
		return 0;
	}
}
