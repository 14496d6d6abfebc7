/*
 * Drives a card-style secure module through BleApi: each method writes hex command APDUs into a
 * String array, sends them with samCommand(count, array), then checks them with judgeResp(count,
 * array), where 36864 (0x9000) means success. After judgeResp the code reads each array slot back
 * as that command's hex response, whose last four characters are the status word, so results are
 * cut from the same array that carried the commands. Certificate storage and reads, public- and
 * private-key operations and signature checks sit on this; writing a certificate, decrypting and
 * signing each call VerifyPin first. CreateFile issues a card step by step, each step relying on
 * the directory the step before it selected.
 */
package com.lannovio.bluetooth.manage;

import com.android.recharge.DES;

public class fm15160 {

	/**
	 * Sends one fixed command and returns true only when transport succeeds and the status word is
	 * 0x9000; rsaType does not affect the command.
	 */
	public static boolean GenRSAKey(int rsaType){
		String[] asAPDU={
				"80CE121100"
		};
		
		int ret = BleApi.samCommand(asAPDU.length, asAPDU);
		if(ret==0){
			ret = BleApi.judgeResp(1, asAPDU);
			if(ret == 36864){
				return true;
			}
			else{
				return false;
			}
		}
		else
			return false;
	}
	
	/**
	 * Selects a file by ID (ISO SELECT with Lc 02, so sFid must be four hex characters) and
	 * reports true only on status 0x9000.
	 */
	public static boolean EnterDir(String sFid){
		String[] asAPDU={
				"00A4000002"+sFid,
		};
		
		int ret = BleApi.samCommand(asAPDU.length, asAPDU);
		if(ret==0){
			ret = BleApi.judgeResp(1, asAPDU);
			if(ret == 36864){
				return true;
			}
			else{
				return false;
			}
		}
		else{
			return false;
		}
			
	}
	
	/**
	 * 
	 * @param FileID 		指定存储证书的文件地址
	 * @param sCert 		证书数据
	 * @return	    		返回写入结果0=成功，其他=失败
	 */
	public static int SaveCert(int FileID,String sCert){
		int iRet,off,len;
		String[] asAPDU = new String[2];

		// 进来的二进制
		byte[] bFileId = MyUtil.bigIntToBytes(FileID); // 字节数组
		
		// The PIN is checked before any input validation, so a bad certificate still costs one PIN
		// attempt; any PIN failure becomes -1.
		iRet = VerifyPin();
		if(iRet!=0)
			return -1;
		
		MyUtil.writeLog("readCer fileid = " + FileID);
		
		if (sCert == null || sCert.length() == 0){
			return -1;
		}
		
		// sCert is hex, so 4096 characters would be 2048 bytes; the limit lets at most 2047 bytes
		// through.
		if(sCert.length()>=4096){		//证书长度不能超过2K
			return -1;
		}

		// 进入证书file
		asAPDU[0] = "00A4000002" + MyUtil.binToHex(bFileId, 2, 2);

		iRet = BleApi.samCommand(1, asAPDU);

		if (iRet != 0)
			return iRet;

		iRet = BleApi.judgeResp(1, asAPDU);
		if (iRet != 36864)
			return iRet;
		
		byte[] bLen=MyUtil.bigIntToBytes(sCert.length()/2);
		
		// The file content is a two-byte byte-count prefix followed by the certificate, which is
		// the layout GetDevCertID reads back.
		String sCertData=MyUtil.binToHex(bLen, 2, 2) + sCert;
		
		off=0;
		int remaining = sCertData.length();
		// Writes in chunks of 494 hex characters (247 bytes). For a 300-byte certificate sCertData
		// is 604 characters: the first write is offset 0 with Lc 0xF7, the second is offset 247
		// (0x00F7) with Lc 55 (0x37).
		while (remaining > 0) {
			byte[] bOff;
			if (remaining < 494)
				len = remaining;
			else
				len = 494;
			System.out.println("len = "+len);
			System.out.println("index = "+off);
			System.out.println("temp = "+remaining);
			// off counts hex characters, so shifting right by one gives the byte offset for the
			// UPDATE BINARY P1P2.
			bOff = MyUtil.bigIntToBytes(off>>1);
			
			byte[] bLc=MyUtil.intToBytes(len>>1);
			
			asAPDU[0] = "00D6" + MyUtil.binToHex(bOff, 2, 2) + MyUtil.binToHex(bLc,0,1) + sCertData.substring(off, off+len);

			iRet = BleApi.samCommand(1, asAPDU);// 写证书
			if (iRet != 0)
				return iRet;

			iRet = BleApi.judgeResp(1, asAPDU);
			if (iRet != 36864){
				return iRet;
			}
			off +=len;
			remaining-=len;
		}

				
		return 0;
	}
	
	/**
	 * 
	 * @param FileID 指定存储设备证书的文件地址
	 * @return null表示获取失败；否则表示ASN1格式的证书数据内容。例如：0x30820275...
	 */
	public static String GetDevCertID(int FileID){
		int iRet,off,len;
	    String[] asAPDU=new String[2];
	    String sCert = null;
	    boolean bBegin;
	    
	    // 进来的二进制
		byte [] bFileId=MyUtil.bigIntToBytes(FileID);			//字节数组
		
		MyUtil.writeLog("readCer fileid = " + FileID);
		
	    //进入证书file
	    asAPDU[0] = "00A4000002"+MyUtil.binToHex(bFileId, 2, 2);
	    // Both commands go in one batch: select the file, then read its first two bytes, which
	    // hold the certificate length.
	    asAPDU[1] = "00B0000002";			
		
		iRet=BleApi.samCommand(2, asAPDU);

		if(iRet!=0){
			return null;
		}
		iRet = BleApi.judgeResp(2,asAPDU);
		if(iRet!=0x9000){
			return null;
		}			
		
		bFileId=MyUtil.hexToBin(asAPDU[1]);

		// The response slot is decoded from hex and its first two bytes form a big-endian length;
		// the bFileId array is reused for this.
		int total = (((bFileId[0]<<8)&0xff00)|(bFileId[1]&0xff));
		
	    // An empty file or a length of 0x800 (2048) or more is rejected with null.
	    if(total==0 || total>=0x800){
	    	return null;
	    	
	    }
	    
	    // Reading starts at byte 2 to skip the length prefix, in chunks of at most 120 bytes; a
	    // length of 300 reads 120 at offset 2, 120 at offset 122 and 60 at offset 242.
	    off = 2;
		bBegin = true;
		MyUtil.writeLog("cer total = " + total);
		
		while (total > 0) {
			byte[] bOff;
			if (total > 120)
				len = 120;
			else
				len = total;

			bOff = MyUtil.bigIntToBytes(off);
			
			byte[] bLe=MyUtil.intToBytes(len);
			
			asAPDU[0] = "00B0" + MyUtil.binToHex(bOff, 2, 2) + MyUtil.binToHex(bLe,0,1);

			iRet = BleApi.samCommand(1, asAPDU);// 读证书
			if (iRet != 0)
				return null;

			iRet = BleApi.judgeResp(1, asAPDU);
			if (iRet != 36864){
				return null;
			}
				
			// Each response loses its last four characters (the status word) before being
			// appended, so sCert is pure certificate hex.
			if (bBegin) {
				bBegin = false;
				sCert = asAPDU[0].substring(0, asAPDU[0].length() - 4);
			} else{
				sCert += asAPDU[0].substring(0, asAPDU[0].length() - 4);
			}
			
			off += len;
			total -= len;
		}
					
		if(sCert!=null)
			MyUtil.writeLog("get cer len = "+ sCert.length());
		
		return sCert;			
	}
	
	/**
	 * @param FileID 指定存储设备证书的文件地址
     *
     * @return null表示获取失败；否则表示证书公钥内容。例如：0x9f7A...
	 */
	public static String GetDevPubkey(int FileID){
		int iRet;

		String[] asAPDU=new String[1];
		
		// Builds ISO READ RECORD P2 as (FileID << 3) | 4, i.e. short file ID in the top five bits
		// and record number taken from P1 (01); Le 0x80 asks for 128 bytes. FileID 1 gives P2
		// 0x0C; bits above the fifth are lost in the byte cast.
		byte[] bP2Le={(byte) ((FileID<<3)|0x4), (byte) 0x80}; 

		asAPDU[0] = "00B201"+MyUtil.binToHex(bP2Le, 0, 2);

		iRet=BleApi.samCommand(1, asAPDU);

		if(iRet==0)
			iRet = BleApi.judgeResp(1, asAPDU);
		else 
			iRet = -1;

		if(iRet!=36864)
			return null;

		return asAPDU[0].substring(0, asAPDU[0].length() - 4);				//去掉返回的四个字符
	}
	
	/**
	 * @param sData 		待加密数据 
	 * @return  			获取的加密数据
	 */
	public static String PubkeyEncypt(String sData){
		int iRet;
		
		String sResp = null;
		String[] asAPDU= new String[1];
		
		if(sData==null||sData.length()==0){
			return sResp;
		}
		
		if((sData.length()>>1)>117)				//数据长度不能超过117字节
			return sResp;
			
		// Lc is the byte count as two hex digits; 16 bytes of data (32 hex characters) gives
		// "80C6001210" followed by the data.
		asAPDU[0] = String.format("80C60012%02X%s",sData.length()>>1,sData);					//注意这里格式化输入

		iRet=BleApi.samCommand(1, asAPDU);

		if(iRet==0)
			iRet = BleApi.judgeResp(1, asAPDU);			
		else 
			iRet = -1;

		if(iRet!=36864)
			return sResp;

		sResp = asAPDU[0].substring(0, asAPDU[0].length() - 4); 								//去掉返回的四个字符
        
        return sResp;
	}
	
	
	/**
	 * @param sData 				待解密数据
	 * @return    			解密结果
	 */
	public static String PrikeyDecypt(String sData){
		int iRet;
		String sResp = null;
		String[] asAPDU= new String[1];
		
		if(sData==null||sData.length()!=256)		//密文字符串只能是128字节
			return sResp;
		
		iRet = VerifyPin();						//解密时需验证PIN码
		if(iRet!=0)
			return sResp;
		
		// Lc is fixed at 0x80 because the length check above allows only 128-byte (256 hex
		// character) input.
		asAPDU[0] = "80C8001180"+sData;

		iRet=BleApi.samCommand(1, asAPDU);

		if(iRet==0)
			iRet = BleApi.judgeResp(1, asAPDU);		
		else
			iRet = -1;

		if(iRet!=36864)
			return sResp;

		sResp = asAPDU[0].substring(0, asAPDU[0].length() - 4); 	//去掉返回的四个字符
        
        return sResp;
	}
	
	
	/**
	 * Sends ISO VERIFY with a fixed six-byte PIN and returns 0 on 0x9000, otherwise the transport
	 * error or the status word.
	 */
	public static int VerifyPin(){
		int iRet;
		String[] asAPDU={
			"0020000006080906050303",
		};
		iRet=BleApi.samCommand(1, asAPDU);
		if(iRet!=0)return iRet;

		iRet=BleApi.judgeResp(1, asAPDU);
		if(iRet!=36864)return iRet;
		return 0;
	}
	
	/**
	 * 
	 * @param sData   		被签名的字符串
	 * @return    			签名结果
	 */
	public static String PrikeySign(String sData){
		int iRet;
		
		String sResp = null;
		String[] asAPDU=new String[4];
		int apduNum;
		
		if(sData==null||sData.length()==0)
			return sResp;
		
		// 765 bytes is three blocks of 255, the most the branches below can split the data into.
		if((sData.length()/2)>765)
			return sResp;
		
		iRet = VerifyPin();
		if(iRet!=0)return sResp;
		
		// Up to 255 bytes fit one command. Longer data is sent as 255-byte blocks (0x1FE hex
		// characters) with P2 00, then 01, and a final block with P2 FF, its own Lc and a trailing
		// Le of 0x14, followed by a separate 80C2 command with no data that returns the signature.
		if((sData.length()/2)<=0xFF){
			
			asAPDU[0] = String.format("80C20011%02X%s",sData.length()/2,sData);	//注意这里格式化输入
			apduNum=1;

		}else if((sData.length()/2)<=0x1FE){
									
			// Example for 300 bytes: this block carries the first 255 bytes, and the next one gets
			// Lc 0x2D (300 − 255 = 45) and the last 45 bytes.
			asAPDU[0]=String.format("80CC0100FF%s", sData.substring(0,0x1FE));
			asAPDU[1]=String.format("80CC01FF%02X%s14", 
					sData.length()/2-0xFF, sData.substring(0x1FE));
			asAPDU[2]="80C200110000";
			apduNum=3;
						
		}else{
			
			asAPDU[0]=String.format("80CC0100FF%s", sData.substring(0,0x1FE));
			asAPDU[1]=String.format("80CC0101FF%s", sData.substring(0x1FE,0x3FC));			
			asAPDU[2]=String.format("80CC01FF%02X%s14", 
					sData.length()/2-0x1FE, sData.substring(0x3FC));
			asAPDU[3]="80C200110000";
			apduNum=4;
		}
			
		
		iRet=BleApi.samCommand(apduNum, asAPDU);

		if(iRet==0)
			iRet = BleApi.judgeResp(apduNum, asAPDU);		
		else 
			iRet = -1;

		if(iRet!=36864)
			return sResp;

		// The signature is the response of the last command in the batch, so apduNum − 1 picks the
		// right slot for both the single and the split paths.
		sResp = asAPDU[apduNum-1].substring(0, asAPDU[apduNum-1].length() - 4); 		//去掉返回的四个字符
         
        return sResp;
	}
	
	//返回0为验证成功；-1为数据不合法；-2为验签失败；其他为指令返回的错误码
	public static int PubkeyVerify(String srcdata,String signdata){
		// Starting at -1 makes every input-validation exit report -1, as the comment above the
		// method promises.
		int iRet = -1;
		String sSrcHash = null;
		String[] asAPDU= new String[4];
		int apduNum;
		
		if(srcdata==null||srcdata.length()==0||
				signdata==null||signdata.length()!=256){
			return iRet;
		}
		
		if((srcdata.length()/2)>765)
			return iRet;
		
		//生成SHA1
		
		if((srcdata.length()/2)<=0xFF){
			
			// Uses the same 255-byte block split as PrikeySign, but the single-block case also
			// goes through 80CC with P2 00 and Le 0x14; the last response then holds the hash of
			// srcdata.
			asAPDU[0] = String.format("80CC0000%02X%s14",srcdata.length()/2,srcdata);
			apduNum=1;
			
		}else if((srcdata.length()/2)<=0x1FE){
									
			asAPDU[0]=String.format("80CC0100FF%s", srcdata.substring(0,0x1FE));
			
			asAPDU[1]=String.format("80CC01FF%02X%s14", 
					srcdata.length()/2-0xFF, srcdata.substring(0x1FE));
			apduNum=2;
						
		}else{
			
			asAPDU[0]=String.format("80CC0100FF%s", srcdata.substring(0,0x1FE));
			asAPDU[1]=String.format("80CC0101FF%s", srcdata.substring(0x1FE,0x3FC));	
			
			asAPDU[2]=String.format("80CC01FF%02X%s14", 
					srcdata.length()/2-0x1FE, srcdata.substring(0x3FC));
			apduNum=3;
		}
			
		
		iRet=BleApi.samCommand(apduNum, asAPDU);

		if(iRet==0)
			iRet = BleApi.judgeResp(apduNum, asAPDU);		
		else 
			return iRet;

		if(iRet!=36864)
			return iRet;
		
		//验证签名
		sSrcHash=asAPDU[apduNum-1].substring(0, asAPDU[apduNum-1].length() - 4); 		//去掉返回的四个字符
        
        // The 128-byte signature is sent with fixed Lc 0x80, matching the 256-character length
        // check at the start.
        asAPDU[0] = "80C4001280"+signdata;
        
        iRet=BleApi.samCommand(1, asAPDU);
        if(iRet==0)
        	iRet = BleApi.judgeResp(1, asAPDU);		
		else 
			return iRet;
        
        if(iRet!=36864)
			return iRet;

        //取返回数据中去掉四个状态字符前的20字节hash
		int len=asAPDU[0].length();
        // The 20-byte value is the 40 hex characters just before the four status characters,
        // whatever the response's total length.
        String sHash=asAPDU[0].substring(len-44, len-4);
        // The comparison is exact string equality, so both hashes must come back in the same
        // letter case; a mismatch gives -2, distinct from card errors.
        if(!sSrcHash.equals(sHash))					//比较hash
        	return -2;
        
        return 0;
	}

	/**
	 * 发卡流程：外部认证后擦除MF并装载主控密钥，写0015文件，创建DF0A并装载密钥，再创建其下的文件
	 * @return 0为成功，其他为指令返回的错误码
	 */ 
	public static int CreateFile() {
		int iRet = 0, iFailed;
		String[] asAPDU=new String[6];
		String sRandom,sMKF,sData_0015;
		
		System.out.println("CreateFile:进入3F00目录,取随机数");
		
		sMKF="FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
		
	    // Selects the master file 3F00 and asks for an 8-byte challenge in one batch, so the
	    // challenge comes from that file.
	    asAPDU[0] = "00A40000023F00";
	    asAPDU[1] = "0084000008";	    

		iRet = BleApi.samCommand(2, asAPDU); 			
		if (iRet != 0)
			return iRet;

		iRet = BleApi.judgeResp(2, asAPDU);
		if (iRet != 36864)
			return iRet;
		
		System.out.println("CreateFile:外部认证");
		
		// The first 16 hex characters of the challenge response are the 8 random bytes; they are
		// 3DES-encrypted with sMKF and returned through EXTERNAL AUTHENTICATE, which must succeed
		// before the later commands.
		sRandom = asAPDU[1].substring(0,16);
		sRandom = DES.TripleDes((byte) 0x00, (byte) 0x00, sRandom, sMKF);

		asAPDU[0] = "0082000008"+sRandom; // 外部认证
		iRet = BleApi.samCommand(1, asAPDU);
		if (iRet != 0)
			return iRet;
		iRet = BleApi.judgeResp(1, asAPDU);
		if (iRet != 36864)
			return iRet;

		{
			System.out.println("IssuedReader:擦除MF,创建KEY文件,装载主控密钥");
			// iFailed stays 1 unless one of the three attempts has all four commands return
			// 0x9000; after three failures the last transport error or status word is returned.
			iFailed = 1;

			// 最多尝试3次
			for (int i = 0; i < 3; ++i) {
				asAPDU[0] = "800E000000";
				asAPDU[1] = "80E00000073F007001FAFFFF";
				asAPDU[2] = "80D4010015F9F0FAAA88"+sMKF;
				asAPDU[3] = "80D4010015F6F0FAAA88"+sMKF;

				iRet = BleApi.samCommand(4, asAPDU);
				if (iRet != 0)
					continue;

				iRet = BleApi.judgeResp(4, asAPDU);
				if (iRet != 36864) {
					continue;
				}

				iFailed = 0;
				break;
			}
			if (iFailed != 0)
				return iRet;

			MyUtil.writeLog("CreateFile:创建0015文件");

			sData_0015="C9BDB6AB440100011A014401000000000000006620160614FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";

			// Runs with the master file still current, so file 0015 is created there before DF0A
			// exists.
			iRet=Create0015File(sData_0015);
			if(iRet!=0)
				return iRet;
			
			{
				//====装载更新密钥========开始=====================================

				MyUtil.writeLog("CreateFile:创建DF0A,装载密钥");
				

				// 更新密钥
				asAPDU[0]="80E0DF0A16382000FAFA95FFFF314554432E5359532E4444463041";		//装载密钥前先创建df0a文件(密钥文件)
				
				// DF0A must be created by the previous command before it can be selected;
				// selecting it makes the key file, the two keys and the PIN that follow belong to
				// DF0A.
				asAPDU[1]="00A4000002DF0A";
				
				asAPDU[2] = "80E00000073F007001FAFFFF";
				asAPDU[3] = "80D4010015F9F0FAAA88"+sMKF;
				asAPDU[4] = "80D4010015F6F0FAAA88"+sMKF;

				asAPDU[5] = "80D401000BFAF0EFAA88080906050303";								//装载PIN码
				
				iRet = BleApi.samCommand(6, asAPDU);

				if (iRet != 0)
					return iRet;

				iRet = BleApi.judgeResp(6, asAPDU);
				if (iRet != 36864) {
					return iRet;
				}

				//====装载更新密钥========结束=====================================

				System.out.println("IssuedReader:创建文件");

				// These files are created inside DF0A because it is still the selected directory;
				// they differ only in the P1P2 IDs (0011, 0012, 0013, then 001A and 001B in the
				// next batch).
				asAPDU[0] = "80E0001107290540F0FA7FFF";
				asAPDU[1] = "80E0001207290280F0FAFFFF";
				asAPDU[2] = "80E0001307290280F0FAFFFF";
				iRet = BleApi.samCommand(3, asAPDU);
				if (iRet != 0)
					return iRet;

				iRet = BleApi.judgeResp(3, asAPDU);
				if (iRet != 36864)
					return iRet;

				asAPDU[0] = "80E0001A07280800F0FAFFFF";
				asAPDU[1] = "80E0001B07280800F0FAFFFF";
				iRet = BleApi.samCommand(2,asAPDU);
				if (iRet != 0)
					return iRet;

				iRet = BleApi.judgeResp(2, asAPDU);
				if (iRet != 36864)
					return iRet;
			}
		}

		return 0;
	}
	
	/**
	 * Creates file 0015, then writes sCardInit into it encrypted and MACed, with a fresh challenge
	 * from the same batch feeding the MAC.
	 */
	private static int Create0015File(String sCardInit){
		int iRet=0;
		String[] asAPDU=new String[6];
		String sRandom,sMKF,sData_0015,sMAC;
		
		asAPDU[0] = "80E0001507E8002DF0F0FFFF";							//创建0015文件
	    asAPDU[1] = "0084000008";	    

		iRet = BleApi.samCommand(2, asAPDU); 			
		if (iRet != 0)
			return iRet;

		iRet = BleApi.judgeResp(2, asAPDU);
		if (iRet != 36864)
			return iRet;
		
		sMKF = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";			//MK+AC，此处是所有keyid都用默认全F的情况
		sRandom = asAPDU[1].substring(0,16);
		sData_0015 = DES.TripleDesWithPadding((byte) 0, (byte) 0, sCardInit, sMKF, true);
		
		// P1 0x95 addresses the file by short ID 0x15 under ISO rules, so no SELECT is needed. Lc
		// adds 4 for the MAC appended later; 48 encrypted bytes would give Lc 0x34.
		asAPDU[0] = String.format("04D69500%02X%s",sData_0015.length()/2+4,sData_0015);
		// The MAC covers the whole command string, header and Lc included, with the challenge as
		// its start value; only its first 8 hex characters (4 bytes) are appended.
		sMAC = DES.CalcSingleMac(sMKF, sRandom, asAPDU[0]);
		
		asAPDU[0] += sMAC.substring(0, 8);
		
		iRet = BleApi.samCommand(1, asAPDU); 
		if(iRet != 0)
			return iRet;
		
		iRet = BleApi.judgeResp(1, asAPDU);
		if(iRet != 0x9000)
			return iRet;					
		
		// Reads 0x2D (45) bytes back by short file ID; only the status word is checked, not the
		// content.
		asAPDU[0] = "00B095002D";					//读0015文件
		iRet = BleApi.samCommand(1, asAPDU); 
		if(iRet!=0)return iRet;

		iRet = BleApi.judgeResp(1, asAPDU);
		if (iRet != 36864)
			return iRet;
		
		return 0;
	}

	// 参数：要更新到的文件号，要更新的数据，是否需要MAC
	public static int UpdateFile(String szFileId, String sFileData,
			boolean bNeedMac) {
		int iRet;
		String[] asAPDU=new String[6];
		
		String sRandom,sMKF,sEncData;

		if (!bNeedMac) {
			asAPDU[0] = "00A4000002" + szFileId;
			// Lc is printed with %02x, so sFileData must be at most 255 bytes to keep the header
			// well-formed; the write always starts at offset 0.
			asAPDU[1] = String.format("00d60000%02x%s",sFileData.length()/2, sFileData);
			
			iRet = BleApi.samCommand(2, asAPDU);
			if (iRet != 0)
				return iRet;

			iRet = BleApi.judgeResp(2, asAPDU);
			if (iRet != 36864)
				return iRet;
		} else {
			asAPDU[0] = "00A4000002" + szFileId;
			asAPDU[1] = "0084000008";

			iRet = BleApi.samCommand(2, asAPDU);
			if (iRet != 0)
				return iRet;

			iRet = BleApi.judgeResp(2, asAPDU);
			if (iRet != 36864) {
				return iRet;
			}
			
			sMKF = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";			//MK+AC，此处是所有keyid都用默认全F的情况
			sRandom = asAPDU[1].substring(0,16);
			sEncData = DES.TripleDesWithPadding((byte) 0, (byte) 0, sFileData, sMKF, true);
			
			// Same secure-write scheme as Create0015File: Lc counts the encrypted data plus the
			// 4-byte MAC, and the MAC uses the challenge fetched just after selecting szFileId.
			asAPDU[0] = String.format("04D60000%02X%s",sEncData.length()/2+4,sEncData);
			String sMAC = DES.CalcSingleMac(sMKF, sRandom, asAPDU[0]);
			
			asAPDU[0] += sMAC.substring(0, 8);
			
			iRet = BleApi.samCommand(1, asAPDU); 
			if(iRet != 0)
				return iRet;
			
			iRet = BleApi.judgeResp(1, asAPDU);
			if(iRet != 0x9000)
				return iRet;					
		}
		
		return 0;
	}
}
