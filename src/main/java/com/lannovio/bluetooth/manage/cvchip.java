/*
 * Drives a secure element over BleApi by building hex command strings, sending them with
 * BleApi.samCommand and checking the code from BleApi.judgeResp against 0x9000. All methods are
 * static and share one switch, bUseSM4, which selects SM4 or DES-family cryptography, 16-byte or
 * 8-byte challenges, and different command bytes. Methods build on each other: CreateFile runs one
 * of the external-authentication methods before erasing and rebuilding files, PrikeyDecypt calls
 * VerifyPin first, GetDevPubkey falls back to GetResponse on a 61xx status, and PrikeySign and
 * PubkeyVerify send their data in packets through HashAsymc. Most methods return a hex string
 * (null on failure) or an int that is 0 on success and otherwise a transport status or status
 * word.
 */
package com.lannovio.bluetooth.manage;

import com.android.recharge.DES;

public class cvchip {
	/**
	 * Read by most methods to choose the mode. When true, challenges are requested as 16 bytes
	 * (0084000010) and SM4 routines are used; otherwise 8-byte challenges and DES routines.
	 * Nothing in this class assigns it, so callers set it before using the other methods.
	 */
	public static boolean bUseSM4 = false;

	
	
	/**
	 * Sends one fixed command and reports success when judgeResp returns 36864, which is 0x9000 in
	 * decimal.
	 */
	public static boolean GenRSAKey(int rsatype){
		
		String commands[] = new String[1];
		commands[0] = "80AE04000400120011";
		BleApi.samCommand(1, commands);
		boolean bresult = false;
		int result = BleApi.judgeResp(1, commands);
		if (result != 36864) {
			;
		} else {
			bresult = true;
		}
		return bresult;
	}
	
	/**
	 * Same fixed-command pattern as GenRSAKey, but the response is only judged when samCommand
	 * returned 0.
	 */
	public static boolean GenSM2Key(){
		boolean bResult = false;
		String commands[] = new String[1];
		commands[0] = "80CE00000400120011";
		int status = BleApi.samCommand(1, commands);
		if (status != 0) {
			;
		} else {
			int result = BleApi.judgeResp(1, commands);
			if (result != 36864) {
				;
			} else {
				bResult = true;
			}
		}
		return bResult;
	}
	public static boolean EnterDir(String dir){
		boolean bResult = false;
		// 00A4000002 is an ISO 7816 SELECT header whose last byte is a data length of 2, so dir
		// must be four hex characters; 3F00 gives 00A40000023F00.
		String sEnter = "00A4000002"+dir;

		String commands[] = new String[1];
		commands[0] = sEnter;
		int status = BleApi.samCommand(1, commands);
		if (status != 0) {
        		;
        	} else {
        		int result = BleApi.judgeResp(1, commands);
        		if (result != 0x9000) {
                			;
                		} else {
                			bResult = true;
                		}
        	}
		return bResult;
	}
	/**
	 * Writes hex certificate data, preceded by a two-byte big-endian byte count, into the file
	 * fileid in chunks of at most 494 hex characters. With bMac set, each chunk gets a fresh
	 * challenge and a MAC whose first four bytes are appended. Returns 0 on success, -1 for empty
	 * or oversized input or a null MAC, or else the first nonzero transport status or status word.
	 */
	public static int SaveCert( int fileid, String Certdata, boolean bMac ){
		
		int ret = -1;
		String commands[] = new String[2];
        // Only the two bytes at index 2 and 3 of this array are used as the file identifier.
        byte []tmp = MyUtil.bigIntToBytes(fileid);
        MyUtil.writeLog("readCer fileid = " + fileid);
         
        // Certdata is hex, so 4096 characters (2048 bytes) or more is rejected before any command
        // is sent.
        if( null == Certdata || 0 == Certdata.length()) {
        		return ret;
        }if( Certdata.length() >= 1024*4 ){
        		return ret;
        }
        // The do-while(false) lets a failed select break out with ret holding the failing code.
        do{
        		ret = -1;
	        commands[0] = "00A4000002"+MyUtil.binToHex(tmp, 2, 2);
	        
	        int status = BleApi.samCommand(1, commands);
	        if( 0 != status ){
	        		ret = status;
	        		break;
	        }
	        
	        int result = BleApi.judgeResp(1, commands);
    			
	        if (0x9000 != result){
	        		ret = result;
    	        		break;
    	        }
    			  
    	        // The prefix counts bytes: 600 hex characters give 300, written as 012C ahead of
    	        // the data.
    	        tmp = MyUtil.bigIntToBytes(Certdata.length()>>1);
    	        String certSave = MyUtil.binToHex( tmp, 2, 2) + Certdata;
    			  int chunkLen = 0, offset = 0, remaining = certSave.length();
    	        for( ;remaining > 0; ){
    	        		// 494 hex characters is 247 bytes, so even with 4 MAC bytes Lc is at most
    	        		// 251 and fits one byte. A certSave of 1000 characters goes out as 494,
    	        		// 494 and 12.
    	        		if( remaining < 494 )
    	        			chunkLen = remaining;
    	        		else
	    	        	    chunkLen = 494;	  
    	        		System.out.println("len = "+chunkLen);
    	        		System.out.println("index = "+offset);
    	        		System.out.println("temp = "+remaining);
    			  		
    			   // The offset field is in bytes, so the hex offset is halved; the second chunk
    			   // starts at byte 247.
    			   tmp = MyUtil.bigIntToBytes(offset>>1);
    			   String sMac = null;
    			   String szInitData = null;
    			   String szSingleKey = null;
    			   byte bLc[];
    			   // In MAC mode Lc also counts the four MAC bytes that will be appended.
    			   if( bMac )
    				   bLc = MyUtil.intToBytes( (chunkLen>>1)+4 );
    			   else
    				   bLc = MyUtil.intToBytes( chunkLen>>1 );
    			
    			   if( bMac ){
    					if( !bUseSM4 )
    						commands[0] = "0084000008";
    					else 
    						commands[0] = "0084000010";
    					int st = BleApi.samCommand(1, commands);
    			    	    	 	if( st != 0 ){
    			    		         return st;
    			    	    	 	}
    			    	    	 	int rt = BleApi.judgeResp(1, commands);
    			    	    	 	if (0x9000 != rt){
    			    	    	 		 return rt;
    			    	    	 	}

    					// The challenge response is the random number followed by the status word;
    					// its first 8 or 16 bytes become the MAC initial value.
    					if( !bUseSM4 )
    						szInitData = commands[0].substring(0, 16);
    					else 	
    						szInitData = commands[0].substring(0, 32);
	    				szSingleKey = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
	    				// The MAC is computed over exactly the command that is sent: the 04D6
	    				// header, offset, Lc and chunk, to which the first 8 hex characters of the
	    				// MAC are then added.
	    				String szInputData = "04D6"
	    						+ MyUtil.binToHex( tmp, 2, 2 )
	    						+ MyUtil.binToHex( bLc, 0, 1 )
	    						+ certSave.substring(offset, offset+chunkLen);
	    				if( !bUseSM4 )
	    					sMac = DES.CalcSingleMac(szSingleKey, szInitData, szInputData );
	    				else 
	    					sMac = DES.Sm4CbcMacWithPadding(szSingleKey, szInitData, szInputData );
	    				if( null == sMac )
	    					return -1;
	    				MyUtil.writeLog("smac = "+sMac);
	    				commands[0] = szInputData + sMac.substring(0, 8);
	    				
    			   }else{
            		commands[0] = "00D6"
    			  				+ MyUtil.binToHex( tmp, 2, 2 )
    			  				+ MyUtil.binToHex( bLc, 0, 1 )
    							+ certSave.substring(offset, offset+chunkLen);
    			   }
    			   int st = BleApi.samCommand(1, commands);
    	        		if( st != 0 ){
    	        			return st;
    	        		}
    				  
    	        		int rt = BleApi.judgeResp(1, commands);
    	        		if (0x9000 != rt){
    	        			return rt;
    	        		}
    	        		// Offset and remaining are kept in hex characters and move together until
    	        		// remaining reaches 0.
    	        		offset += chunkLen;
    	        		remaining -= chunkLen;
    	        }
    	        ret = 0;
        }while(false);
        
		return ret;  
		
	}
	
	/**
	 * Selects the file, reads a two-byte big-endian length, then reads that many bytes in blocks
	 * of up to 120 starting at offset 2 and concatenates them with each status word removed.
	 * Returns null on any failure or when the length is 0 or at least 2048. A length of 300 is
	 * read as 120, 120 and 60 bytes at offsets 2, 122 and 242.
	 */
	public static String GetDevCertID( int fileid ){
		
		String commands[] = new String[2];
        byte []tmp = MyUtil.bigIntToBytes(fileid);
        MyUtil.writeLog("readCer fileid = " + fileid);
		commands[0] = "00A4000002"+MyUtil.binToHex(tmp, 2, 2);
		// READ BINARY of 2 bytes at offset 0 fetches the length prefix, the same layout SaveCert
		// writes; it runs in one batch with the select.
		commands[1] = "00B0000002";
		int status = BleApi.samCommand(2, commands);
		if (status != 0) {
			return null;
		} else {
			int result = BleApi.judgeResp(2, commands);
			if (result != 0x9000) {
				return null;
			} else {
				String data = null;
				tmp = MyUtil.hexToBin(commands[1]);
				// The masks undo Java's sign extension of bytes; bytes 0x01 and 0x2C give 300.
				int total = ((tmp[0] << 8) & 0xff00) | (tmp[1] & 0xff);
				if( total == 0 || total >= 2048 )
					return null;
				int index = 2;
				boolean bBegin = true;
				MyUtil.writeLog("cer total = " + total);
				while (total > 0) {
					int len;

					if (total > 120) {
						len = 120;
					} else {
						len = total;
					}

					tmp = MyUtil.bigIntToBytes(index);
					byte bLe[] = MyUtil.intToBytes(len);
					commands[0] = "00B0" + MyUtil.binToHex(tmp, 2, 2)
							+ MyUtil.binToHex(bLe, 0, 1);
					if (BleApi.samCommand(1, commands) != 0)
						return null;
					if (BleApi.judgeResp(1, commands) != 0x9000)
						return null;
					if (bBegin) {
						// The last four hex characters of each response are its status word and
						// are stripped before appending.
						data = commands[0].substring(0, commands[0].length() - 4);
						bBegin = false;
					} else {
						data = data
								+ commands[0].substring(0,
										commands[0].length() - 4);
					}
					index += len;
					total -= len;
				}
				if( null != data )
					MyUtil.writeLog("get cer len = "+data.length());
				return data;
			}
		}	
	}
	
	/**
	 * A 61xx status word's low byte is the number of bytes still waiting, so it becomes Le of GET
	 * RESPONSE; 0x6145 sends 00C0000045. Returns the raw response with its status word, or null
	 * for any other code or on failure.
	 */
	public static String GetResponse( int code ){
		String commands[] = new String[1];
		if ((code&0xFF00) == 0x6100 ){
			commands[0] = String.format("00C00000%02X", code&0x000000ff );
			if( 0 != BleApi.samCommand(1, commands) )
				return null;
			if( 0x9000 != BleApi.judgeResp(1, commands) )
				return null;
			return commands[0];
		}
		return null;
	}
	
	/**
	 * Selects fileid and fetches a challenge in one batch, MACs the fixed command 04C5920004 with
	 * the challenge as initial value, and sends it with four MAC bytes appended. The reply, taken
	 * through GetResponse on a 61xx status, loses its last 12 hex characters and is decrypted with
	 * the fixed key by triple DES or SM4 ECB.
	 */
	public static String GetDevPubkey( int fileid ){
		
		String commands[] = new String[2];
        byte []tmp = MyUtil.bigIntToBytes(fileid);
        MyUtil.writeLog("readKey fileid = " + fileid);
		commands[0] = "00A4000002"+MyUtil.binToHex(tmp, 2, 2);
		if( !bUseSM4 )
			commands[1] = "0084000008";
		else 
			commands[1] = "0084000010";
		int status = BleApi.samCommand(2, commands);

		if (status != 0) {
			return null;
		} else {
			int result = BleApi.judgeResp(2, commands);
			if (result != 0x9000) {
				return null;
			} else {
				String szInitData = null;
				if( !bUseSM4 )
					szInitData = commands[1].substring(0, 16);
				else 	
					szInitData = commands[1].substring(0, 32);
                String szSingleKey = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
                String szInputData = "04C5920004";
                String sMac = null;
                
                if( !bUseSM4 )
                    sMac = DES.CalcSingleMac(szSingleKey, szInitData, szInputData);
                else 
                		sMac = DES.Sm4CbcMacWithPadding(szSingleKey, szInitData, szInputData);
                if( null == sMac )
                    return null;
                MyUtil.writeLog("smac = "+sMac);
                commands[0] = szInputData + sMac.substring(0, 8);
                if( 0 != BleApi.samCommand(1, commands) )
                    return null;
                result = BleApi.judgeResp(1, commands);
                if( ( result & 0xFF00) == 0x6100)
                {
                		commands[0] = GetResponse( result );
                		if( null == commands[0] )
                			return null;
                }else if( result != 0x9000 )
                		return null;
                int len = commands[0].length();
                MyUtil.writeLog("公钥密文长度："+(len-12));
                // Drops 6 bytes, including the 2-byte status word, from the end before decrypting.
                commands[0] = commands[0].substring( 0, len-12);
                // szSingleKey is reused from here on to hold the decrypted result that is
                // returned.
                if( !bUseSM4 )
                		szSingleKey = DES.TripleDesWithPadding( (byte)1, (byte)0x00, commands[0], szSingleKey, true );
                else 
                		szSingleKey = DES.Sm4EcbWithPadding( szSingleKey, 0, commands[0], true );
                MyUtil.writeLog("公钥明文长度："+szSingleKey.length());
            return szSingleKey;
			}
		}
	}
	/**
	 * Accepts 1 to 117 bytes of hex plaintext and sends it after the identifier 0012; P2 and Lc
	 * both carry the byte count plus 2 for that identifier. 20 bytes give 22, so the header is
	 * 80A6801616 in DES mode. Returns the response minus its status word, or null.
	 */
	public static String PubkeyEncypt( String hexPlain ){
        String szCipher = null;
        String commands[] = new String[1];
		if( null != hexPlain ){
			if( hexPlain.length() !=0 ){
				int len = hexPlain.length()>>1;
				if( len <= 117 ){
					len += 2;
					if( !bUseSM4 )
						commands[0] = String.format("80A680%02X%02X0012%s", len, len, hexPlain);						
					else 
						commands[0] = String.format("80C480%02X%02X0012%s", len, len, hexPlain);
					int ret = BleApi.samCommand(1, commands);
					if( 0 == ret && BleApi.judgeResp(1, commands)==0x9000 ){
						szCipher = commands[0].substring(0, commands[0].length()-4);
					}
				}
			}
		}
        return szCipher;
        
    }
	/**
	 * Only sends the data after VerifyPin returns 0. In DES mode Lc is the fifth byte with P1 P2
	 * of 0000; SM4 mode repeats the length in P2 as PubkeyEncypt does. The data is prefixed by
	 * identifier 0011 and the result loses its status word.
	 */
	public static String PrikeyDecypt(String hexData)
    {
        String szPlain = null;
        String commands[] = new String[1];
        if( null != hexData ){
        		MyUtil.writeLog("PrikeyDecypt: dataLen = "+hexData.length()/2);
            if( 0 == VerifyPin() ){
                int len = hexData.length()/2 + 2;
                if( !bUseSM4 )
            			commands[0] = String.format("80A80000%02X0011%s", len, hexData);
                else 
                		commands[0] = String.format("80C880%02X%02X0011%s", len, len, hexData);
                int ret = BleApi.samCommand(1, commands);
                if( 0 == ret && 0x9000 == BleApi.judgeResp(1, commands)){
                		szPlain = commands[0].substring(0, commands[0].length()-4);
                }
            }
        }
        return szPlain;
    }
	/**
	 * ISO 7816 VERIFY with a fixed 6-byte value; returns 0 on success, otherwise the transport
	 * status or status word.
	 */
	public static int VerifyPin(){
		int ret = 0;
		String commands[] = new String[1];
		commands[0] = "0020000006554E49544F4C";
		int st = BleApi.samCommand(1, commands);
		if (st != 0) {
			ret = st;
		} else {
			int result = BleApi.judgeResp(1, commands);
			if (result != 0x9000)
				ret = result;
		}
		return ret;
	}
	/**
	 * Sends hexdata to command 80CD in packets of at most 0xDF (223) bytes, setting 0x02 in P2 on
	 * every packet but the last and keeping only bit 0x01 on the last. Only the final response is
	 * returned, status word included. 500 bytes go as 223, 223 and 54.
	 */
	private static String HashAsymc( int P1, int P2, String hexdata ){
		int maxPkgLen = 0xDF;
		String commands[] = new String[1];
		int len = hexdata.length();
		int remaining = len/2;
		
		if( hexdata == null || remaining == 0 )
			return null;
		int beginpos = 0;
		do {	
			int pkglen;
			if( remaining > maxPkgLen ) {
				pkglen = maxPkgLen;
				P2 |= 0x02;
			} else {
				pkglen = remaining;
				P2 &= 0x01;
			}
			 
			// beginpos moves on by pkglen*2 hex characters inside the substring call, so the next
			// packet starts where this one ended.
			commands[0] = String.format("80CD%02X%02X%02X%s", P1, P2, pkglen, hexdata.substring(beginpos, beginpos += pkglen*2 ) ); 
			remaining -= pkglen;
			int ret = BleApi.samCommand(1, commands);
			if( ret != 0 )
				return null;
			int result = BleApi.judgeResp(1, commands);
			if( result != 0x9000 )
				return null;
		} while( remaining > 0);
		
		return commands[0];
		
	}
	/**
	 * DES mode sends identifier 0011 and the hash with P1 0x01, P2 0x00; SM4 mode uses P2 0x01 and
	 * inserts identifier 0012, a length byte 10 (16) and a fixed 16-byte user value before the
	 * hash.
	 */
	public static String PrikeySign(String HashData){
		
		String pubkeyId = "0012";
		String prikeyId = "0011";
		String userData = null;
		String data;
		int P1 = 0x01, P2 = 0x00;
		
		if( null == HashData )
			return null;
		if( !bUseSM4 ){
			data = prikeyId + HashData;
		}else{
			P2 = 0x01;
			userData = "31323334353637383132333435363738";
			data = prikeyId + pubkeyId + "10" + userData + HashData;
		}
		
		String resData = HashAsymc( P1, P2, data );
		if( null == resData )
			return null;
		MyUtil.writeLog("PrikeySign: resDataLen = "+resData.length()/2);
		if( !bUseSM4 ){
			// The signature is cut from the final response: 20 bytes (40 hex characters) are
			// skipped in DES mode and 32 bytes in SM4 mode, and the status word is removed.
			return resData.substring(40, resData.length()-4);
		}else{
			return resData.substring(64, resData.length()-4);
		}
	}
	/**
	 * Sends identifier 0012, the signature and the hash through HashAsymc with P1 0x02, adding the
	 * same user value as PrikeySign in SM4 mode. Returns -1 for null input, -2 when a packet
	 * fails, and 0 when all packets end with 0x9000; the response data itself is not read.
	 */
	public static int PubkeyVerify( String HashData, String signed ){
		String pubkeyId = "0012";
		int P1 = 0x02, P2 = 0x00;
		String userData = null;
		int ret = -1;
		do {
			
			if( null == HashData || null == signed )
				break;
			String data;
			if( !bUseSM4 ){
				data = pubkeyId + signed + HashData;
			}else{
				P2 = 0x01;
				userData = "31323334353637383132333435363738";
				data = pubkeyId + "10" + userData + signed + HashData;
			}	
			String resData = HashAsymc( P1, P2, data );
			if( null == resData ){
				ret = -2;
				break;
			}
			ret = 0;
		} while( false );
		
		return ret;
	}
	/**
	 * Gets a 16-byte challenge, encrypts it with SM4 ECB under TK_MF and returns it with EXTERNAL
	 * AUTHENTICATE 0082. Returns 0 or the first failing code.
	 */
	public static int Sm4ExternalAuth(){
		String TK_MF = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
		int ret = 0;
		String commands[] = new String[6];
		commands[0] = "0084000010";
		
		int st = BleApi.samCommand(1, commands);
		if (st != 0) {
			ret = st;
		} else {
			int result = BleApi.judgeResp(1, commands);
			if (result != 0x9000) {
				ret = result;
			} else {
				System.out.println("IssuedReader:外部认证");
				String sRand = commands[0].substring(0, 32);
	            String sData = DES.Sm4Ecb(TK_MF, 1, sRand);
	            commands[0] = "0082000010" + sData;
				st = BleApi.samCommand(1, commands);
				
				if (st != 0) {
					ret = st;
				} else {
					result = BleApi.judgeResp(1, commands);
					if (result != 0x9000) {
						ret = result;
					}
				}
			}
		}
		return ret;
		
	}
	/**
	 * Same exchange as Sm4ExternalAuth with an 8-byte challenge encrypted by triple DES.
	 */
	public static int DesExternalAuth(){
		String sKey = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
		int ret = 0;
		String commands[] = new String[6];
		commands[0] = "0084000008";
		
		int st = BleApi.samCommand(1, commands);
		if (st != 0) {
			ret = st;
		} else {
			int result = BleApi.judgeResp(1, commands);
			if (result != 0x9000) {
				ret = result;
			} else {
				System.out.println("IssuedReader:外部认证");
				String sRand = commands[0].substring(0, 16);
	            String sData = DES.TripleDes((byte) 0, (byte) 0, sRand, sKey);
	            commands[0] = "0082000008" + sData;
				st = BleApi.samCommand(1, commands);
				
				if (st != 0) {
					ret = st;
				} else {
					result = BleApi.judgeResp(1, commands);
					if (result != 0x9000) {
						ret = result;
					}
				}
			}
		}
		return ret;
		
	}
	/**
	 * After a challenge, encrypts fileData with padding under AMK_MF, wraps it in 04D69500 with a
	 * MAC keyed by AMK_MF and started from the challenge, then reads 0x2D (45) bytes back with P1
	 * 0x95. Returns 0 or the first failing code.
	 */
	private static int Write0015File( String fileData )
    {
		String AMK_MF = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
		int ret = 0;
		String commands[] = new String[6];
		
		//取随机数
		if( !bUseSM4 )
			commands[0] = "0084000008";
		else 
			commands[0] = "0084000010";
		int st = BleApi.samCommand(1, commands);
		if (st != 0) {
			ret = st;
		} else {
			int result = BleApi.judgeResp(1, commands);
			if (result != 0x9000) {
				ret = result;
			} else {
				String sRand = null;
		        String sData = null;
		        String szInputData = null;
		        String sMac = null;
		        if( !bUseSM4 ){
			        sRand = commands[0].substring(0, 16);
	            sData = DES.TripleDesWithPadding((byte) 0, (byte) 0, fileData, AMK_MF, true);
	            // Lc counts ciphertext plus 4 MAC bytes: 48 bytes of ciphertext give 52, written
	            // as 34.
	            szInputData = String.format("04D69500%02X%s",sData.length() / 2 + 4, sData);
	            sMac = DES.CalcSingleMac(AMK_MF, sRand, szInputData);
	            
		        }else{
		        		sRand = commands[0].substring(0, 32);
			        sData = DES.Sm4EcbWithPadding(AMK_MF, 1, fileData, true);
			        szInputData = String.format("04D69500%02X%s",sData.length() / 2 + 4, sData);
			        sMac = DES.Sm4CbcMacWithPadding(AMK_MF, sRand, szInputData);
			    }
		        // Only the first four bytes of the MAC are appended, matching the 4 counted in Lc.
		        commands[0] = szInputData + sMac.substring(0, 8);
		        
	    			st = BleApi.samCommand(1, commands);
	    			if (st != 0) {
	    				ret = st;
	    			} else {
	    				result = BleApi.judgeResp(1, commands);
	    				if (result != 0x9000) {
	    					ret = result;
	    				} else {
	                    commands[0] = "00B095002D";
	    					st = BleApi.samCommand(1, commands);
	    					if (st != 0) {
	    						ret = st;
	    					} else {
	    						result = BleApi.judgeResp(1, commands);
	    						if (result != 0x9000) {
	    							ret = result;
	    						}
	    					}
	    				}
	    			}
	    		}
		}
		
		return ret;
		
    }
	/**
	 * Builds files in order: select 3F00, authenticate, erase, create the key file and load keys
	 * with up to three tries, create 0015, create and fill DF0A, then create 0011 to 0013, 001A,
	 * 001B and send 80e0050000. Each batch is judged as one result and the first failure returns
	 * its code. SM4 mode changes some key and file bytes only.
	 */
	public static int CreateFile(){
		int ret = 0;
		String commands[] = new String[6];
		
		// 进入3f00目录
		System.out.println("CreateFile:进入3F00目录,取随机数");
		
		String sKey = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
		
		commands[0] = "00A40000023F00";
		
		int st = BleApi.samCommand(1, commands);
		if (st != 0) {
			ret = st;
		} else {
			int result = BleApi.judgeResp(1, commands);
			if (result != 0x9000) {
				ret = result;
			} else {
				if( bUseSM4 )
					ret = Sm4ExternalAuth();
				else
					ret = DesExternalAuth();
				// Authentication results 0x9403, 0x6A88 and 0x6A82 are tolerated so the erase
				// still runs.
				if( ret != 0 && ret != 0x9403 && ret != 0x6a88 && ret != 0x6a82)
					return ret;
				 
				// 擦除MF
                commands[0] = "800e000000";
    				st = BleApi.samCommand(1, commands);
    				if (st != 0) {
    					ret = st;
    					return ret;
    				} else {
    					result = BleApi.judgeResp(1, commands);
    					// The erase accepts 0x6982 as well as 0x9000.
    					if (result != 0x9000 && result != 0x6982) {
    						ret = result;
    						return ret;
    					}
    				}
			}
			System.out.println("IssuedReader:擦除MF,创建KEY文件,装载主控密钥");

			
			// 最多尝试3次
			for (int i = 0; i < 3; i++) {
				// The loop exits on the first batch judged 0x9000; after three failures ret keeps
				// the last code and is returned below.
				commands[0] = "80E03F000D38FFFFF0F0FFFFFFFFFFFFFFFF"; // 建KEY文件，成功9000
				commands[1] = "80E00000073F0080FFF000FF";
				if( !bUseSM4 ){
					commands[2] = "80D401001539F0F00A0F"+sKey;
					commands[3] = "80D401001536F0F00F0F"+sKey;
				}
				else {
					commands[2] = "80D401001539F0F00A4F"+sKey;
					commands[3] = "80D401001536F0F00F4F"+sKey;
				}
				st = BleApi.samCommand(4, commands);
				if (st != 0) {
					ret = st;
				} else {
					result = BleApi.judgeResp(4, commands);
					if (result != 0x9000) {
						ret = result;
					} else {
						ret = 0;
						break;
					}
				}
			}
			if (ret != 0) {
				return ret;
			}
			// 建EF 0015文件
			MyUtil.writeLog("CreateFile:创建0015文件");
			commands[0] = "80E000150728002DF0F0F300"; // 建0015文件
			st = BleApi.samCommand(1, commands);
			if (st != 0) {
				ret = st;
				return ret;
			} else {
				result = BleApi.judgeResp(1, commands);
				if (result != 0x9000) {
					ret = result;
					return ret;
				}
			}
			MyUtil.writeLog("CreateFile:创建DF0A,装载密钥");
			// 建DF0A EF后 加载key
			commands[0] = "80E0DF0A11383333F0F0FFFFFFA00000000386980701"; // 建DF
			// DF0A is selected right after it is created, in the same batch, so the key file and
			// key loads that follow are sent with DF0A selected.
			commands[1] = "00A4000002DF0A";
			commands[2] = "80E00000073F0200FFF000FF";
			if( !bUseSM4 ){
				commands[3] = "80D401001539F0F00A0F"+sKey;
				commands[4] = "80D401001536F0F00F0F"+sKey;
				commands[5] = "80D401000B3AF0F0000F554E49544F4C";
			}else{
				commands[3] = "80D401001539F0F00A4F"+sKey;
				commands[4] = "80D401001536F0F00F4F"+sKey;
				commands[5] = "80D401000B3AF0F0004F554E49544F4C";	
			}
			st = BleApi.samCommand(6, commands);
			if (st != 0) {
				ret = st;
				return ret;
			} else {
				result = BleApi.judgeResp(6, commands);
				if (result != 0x9000) {
					ret = result;
					return ret;
				}else{
					ret = 0;
				}
			}
			
			
			System.out.println("IssuedReader:创建文件");
			
			if( !bUseSM4 ){
				// 建EF文件0011、0012、0013
				commands[0] = "80E00011073D04000FF000FF"; // 建文件
				commands[1] = "80E00012073C0080F0F0FF00"; // 建文件
				commands[2] = "80E00013073C0080F0F0FF00"; // 建文件
			}else{
				// 建EF文件0011、0012、0013
				commands[0] = "80E00011073D02000FF000FF"; // 建文件
				commands[1] = "80E00012073C0040F0F0FF00"; // 建文件
				commands[2] = "80E00013073C0040F0F0FF00"; // 建文件
			}
			// DES and SM4 variants differ in size bytes only; both send three create commands in
			// one batch.
			int cnt = 3;
			st = BleApi.samCommand(cnt, commands);
			if (st != 0) {
				ret = st;
				return ret;
			} else {
				result = BleApi.judgeResp(cnt, commands);
				if (result != 0x9000) {
					ret = result;
					return ret;
				} else {
					ret = 0;
				}
			}
			commands[0] = "80E0001A07280800F0F0F2FF";
			commands[1] = "80E0001B07280800F0F0F0FF";
			commands[2] = "80e0050000";
			cnt = 3;
			st = BleApi.samCommand(cnt, commands);
			if (st != 0) {
				ret = st;
				return ret;
			} else {
				result = BleApi.judgeResp(cnt, commands);
				if (result != 0x9000) {
					ret = result;
					return ret;
				} else {
					ret = 0;
				}
			}
			
			// Reached only when every batch since the erase returned 0x9000, so ret is 0 here.
			MyUtil.writeLog("CreateFile:发行成功！");
		}
		return ret;
		
	}


	

}
