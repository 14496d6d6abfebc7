/*
 * Runs a framed request and reply exchange over a shared receive ring buffer. The command wrappers
 * build a request payload, doCommand lets one exchange run at a time through an atomic busy flag,
 * and buildBleFrame splits the payload into checksummed frames of at most 95 data bytes, each
 * passed to ProtoBufProtocol.buildDataFrame. recvFrame and recvBleFrame then poll the ring, which
 * ringWrite fills, and rebuild the reply from its frames. A frame is 0x33, a 4-bit package serial,
 * an index byte whose top bit marks the first frame and whose low 7 bits count the frames still to
 * come, a length byte, the data and an XOR check byte. A reply echoes the request code plus 0x10
 * in byte 0 and carries a status in byte 1; the ring, serial, timeout and mAckStatus are static
 * and shared by all calls.
 */
package com.lannovio.bluetooth.manage;

import etc.obu.data.ReturnStatus;

import java.util.concurrent.atomic.AtomicBoolean;

public class GdProtocol {
	/**
	 * Upper bound on one request payload or one rebuilt reply; also the size of every request and
	 * reply buffer below.
	 */
	static private int maxDataLen = 1200;// 最大数据区长度
	/**
	 * Total size of one frame, used for the receive frame buffer and as the length limit on a raw
	 * test frame.
	 */
	static private int maxFrameLen = 100; // 最大分帧长度
	/**
	 * Data bytes per frame: 100 minus the 5 bytes of header, serial, index, length and check byte.
	 */
	static private int maxFrameDataLen = 95;
	/**
	 * Overall wait in ms for the first reply frame; setParameter replaces it.
	 */
	static private int mBleRecvTimeout = 5000;
	static private RingBuf ring = new RingBuf();
	/**
	 * Serial written into byte 1 of each outgoing frame; buildBleFrame advances it through 1..15
	 * and then 0, and recvFrame captures it to match the reply.
	 */
	static private int g_PackageSn = 0;
	/**
	 * Status byte of the last rebuilt reply (its byte 1); reset to -1 whenever a receive starts.
	 */
	public static byte mAckStatus = 0;
	/**
	 * Held by doCommand for the length of one exchange, so concurrent callers cannot interleave
	 * frames or race on the shared ring and serial.
	 */
	static private final AtomicBoolean bDoCommand = new AtomicBoolean(false);
	
	/** @brief 清除命令忙的标志。注在出现异常的情况下清除标志，正常情况下禁止调用此函数。
	 */
	public static void clearBusyFlag() {
		// Releasing the flag while an exchange is running lets a second doCommand start and clear
		// the ring (buildBleFrame calls initRing) underneath the first.
		bDoCommand.set(false);
	}
	public static void setParameter(int [] params) {
		// Accepts 1000 to 10000 ms. Anything else, such as 500, falls back to 2000 rather than to
		// the initial 5000. params must have at least one element.
		if(params[0] >= 1000 && params[0] <= 10000)
		  mBleRecvTimeout = params[0];
		else
		  mBleRecvTimeout = 2000;
	}
	/** 
	* @brief 初始化环形buf
	*/
	public static void initRing() {
		ring.initRing();
	}
	/** 
	* @brief 向ring buf写入数据
	* @param data 数据
	*  @param start 数据起始地址
	*  @param len 数据长度
	* @return 0
	*/
	public static int ringWrite(byte[] data,int start,int len) {
		// Entry through which bytes reach the ring that recvBleFrame reads; the return value is
		// always 0.
		ring.ringWrite(data, start, len);
		return 0;
	}
	/** @brief 读取环形buf的长度
	*  @return ，环形buf有效数据长度。
	*/
	static private int ringSize() {
		return ring.ringSize();
	}
	/** 
	* @brief 向ring buf读取数据
	* @param data 存放读取到的buf
	* @param start 数据起始地址
	*  @param len 读取的数据长度
	* @return 读取到的实际数据长度
	*/
	static private int ringRead(byte[] data,int start, int len) {
		return ring.ringRead(data, start, len);
	}
	/** 
	* @brief 计算异或效验
	* @param data 数据
	*  @param  len 数据长度
	* @return 异或校验码
	*/
	static private byte GetBcc(byte[] data,int len) {
		int i;
		byte bcc=0;
		// Starts at index 1, so the 0x33 header is left out and serial, index, length and data are
		// covered. Example: 33 01 80 02 aa bb gives 01^80^02^aa^bb = 0x92.
		for(i=1;i<len;i++)
			bcc ^= data[i];  
		return bcc;
	}
	/** 
	* @brief 向接收帧数据缓冲区读取命令
	* @param data[] 接收帧缓冲区
	* @return >0:收到的数据长度 -2:接收超时
	*/
	static public int recvFrame(byte data[]) {
		int timeout = mBleRecvTimeout;
		// Captures the serial of the last sent request so that the reply's serial can be checked
		// against it.
		byte pgkSN = (byte)g_PackageSn;
		int ret;
		long time1= System.currentTimeMillis();
		long time2;
		do {
			ret = recvBleFrame(pgkSN,data);
			// Only a rebuilt reply or a timeout ends the loop. A format or checksum error (-3) is
			// retried on the bytes still in the ring until the overall timeout, counted from
			// time1, runs out.
			if (ret>0 || ret==-2 )
				break;
			else {
				time2 = System.currentTimeMillis();
                if(time2 - time1 > timeout)
                {
                	BleApi.gRetStatus.setStatus(ReturnStatus.RECV_TIMEOUT,0);
                    ret = -2; //接收超时
                    break;
                }
               }
		}while(true);

		return ret;
	}
	/** @brief 从接收缓存中分析接收帧数据。
	*  @return >0:收到的串口数据长度，等于0:收到的数据长度为0，-2:接收超时，-3:格式错误
	*/
	public static int recvBleFrame(byte pgkSN,byte data[]) {  
		 // Filled as header at 0, serial at 1, index at 2, length at 3, data from 4 and check byte
		 // at length+4.
		 byte[] frameBuf= new byte[maxFrameLen];
		 int pgklen,timeout;
		 byte checkSum;
		 int pgkindex,oldpgkindex=0;
		 int pgkIndexFlag=0;// 0:next packet 1:repeated packet 2:sequence error
	     int dataPointer=0;

		 boolean bExistFristFrame=false;
		 long time1,time2;
		 
		 timeout = mBleRecvTimeout;
		 time1= System.currentTimeMillis();
		 // -1 means no reply status yet; only a complete reply overwrites it with data[1].
		 mAckStatus= -1;
		 recvLoop:
		 do {
			// Bytes before a 0x33 header are dropped one at a time, which resynchronises after
			// noise or a partial frame.
			if(ringRead(frameBuf, 0, 1) > 0) {
				if(frameBuf[0] ==0x33) {// 0x33:帧头
					do {
						if(ringSize() >= 4) { //有包体长度上传
							// Reads serial, index, length and the byte after the length (the first
							// data byte, or the check byte for an empty frame), so exactly pgklen
							// bytes of the frame remain.
							if(ringRead(frameBuf, 1, 4) != 4) {
								BleApi.gRetStatus.setStatus(ReturnStatus.RECV_LENERR,0);
								return -3; // 格式错误
							}
							pgklen = frameBuf[3]&0xff;//以后可以在这里增加检查包序号是否等于0
							// A length above 95 would overrun the 100-byte frame buffer, so it is
							// rejected.
							if(pgklen + 5 > frameBuf.length) {
								BleApi.gRetStatus.setStatus(ReturnStatus.RECV_LENERR,0);
								return -3; // 格式错误
							}
							do {
								if(ringSize() >= pgklen) {
									if(ringRead(frameBuf, 5, pgklen) != pgklen) {
										BleApi.gRetStatus.setStatus(ReturnStatus.RECV_LENERR,0);
										return -3;	// 格式错误
									}
									MyUtil.writeLog("recv frame:"+MyUtil.binToHex(frameBuf, 0, pgklen + 4));
									checkSum =GetBcc(frameBuf,(pgklen+4));
									if(frameBuf[pgklen+4] != checkSum) {
										BleApi.gRetStatus.setStatus(ReturnStatus.CRC_ERR,0);
										MyUtil.writeLog("receive checksum err:("+checkSum+","+frameBuf[pgklen+4]+")");
										return -3; // 校验错误
									}
								
									pgkindex = frameBuf[2]&0x7f;// 包序号范围为0-127
								
								    // A frame with the top bit set starts a new message. Data
								    // gathered so far is discarded, and its remaining count
								    // becomes the reference for the next frame.
								    if((frameBuf[2]&0x80)== 0x80) {
								    	pgkIndexFlag=0;
								    	oldpgkindex = frameBuf[2]&0x7f;
								    	bExistFristFrame = true;
								    	dataPointer = 0;// 如果发现首帧，则以前分包接收的数据缓冲区不再有效
								    }
								    else {
								        // Later frames must count down by one, e.g. 0x82, then 1,
								        // then 0 for three frames. The same index again is taken
								        // as a resend and its data is ignored, and any other jump
								        // fails. When oldpgkindex is 0 the frame is accepted
								        // without a check.
								        if(oldpgkindex == 0)
									        pgkIndexFlag=0;
								        else if(oldpgkindex == pgkindex)
									        pgkIndexFlag=1;
								        else if(oldpgkindex == (pgkindex + 1))
									        pgkIndexFlag=0;
								        else
									        pgkIndexFlag=2;

							            oldpgkindex = pgkindex;
								    }
								
									if(pgkIndexFlag == 0)	{
										// Keeps the rebuilt size within maxDataLen, so the
										// caller's data array must be at least that long.
										if(dataPointer + pgklen > maxDataLen) {
											BleApi.gRetStatus.setStatus(ReturnStatus.RECV_LENERR,0);
											return -3;// 数据超出缓冲区长度
										}
						            	System.arraycopy(frameBuf,4, data, dataPointer, pgklen);
									    dataPointer += pgklen;//set data pointer  
									}
								    else if(pgkIndexFlag == 2) {// the frame package sequence error
									    BleApi.gRetStatus.setStatus(ReturnStatus.RECV_LENERR,0);
										return -3;
									}
									MyUtil.delayms(30);
									// After the first good frame, each later frame gets 1500 ms
									// counted from the last accepted frame, instead of the whole
									// configured timeout.
									timeout = 1500;
									time1 = System.currentTimeMillis();
									// Index 0 marks the last frame. The reply counts as complete
									// only if its first frame also arrived during this call.
									if(pgkindex == 0) {
										if(!bExistFristFrame) {
											BleApi.gRetStatus.setStatus(ReturnStatus.RECV_LENERR,0);
											return -3;
										}								
										// When bit 0x10 of the serial byte is clear, the serial
										// must equal the one sent; when it is set, the serial is
										// not compared.
										if((frameBuf[1]&0x10)!=0x10 && pgkSN != frameBuf[1]) {
											BleApi.gRetStatus.setStatus(ReturnStatus.RECV_LENERR,0);
											return -3;
										}
										// Byte 1 of the rebuilt payload is the reply status byte.
										mAckStatus = data[1];
										MyUtil.writeLog("recv data:"+MyUtil.binToHex(data, 0, dataPointer));
										return dataPointer;
									}
									// Goes back to scanning for the next header and keeps
									// dataPointer and oldpgkindex for the following frame.
									continue recvLoop; // 继续接收下一帧
								}
								else {
									MyUtil.delayms(30);
									time2 = System.currentTimeMillis();
					                if(time2 - time1 > timeout)
					                {
					                	BleApi.gRetStatus.setStatus(ReturnStatus.RECV_TIMEOUT,0);
					                    return -2; //接收超时
					                }
								}
							}while(true);
						}
						else {                       
							// Polls every 30 ms until the four bytes after the header are
							// buffered.
							MyUtil.delayms(30);
							time2 = System.currentTimeMillis();
			                if(time2 - time1 > timeout)
			                {
			                	BleApi.gRetStatus.setStatus(ReturnStatus.RECV_TIMEOUT,0);
			                    return -2; //接收超时
			                }
						}

					}while(true);
				}
			}
			else
				MyUtil.delayms(100);
			
			// Also reached after a byte that is not a header, so a stream of noise cannot stretch
			// the wait past the timeout.
			time2 = System.currentTimeMillis();
	        if(time2 - time1 > timeout)
	        {
	        	BleApi.gRetStatus.setStatus(ReturnStatus.RECV_TIMEOUT,0);
	            return -2; //接收超时
	        }
		 }while(true);		
	}
	/** @brief 将数据分帧并发送。
	*  @return true:成功
	*          false:参数错误
	*/
	static private boolean buildBleFrame(byte[] data,int len) {
		int pgknum,pgkindex,sendLen,pgklen,dataPointer;
		boolean ret = true;
		pgkindex = 1;
		dataPointer = 0;
		// Clears the receive ring before sending, so leftover bytes from an earlier exchange are
		// not taken as this reply.
		initRing();
		if((len == 0) || (len > maxDataLen)) {
			BleApi.gRetStatus.setStatus(ReturnStatus.PARA_INVALID,0);
			return false;
		}
		// Frame count rounds up: 200 bytes give 200/95 = 2 with remainder 10, so 3 frames of 95,
		// 95 and 10 bytes.
		pgknum = len/maxFrameDataLen;
		if((len%maxFrameDataLen) != 0)
			pgknum++;
	
		sendLen = len;
		// The serial advances once per request, not once per frame; after 15 it wraps to 0.
		g_PackageSn++;
		if(g_PackageSn > 0x0f)
			g_PackageSn=0;
		do {
			byte[] frameBuf;
			if(sendLen > maxFrameDataLen)
				pgklen = maxFrameDataLen;
			else
				pgklen = sendLen;
			
			frameBuf = new byte[pgklen+5];
	        // 帧头
			frameBuf[0] = 0x33;
			frameBuf[1] = (byte)g_PackageSn;
			
			// The index byte is the number of frames after this one, with 0x80 added on the first.
			// For 3 frames it is 0x82, 0x01, 0x00, the countdown recvBleFrame checks; a
			// single-frame request gets 0x80.
			if(pgkindex == 1)
				frameBuf[2] = (byte)(0x80 | ((pgknum-pgkindex)&0x7f));
			else
				frameBuf[2] = (byte)((pgknum - pgkindex)&0x7f);//第一包最大

			frameBuf[3] = (byte)(pgklen & 0xff);
			System.arraycopy(data,dataPointer,frameBuf,4,pgklen);
			dataPointer += pgklen;//set data pointer
			sendLen -= pgklen;
			frameBuf[pgklen+4] = GetBcc(frameBuf,(pgklen+4));
			MyUtil.writeLog("send frame:"+MyUtil.binToHex(frameBuf, 0, frameBuf.length));
			// setRecvDataReqFlag runs before every frame, but hasRecvDataReq is only consulted
			// while data remains, so the last frame is always passed to buildDataFrame without
			// that check.
			ProtoBufProtocol.setRecvDataReqFlag();
			ProtoBufProtocol.buildDataFrame(frameBuf);
            if((sendLen > 0) && ProtoBufProtocol.hasRecvDataReq())
            {
            	ret = true;
            	break;              // 已收到数据请求，停止发送剩余分帧
            }
			pgkindex++;
		}while(sendLen > 0);
		return ret;
	}

	/** @brief 测试命令执行。
	*  @return 0:成功
	*  @return <0:错误码
	*          -1:参数错误
	*          -2:接收超时
	*          -3:接收到的数据BCC错误
	*          -4:不是认为命令帧格式
	**/
	static public int doTestCommand(byte[] data) {
		byte[] databuf;
		int len,ret;

		databuf = new byte[maxDataLen];

		// Expects one complete frame from the caller: length 1..99, header 0x33, byte 3 equal to
		// the length minus 5, and a last byte equal to the XOR of every byte between the header
		// and it.
		len = data.length;
		if(len < maxFrameLen && len != 0) {
			if(data[0] != 0x33)
				return -4;
			if(data[3] != (byte)(len-5)) // 除开帧头及帧尾，长度是否正确
				return -1;
			if(data[len-1] != GetBcc(data, len-1))
				return -3;
			// Adopts the frame's own serial so that recvFrame checks the reply against it. Unlike
			// doCommand, this path neither takes the busy flag nor clears the ring.
			g_PackageSn = data[1]&0x0f;
			ProtoBufProtocol.buildDataFrame(data);
			// Waits for a reply only when the index byte is exactly 0. Any failed receive is
			// reported as -2.
			if((data[2]) == 0) {
				ret = recvFrame(databuf);
				if(ret > 0)
					return 0;
				else
					return -2;
			}
			return 0;
		}
		return -1;
	}
	
	/** @brief API的通用读写。
	*  @return >0:收到的数据总长度-接收数据时
	*  @return <0:错误码
	*          -1:其它错误
	*          -2:接收超时
	*/
	static private int doPassThroughCommand(byte[] reqData, int reqDataLen, byte[] resData)
	{
		boolean ret;
		byte[] data;
		int result,i;
		
		// Rejects a length longer than the array, and any length of 1200 or more, which is one
		// less than buildBleFrame allows.
		if(reqData.length < reqDataLen||reqDataLen >=maxDataLen) {
			BleApi.gRetStatus.setStatus(ReturnStatus.PARA_INVALID,0);
			return -1;
		}

		data = new byte[maxDataLen];

		result=0;
		// At most two sends, and only a receive timeout triggers the second. The resend carries a
		// new serial because buildBleFrame advances it.
		for(i=0;i<2;i++) {
			ret = buildBleFrame(reqData,reqDataLen);
			if(ret == false)
			{
				result=-1;
				break;
			}
			result = recvFrame(data);

			if(result != -2) // 不是接收超时则退出重试
				break;

				MyUtil.writeLog("resend command");
		}

		// result is a positive length, -1 or -2 here, because recvFrame returns only a positive
		// length or -2.
		if(result > 0) {
			if(resData.length<result) {
				BleApi.gRetStatus.setStatus(ReturnStatus.PARA_INVALID,0);
				result=-1;
			}
			else {//复制返回数据
                System.arraycopy(data,0,resData,0,result);
                // On success the global status is set to ACK_ERROR with the unsigned reply status
                // byte, so callers read the device status from there.
                BleApi.gRetStatus.setStatus(ReturnStatus.ACK_ERROR,mAckStatus&0xff);
			}
		}

		return result;
	}
	/** @brief 命令执行。
	*  @param [in] reqData：请求数据包
	*  @param [in] reqDataLen:请求数据包的长度
	*  @param [out] resData:返回数据包
	*  @return >0:返回数据包的长度 <0:错误码
	**/
	static public int doCommand(byte[] reqData, int reqDataLen, byte[] resData)
	{
		// 5 * 100 = 500毫秒
		int count = 0;
		// Timing: the counter is tested before each wait, so six 100 ms waits (about 600 ms) pass
		// before BUSY is set and -10 returned.
		while(!bDoCommand.compareAndSet(false, true))
		{
			if(count++ > 5)
			{
				BleApi.gRetStatus.setStatus(ReturnStatus.BUSY,0);
				MyUtil.writeLog("doCommand:busy, wait 500ms");
				return -10;
			}
			MyUtil.delayms(100);		
		}
		try {
			// finally releases the flag even if the exchange throws.
			return doPassThroughCommand(reqData, reqDataLen, resData);
		} finally {
			bDoCommand.set(false);
		}
	}
	/** @brief 02命令-iccReset
	*  @return 	ATR
	**/
	static public byte[] doIccReset()
	{
		byte[] reqData  = new byte[1];	//请求包缓冲区
		byte[] resData  = new byte[maxDataLen];	//数据包缓冲区
		int reqDataLen;
		int result;
		
		reqDataLen = 1;
		// The reply code is the request code plus 0x10 (0xa2 to 0xb2) and byte 1 must be 0. The
		// whole maxDataLen buffer is returned, not trimmed to the reply length.
		reqData[0] = (byte)0xa2;
		result = doCommand(reqData,reqDataLen,resData);
		if(result<=0)
			resData = null;
		else
		{
			if(resData[0]!=(byte)0xb2)
				resData = null;
			else if(resData[1]!=0)
				resData = null;
		}
		return resData;
	}
	/** @brief 03命令-piccReset
	*  @return 	ATQB
	**/
	static public byte[] doPiccReset()
	{
		byte[] reqData  = new byte[2];	//请求包缓冲区
		byte[] resData  = new byte[maxDataLen];	//数据包缓冲区
		int reqDataLen;
		int result;
		
		reqDataLen = 2;
		// Same checks as doIccReset, for code 0xa9 with one zero parameter byte; the reply must
		// start 0xb9 00.
		reqData[0] = (byte)0xa9;
		reqData[1] = 0x00;
		result = doCommand(reqData,reqDataLen,resData);
		if(result<=0)
			resData = null;
		else
		{
			if(resData[0]!=(byte)0xb9)
				resData = null;
			else if(resData[1]!=0)
				resData = null;
		}
		return resData;
	}
	/** @brief aa命令-MF1
	*  @return 	MF1
	**/
	static public String doMF1Command(boolean bEncryption, byte[] tlv)
	{
		byte[] reqData  = new byte[maxDataLen];		//请求包缓冲区
		byte[] resData  = new byte[maxDataLen];		//数据包缓冲区
		int reqDataLen,data_len,result;
		
		// Request layout is the code, an encryption flag of 1 or 0, a 16-bit little-endian TLV
		// length and the TLV. tlv must fit in 1195 bytes, because the total must stay below
		// maxDataLen.
		reqData[0] = (byte)0xaa;
		if(bEncryption)
			reqData[1] = 0x01;
		else
			reqData[1] = 0x00;
		reqData[2] = (byte)(tlv.length&0xff);
		reqData[3] = (byte)((tlv.length>>8)&0xff);
		System.arraycopy(tlv,0, reqData, 4, tlv.length);
		reqDataLen = 4 + tlv.length;
		
		result = doCommand(reqData,reqDataLen,resData);
		if(result<=0)
			return null;
		
		if(resData[0]!=(byte)0xba)
			return null;
		if(resData[1]!=0)
			return null;								//返回错误

        // Bytes 3 and 4 form a little-endian length, and the mask removes sign extension. Bytes
        // 0x10 and 0x81 give 0x8110 = 33040, which the bounds check below then rejects.
        data_len = (resData[3]&0xff)|(resData[4]<<8&0xff00);	//返回数据长度
        if(data_len==0 || 5 + data_len > resData.length)
			return null;							//返回数据区长度错误
		return MyUtil.binToHex(resData,5, data_len); //返回数据缓冲区
	}
	/** @brief ab命令-读取设备日志
	*  @return 	日志数据
	**/
	static public String doReadLog(int index)
	{
		byte[] reqData  = new byte[8];		//请求包缓冲区
		byte[] resData  = new byte[maxDataLen];		//数据包缓冲区
		int reqDataLen,data_len,result;
		
		reqData[0] = (byte)0xab;
		// Bytes 1 and 2 are a little-endian length of 2, covering the 0xc0 subcommand and the low
		// 8 bits of index.
		reqData[1] = 0x02;
		reqData[2] = 0x00;
		reqData[3] = (byte)0xc0;
		reqData[4] = (byte)index;
		reqDataLen = 5;
		result = doCommand(reqData,reqDataLen,resData);
		if(result<=0)
			return null;
		
		if(resData[0]!=(byte)0xbb)
			return null;
		if(resData[1]!=0)
			return null;								//返回错误

        // The data starts at offset 5 and is one byte shorter than the length in bytes 2 and 3. A
        // length of 0x21 yields 32 bytes.
        data_len = ((resData[2]&0xff)|(resData[3]<<8&0xff00))-1;	//返回数据长度
        if(data_len<=0 || 5 + data_len > resData.length)
			return null;							//返回数据区长度错误
		return MyUtil.binToHex(resData,5, data_len); //返回数据缓冲区
	}
	/** @brief fa命令-COS卡
	*  @return 	应用数据
	**/
	static public String doCosCommand(byte module, boolean bEncryption, byte[] cosData)
	{
		byte[] reqData  = new byte[maxDataLen];		//请求包缓冲区
		byte[] resData  = new byte[maxDataLen];		//数据包缓冲区
		int reqDataLen,data_len,result;
		byte dataType;
		
		if(bEncryption)
			dataType = 1;
		else
			dataType = 0;
		// The module goes in the high nibble and the encryption flag in bit 0, so module 2 with
		// encryption gives 0x21.
		dataType = (byte)((module<<4)|dataType);
		
		reqData[0] = (byte)0xa1;
		reqData[1] = dataType;
		reqData[2] = (byte)(cosData.length&0xff);
		reqData[3] = (byte)((cosData.length>>8)&0xff);
		System.arraycopy(cosData,0, reqData, 4, cosData.length);
		reqDataLen = 4 + cosData.length;
		
		result = doCommand(reqData,reqDataLen,resData);
		if(result<=0)
			return null;
		
		if(resData[0]!=(byte)0xb1)
			return null;
		// Status 0xcf is accepted as well as 0, and the data is still returned.
		if(resData[1]!=0 && resData[1]!=(byte)0xcf)
			return null;								//返回错误
		data_len = (resData[3]&0xff)|(resData[4]<<8&0xff00);	//返回数据长度
		if(data_len==0 || 5 + data_len > resData.length)
			return null;								//返回数据区长度错误
		return MyUtil.binToHex(resData, 5, data_len);	//返回数据缓冲区
	}
	/** @brief fb命令-IC接触指令
	*  @return 	应用数据
	**/
	static public String doIccCommand(boolean bEncryption, byte[] tlv)
	{
		byte[] reqData  = new byte[maxDataLen];		//请求包缓冲区
		byte[] resData  = new byte[maxDataLen];		//数据包缓冲区
		int reqDataLen,data_len,result;
		byte dataType;
		
		if(bEncryption)
			dataType = 1;
		else
			dataType = 0;
		
		reqData[0] = (byte)0xa3;
		// Same layout as doCosCommand, but the type byte holds only the encryption flag.
		reqData[1] = dataType;
		reqData[2] = (byte)(tlv.length&0xff);
		reqData[3] = (byte)((tlv.length>>8)&0xff);
		System.arraycopy(tlv,0, reqData, 4, tlv.length);
		reqDataLen = 4 + tlv.length;
		
		result = doCommand(reqData,reqDataLen,resData);
		if(result<=0)
			return null;
		
		if(resData[0]!=(byte)0xb3)
			return null;
		if(resData[1]!=0&&resData[1]!=(byte)0xcf)
			return null;								//返回错误
		data_len = (resData[3]&0xff)|(resData[4]<<8&0xff00);	//返回数据长度
		if(data_len==0 || 5 + data_len > resData.length)
			return null;								//返回数据区长度错误
		return MyUtil.binToHex(resData, 5, data_len);			//返回数据缓冲区
	}
	/** @brief fc命令-设备独有
	*  @return 	应用数据
	**/
	static public String doEsamCommand(boolean bEncryption, byte[] tlv)
	{
		byte[] reqData  = new byte[maxDataLen];		//请求包缓冲区
		byte[] resData  = new byte[maxDataLen];		//数据包缓冲区
		int reqDataLen,data_len,result; 
		byte dataType;
		
		if(bEncryption)
			dataType = 1;
		else
			dataType = 0;
		
		// Same layout and checks as doIccCommand, with code 0xa4 and reply code 0xb4.
		reqData[0] = (byte)0xa4;
		reqData[1] = dataType;
		reqData[2] = (byte)(tlv.length&0xff);
		reqData[3] = (byte)((tlv.length>>8)&0xff);
		System.arraycopy(tlv,0, reqData, 4, tlv.length);
		reqDataLen = 4 + tlv.length;
		
		result = doCommand(reqData,reqDataLen,resData);
		if(result<=0)
			return null;							
		if(resData[0]!=(byte)0xb4)
			return null;
		if(resData[1]!=0&&resData[1]!=(byte)0xcf)
			return null;							//返回错误
		
		data_len = (resData[3]&0xff)|(resData[4]<<8&0xff00);
		if(data_len==0 || 5 + data_len > resData.length)
			return null;								//返回数据区长度错误
		return MyUtil.binToHex(resData, 5, data_len);			//返回数据缓冲区
	}
	/** @brief db命令-接口模块指令
	*  @return 	应答数据
	**/
	static public byte[] doDevCommand(byte[] data, int dataLen)
	{
		byte[] reqData  = new byte[maxDataLen];		//请求包缓冲区
		byte[] resData  = new byte[maxDataLen];		//数据包缓冲区
		int reqDataLen,result;
		
		if(dataLen==0||data==null)
			return null;
		
		reqData[0] = (byte)0xa5;
		// The length field is a single byte, so a dataLen above 255 is stored modulo 256 while all
		// dataLen bytes are still copied. The whole reply buffer is returned.
		reqData[1] = (byte)dataLen;
		System.arraycopy(data, 0, reqData, 2, dataLen);
		reqDataLen = 2 + dataLen;
		
		result = doCommand(reqData,reqDataLen,resData);
		if(result<=0)
			return null;							//返回数据错误
		
		if(resData[0]!=(byte)0xb5)
			return null;
		if(resData[1]!=0)
			return null;							//接口模块执行错误
		return resData;
	}
	/** @brief dc命令-OBU专用命令
	*  @return 	应答数据
	**/
	static public byte[] doObuCommand(byte[] data, int dataLen)
	{
		byte[] reqData  = new byte[maxDataLen];		//请求包缓冲区
		byte[] resData  = new byte[maxDataLen];		//数据包缓冲区
		int reqDataLen,result;
		
		if(dataLen==0||data==null)
			return null;							//传入参数错误

		reqData[0] = (byte)0xac;
		// Two-byte little-endian length here, unlike doDevCommand.
		reqData[1] = (byte)(dataLen&0xff);
		reqData[2] = (byte)((dataLen>>8)&0xff);
		System.arraycopy(data, 0, reqData, 3, dataLen);
		reqDataLen = 3 + dataLen;

		result = doCommand(reqData,reqDataLen,resData);
		if(result<=0)
			return null;							//返回数据错误
		if(resData[0]!=(byte)0xbc)
			return null;
		if(resData[1]!=0)
			return null;							//OBU执行错误
		return resData;
	}
	/** @brief da命令-sam终端认证/csc密钥协商
	*  @return 	应答数据
	**/
	static public byte[] doAuthenticate(int dataLen, byte[] data)
	{
		byte[] reqData  = new byte[maxDataLen];		//请求包缓冲区
		byte[] resData  = new byte[maxDataLen];		//数据包缓冲区
		int reqDataLen,result;
		
		// No null or zero check here, unlike doObuCommand; data must hold at least dataLen bytes.
		reqData[0] = (byte)0xa6;
		reqData[1] = (byte)(dataLen&0xff);
		reqData[2] = (byte)((dataLen>>8)&0xff);
		System.arraycopy(data, 0, reqData, 3, dataLen);
		reqDataLen = 3 + dataLen;

		result = doCommand(reqData,reqDataLen,resData);
		if(result<=0)
			return null;							//返回数据错误
		if(resData[0]!=(byte)0xb6)
			return null;
		if(resData[1]!=0)
			return null;							//接口模块执行错误
		return resData;
	}
	/** @brief 读设备密钥版本号
	 * @return 读到的密钥版本号
	 */
	static public String Gd_readVerId()
	{
		byte[] data = new byte[1];
		data[0] = (byte)0xc1;		
		byte[] version = GdProtocol.doManuCommand(data, data.length);
		// Manufacturing replies echo the subcommand in byte 3 and carry the value from byte 4.
		// Here 2 bytes become 4 hex characters.
		if(version == null || version[3]!=(byte)0xc1)
			return null;
		return MyUtil.binToHex(version,4, 2);
	}
	/** @brief d7命令-密钥下载
	*  @return 	应答数据
	**/
	static public byte[] Gd_updateCert(int dataLen, byte[] data)
	{
		byte[] reqData  = new byte[maxDataLen];		//请求包缓冲区
		byte[] resData  = new byte[maxDataLen];		//数据包缓冲区
		int reqDataLen,result;
		
		// Same 0xa7 code as sd_updateKey, but with a two-byte length field.
		reqData[0] = (byte)0xa7;
		reqData[1] = (byte)(dataLen&0xff);
		reqData[2] = (byte)((dataLen>>8)&0xff);
		System.arraycopy(data, 0, reqData, 3, dataLen);
		reqDataLen = 3 + dataLen;

		result = doCommand(reqData,reqDataLen,resData);
		if(result<=0)
			return null;							//返回数据错误
		if(resData[0]!=(byte)0xb7)
			return null;
		if(resData[1]!=0)
			return null;							//接口模块执行错误
		return resData;
	}
	/** @brief d8命令-sam卡复位
	*  @return 	应答数据
	**/
	static public byte[] doEsamReset()
	{
		byte[] reqData  = new byte[1];	//请求包缓冲区
		byte[] resData  = new byte[maxDataLen];	//数据包缓冲区
		int reqDataLen;
		int result;
		
		reqDataLen = 1;
		reqData[0] = (byte)0xa8;
		result = doCommand(reqData,reqDataLen,resData);
		if(result<=0)
			resData = null;
		else
		{
			if(resData[0]!=(byte)0xb8)
				resData = null;
			else if(resData[1]!=0)
				resData = null;
		}
		return resData;
	}
	/** @brief b6命令-生产向接口模块写入多个参数
	*  @return 	应答数据
	**/
	static public byte[] doManuCommand(byte[] data, int dataLen)
	{
		byte[] reqData  = new byte[maxDataLen];		//请求包缓冲区
		byte[] resData  = new byte[maxDataLen];		//数据包缓冲区
		int reqDataLen,result;
		
		if(dataLen==0||data==null)
			return null;							//传入参数错误

		reqData[0] = (byte)0xae;
		// One-byte length as in doDevCommand. The whole reply buffer is returned, and the readers
		// below check the echoed subcommand at byte 3.
		reqData[1] = (byte)dataLen;
		System.arraycopy(data, 0, reqData, 2, dataLen);
		reqDataLen = 2 + dataLen;

		result = doCommand(reqData,reqDataLen,resData);
		if(result<=0)
			return null;							//返回数据错误
		if(resData[0]!=(byte)0xbe)
			return null;
		if(resData[1]!=0)
			return null;							//OBU执行错误
		return resData;
	}

	/** @brief abb1cc命令-固件升级
	*  @return 	<0：失败
	*            1：固件升级模块升级完毕，可进行其它模块的升级
	*            2：固件升级完毕
	**/
	static private int doUpdate(int dataLen, byte[] data)
	{
		int result;
		byte[] resData  = new byte[maxDataLen];	//应答数据缓冲区
		byte[] reqData  = new byte[maxDataLen];	//数据包缓冲区
		int reqDataLen;
		
		// data must hold dataLen bytes, and 3 + dataLen must stay below maxDataLen.
		reqDataLen = 3 + dataLen;
		reqData[0] = (byte)0xaf;
		reqData[1] = (byte)(dataLen&0xff);
		reqData[2] = (byte)((dataLen>>8)&0xff);
		System.arraycopy(data, 0, reqData, 3, dataLen);

		result = doCommand(reqData,reqDataLen,resData);
		if(result<=0)
			return -1;								//返回数据错误
		if(resData[0]!=(byte)0xbf)
			return -1;								//接口模块执行错误
		
		// Byte 1 is returned unchecked as 0..255. doUpdate3 treats 0 as success, and -1 covers
		// both transport failures and a wrong reply code.
		return (resData[1]&0xff);
	}
	/** @brief 补充解决模块-点灯命令
	* @param [in] ledNo：LED灯号
	* @param [in] num：LED点灯次数
	* @param [in] interval：LED点灯间隔(闪灯使用)
	* @return 	true：成功
	*            false：失败
	**/
	static public boolean obu_flashLight(byte ledNo, byte num, int interval)
	{
		byte[] data = new byte[7];
		data[0] = (byte)0xc0;
		data[1] = ledNo;
		data[2] = num;
		// interval is sent little-endian: 500 (0x1f4) becomes f4 01 00 00.
		data[3] = (byte)(interval&0xff);
		data[4] = (byte)((interval>>8)&0xff);
		data[5] = (byte)((interval>>16)&0xff);
		data[6] = (byte)((interval>>24)&0xff);

		byte[] resp = doObuCommand(data,data.length);
		return (resp!=null);								//返回数据错误
	}
	
	/** @brief 补充解决模块-获取LED指示灯状态
	* @param [in] ledNo：LED灯号
	* @return 	LED灯状态 0:空闲 1:点灯
	*            -1：失败
	**/
	static public int obu_getObuLightStatus(byte ledNo)
	{
		byte[] data = new byte[2];
		data[0] = (byte)0xc1;
		data[1] = ledNo;
		
		byte[] resp = doObuCommand(data,data.length);
		if(resp==null)
			return -1;
		// Byte 5 of the reply is returned as a signed byte.
		return resp[5];
	}
	/** @brief 补充解决模块-obu防拆状态
	* @param [out] 0：门未开过 1:门开过
	* @return 	-1：失败
	**/
	static public int obu_getObuTamperStatus()
	{
		byte[] data = new byte[2];
		data[0] = (byte)0xc2;
		
		// Only the 0xc2 subcommand byte is sent; the second array slot is not.
		byte[] resp = doObuCommand(data,1);
		if(resp==null)
			return -1;
		return resp[5];
	}
	/** @brief 补充解决模块-obu系统信息
	* @param [out] 格式：imsi(15字节)+chr(3字节)+字符串长度(1字节)+mcu型号(N字节)+
	*            版本号(7字节)+硬件平台(N字节)+厂商代码(16字节)
	*            厂商内容字符串结尾要加\0作为结尾
	* @return 	null：失败
	**/
	static public String obu_getObuSysInfo()
	{
		byte[] data = new byte[1];
		data[0] = (byte)0xc3;
		
		byte[] resp = doObuCommand(data,1);
		if(resp == null)
			return null;
		
		// The length comes from bytes 2 and 3; the text starts at offset 5 and is one byte shorter
		// than that length, as in doReadLog.
		int data_len = (resp[2]&0xff)|(resp[3]<<8&0xff00);	//返回数据长度
		if(data_len==0 || 4 + data_len > resp.length)
			return null;
		
		return MyUtil.binToHex(resp,5, data_len-1);
	}
	/** @brief dd命令-选择设备独有
	 * @param [in] EsamNo 1字节:设备独有编号
	 *@return true：成功
	*            false：失败
	**/
	static public boolean selectEsam(byte EsamNo)
	{
		byte[] data = new byte[3];
		data[0] = (byte)0xc5;
		data[1] = EsamNo;
		
		// Sends 0xc5 and the number; the third array slot is not sent.
		byte[] resp = doDevCommand(data,2);
		return (resp!=null);	
	}
	/** @brief de命令-接口模块校验密钥
	*  @return 	应用数据
	* @param [in] randStr 随机字符串
	**/
	static public String getAuthMd5(String randStr)
	{
		// The string is encoded with the platform default charset. Because doDevCommand uses a
		// one-byte length, the length byte is exact only for strings up to 254 encoded bytes.
		int len = randStr.getBytes().length+1;
		
		byte[] data = new byte[len];
		data[0] = (byte)0xc6;
		System.arraycopy(randStr.getBytes(), 0, data, 1, len-1);

		byte[] resp = doDevCommand(data,data.length);
		if(resp == null)
			return null;

		// resp[2] is compared as a signed byte. At 17 or more, the 16 bytes from offset 4 are
		// returned as hex.
		if(resp[2]>=17)
			return MyUtil.binToHex(resp,4,16);//返回MD5
		return null;
	}
	/** @brief d901命令-检查CPU卡是否存在
	*  @return 1：卡存在
	*            0：卡不存在
	*            -1：失败
	**/
	static public int checkCpuCard()
	{
		byte[] reqData  = new byte[3];			//请求包缓冲区
		byte[] resData  = new byte[maxDataLen];	//数据包缓冲区
		int reqDataLen,result;
		
		reqDataLen = 3;
		// The same frame doDevCommand would build for subcommand 0xc7, sent directly so that the
		// reply status can be examined here.
		reqData[0] = (byte)0xa5;
		reqData[1] = 0x01;
		reqData[2] = (byte)0xc7;
		
		result = doCommand(reqData,reqDataLen,resData);
		if(result>0&&resData[0]==(byte)0xb5)
		{
			// A nonzero status is not final: doIccReset is tried, and no answer means no card.
			// That call can take the busy flag, because the doCommand above has already released
			// it.
			if(resData[1]!=0)
			{
				byte[] resp = doIccReset();
				if(resp==null)
					return 0;
			}
			return 1;
		}
		return -1;
	}
	/** @brief 接口模块复位
	 * @param [in] moduleNo 1字节:模块地址
	*  @return 	byte[]
	**/
	static public byte[] doModuleReset(byte moduleNo)
	{
		byte[] reqData  = new byte[4];	//请求包缓冲区
		byte[] resData  = new byte[maxDataLen];	//数据包缓冲区
		int reqDataLen;
		int result;
		
		reqDataLen = 4;
		// A 0xa5 device command with a two-byte body: subcommand 0xc8 and the module number.
		reqData[0] = (byte)0xa5;
		reqData[1] = 0x02;
		reqData[2] = (byte)0xc8;
		reqData[3] = moduleNo;
		result = doCommand(reqData,reqDataLen,resData);
		if(result<=0)
			resData = null;
		else
		{
			if(resData[0]!=(byte)0xb5)
				resData = null;		
			else if(resData[1]!=0)
				resData = null;
		}
		return resData;
	}
	/** @brief b6c8命令-生产向接口模块写入设备ID
	 * @param [in] deviceid 设备ID 0-16 byte
	*  @return 	true 成功 false 失败
	**/
	static public boolean writeDeviceId(String sDeviceId)
	{
		// data is sized from the character count, so MyUtil.stringToByte must return no more bytes
		// than that or the copy throws.
		int len = sDeviceId.length()+1;
		
		byte[] data = new byte[len];
		data[0] = (byte)0xc8;
		
		byte[] bin = MyUtil.stringToByte(sDeviceId);
		System.arraycopy(bin, 0, data, 1, bin.length);
		byte[] resp = doManuCommand(data,data.length);
		return (resp!=null);
	}
	/** @brief b6c0命令-生产向接口模块读出设备ID
	*  @return 	返回设备ID
	**/
	static public String readDeviceId()
	{
		byte[] data = new byte[1];
		data[0] = (byte)0xc0;
		
		byte[] deviceId = doManuCommand(data,1);
		// The reply must echo 0xc0 at byte 3; then 16 bytes from offset 4 are decoded as text.
		if(deviceId == null ||deviceId[3]!=(byte)0xc0)
			return null;
		return MyUtil.byteToString(deviceId,4, 16);
	}
	/** @brief b6c6命令-生产向接口模块读出MAC
	*  @return 	 返回设备Mac 如00:12:34:56:ad:ab
	**/
	static public String readMac()
	{
		byte[] data = new byte[1];
		data[0] = (byte)0xc6;
		byte[] mac = doManuCommand(data,1);
		if(mac == null)
			return null;
		if(mac[3]!=(byte)0xc6)
			return null;
		// Six bytes from offset 4 become 12 hex characters, split into pairs joined by colons.
		String temp = MyUtil.binToHex(mac,4, 6);
		return temp.substring(0,2)+":"+temp.substring(2,4)+":"+temp.substring(4,6)+":"+
		        temp.substring(6,8)+":"+temp.substring(8,10)+":"+temp.substring(10);
	}
	/** @brief b6c7命令-生产向接口模块写入MAC
	*  @return 	 true 成功 false 失败
	**/
	static public boolean writeMac(byte[] macAddr)
	{
		byte[] data = new byte[7];
		data[0] = (byte)0xc7;
		// macAddr must hold at least 6 bytes.
		System.arraycopy(macAddr, 0, data, 1, 6);

		byte[] resp = doManuCommand(data,data.length);
		return (resp!=null);
	}
	/** @brief b6cc命令-生产向接口模块读出固件版本号
	*  @return 	 固件版本号
	**/
	static public String readVersion()
	{
		byte[] data = new byte[1];
		data[0] = (byte)0xcc;
		byte[] version = doManuCommand(data,1);
		if(version == null || version[3]!=(byte)0xcc)
			return null;
		// Up to 100 bytes from offset 4 are decoded as text.
		return MyUtil.byteToString(version,4, 100);
	}
	/** @brief b6c2命令-读供电电压
	*  @return 	电压
	**/
	static public byte getElectricity()
	{
		byte[] data = new byte[1];
		data[0] = (byte)0xc2;
		byte[] resp = doManuCommand(data,1);
		// 0 is returned both as a reading and as the failure value.
		if(resp!=null&&resp[3]==(byte)0xc2)
			return resp[4];
		else
			return 0;
	}
	/** @brief b6c4命令-清除读卡次数统计值
		*  @return 	true 成功 false 失败
	**/
	static public boolean clearCounter()
	{
		byte[] data = new byte[1];
		data[0] = (byte)0xc4;
		 byte[] resp = doManuCommand(data,1);
		return (resp!=null);
	}
	/** @brief 缩颈模块掉电
	 *  @return true 成功 false 失败
	**/
	static public boolean readerPowerOff()
	{
		byte[] reqData  = new byte[3];	//请求包缓冲区
		byte[] resData  = new byte[maxDataLen];	//数据包缓冲区
		int reqDataLen;
		int result;
		
		reqDataLen = 3;
		// Built directly rather than through doManuCommand, so any reply with a positive length
		// counts as success; the reply code and status are not checked.
		reqData[0] = (byte)0xae;
		reqData[1] = 0x01;
		reqData[2] = (byte)0xcb;
		result = doCommand(reqData,reqDataLen,resData);
		if(result<=0)
			return false;
		else
			return true;
	}
	 /** @brief 读卡模块下电
	 *  @return true 成功 false 失败
	**/
	static public boolean powerOff()
	{
		byte[] reqData  = new byte[3];	//请求包缓冲区
		byte[] resData  = new byte[maxDataLen];	//数据包缓冲区
		int reqDataLen;
		int result;
		
		reqDataLen = 3;
		reqData[0] = (byte)0xae;
		reqData[1] = 0x01;
		// Same as readerPowerOff, with subcommand 0xc3.
		reqData[2] = (byte)0xc3;
		result = doCommand(reqData,reqDataLen,resData);
		if(result<=0)
			return false;
		else
			return true;
	}
	/** @brief 读卡模块复位
	 *  @return true 成功 false 失败
	**/
	static public boolean reset()
	{
		byte[] reqData  = new byte[3];	//请求包缓冲区
		byte[] resData  = new byte[maxDataLen];	//数据包缓冲区
		int reqDataLen;
		int result;
		
		reqDataLen = 3;
		reqData[0] = (byte)0xae;
		reqData[1] = 0x01;
		// Same as readerPowerOff, with subcommand 0xc5.
		reqData[2] = (byte)0xc5;
		result = doCommand(reqData,reqDataLen,resData);
		if(result<=0)
			return false;
		else
			return true;
	}
	/** @brief b6c9命令-MMI控制
	 *  @param [in] red 红灯 1:亮 0:灭
	 *  @param [in] green 绿灯 1:亮 0:灭
	 *  @param [in] beep 蜂鸣器 1:响 0:灭
	 *  @param [in] lcd 显示屏 1:亮 0:灭 
	 *  @return true 成功 false 失败
	**/
	static public boolean doMMI(byte red,byte green,byte beep,byte lcd)
	{
		byte[] data = new byte[4];
		data[0] = (byte)0xc9;
		// red and beep go in the high nibbles, green and lcd in the low ones, so red 1 with green
		// 0 gives 0x10. Only 3 of the 4 array bytes are sent.
		data[1] = (byte)(((red<<4)&0xf0)|(green&0x0f));
		data[2] = (byte)(((beep<<4)&0xf0)|(lcd&0x0f));
				
		 byte[] resp = doManuCommand(data,3);
		return (resp!=null);
	}
	/** @brief b6ca命令-读卡控制
	 * @param [in] mode 定输入或定义读卡功能(DEBIT井字号键能退卡)、定读(DEBIT能退卡)、读退(有卡测卡电源，200mS后卡断电)、读(有卡测卡电源，200mS后卡断电)
	 *  @return true 成功 false 失败
	**/
	static public boolean cardControl(byte mode)
	{
		byte[] data = new byte[3];
		data[0] = (byte)0xca;
		// Only the low two bits of mode are kept, giving four modes 0..3.
		data[1] = (byte)(mode&0x03);
	
		 byte[] resp = doManuCommand(data,2);
		return (resp!=null);
	}
	/** @brief abb1cc命令-向固件升级模块/模块1写入固件升级参数
	*  @return 	-1-升级错误
	**/
	static public int doUpdate1(int segmentNum, int unitNo, int startAddr, int total, int checksum)
	{
		// The unit number fills the top 4 bits and the address the low 28: unitNo 2 with
		// 0x00010000 gives 0x20010000.
		startAddr = (unitNo<<28)|(startAddr&0x0fffffff);		//strAddr高4位为区号，其它为扇区起始地址
		// The subcommand plus four 4-byte fields from MyUtil.intToBytes makes 17 bytes; the 3
		// trailing array bytes are not sent.
		int len = 17;
		byte[] apdu = new byte[20];
		apdu[0] = (byte)0xc0;
		System.arraycopy(MyUtil.intToBytes(startAddr),0, apdu, 1, 4);
		System.arraycopy(MyUtil.intToBytes(total),0, apdu, 5, 4);
		System.arraycopy(MyUtil.intToBytes(checksum),0, apdu, 9, 4);
		System.arraycopy(MyUtil.intToBytes(segmentNum),0, apdu, 13, 4);
				
		return doUpdate(len, apdu);
	}
	/** @brief abb1cc命令-向固件升级模块/模块1写入固件升级参数
	*  @return 	-1-升级错误
	**/
	static public int doUpdate2(int segmentNo, int unitNo, int startAddr, int total, int checksum)
	{
		startAddr = (unitNo<<28)|(startAddr&0x0fffffff);		//strAddr高4位为区号，其它为扇区起始地址
		int len = 17;
		byte[] apdu = new byte[20];
		// Same as doUpdate1, but with subcommand 0xc2.
		apdu[0] = (byte)0xc2;
		System.arraycopy(MyUtil.intToBytes(startAddr),0, apdu, 1, 4);
		System.arraycopy(MyUtil.intToBytes(total),0, apdu, 5, 4);
		System.arraycopy(MyUtil.intToBytes(checksum),0, apdu, 9, 4);
		System.arraycopy(MyUtil.intToBytes(segmentNo),0, apdu, 13, 4);
				
		return doUpdate(len, apdu);
	}
	/** @brief abb1c1命令-更新固件
	* @param maxPacketLen 最大固件升级包长度
	*  @return 	-1-升级错误
	**/
	static public int doUpdate3(byte[] buffer, int maxPacketLen)
	{
		int count, index;
		int len,seq;
		int ret;
		// Holds 3 header bytes and one chunk, so maxPacketLen must be at most 517. It must also be
		// positive, or count never shrinks.
		byte[] apdu = new byte[520];

		if(buffer == null)
			return -1;
		
		count = buffer.length;
		ret = 0;
		index = 0;
		seq = 0;
		while(count>0)
		{
			apdu[0] = (byte)0xc1;
			// 16-bit little-endian chunk number. For example, 1000 bytes with maxPacketLen 512 go
			// out as seq 0 with 512 bytes and seq 1 with 488.
			apdu[1] = (byte)(seq&0xff);
			apdu[2] = (byte)((seq&0xff00)>>8);
			seq++;
			if(count > maxPacketLen)
				len = maxPacketLen;
			else
				len = count;

			System.arraycopy(buffer, index, apdu, 3, len);
			int i;
			// Each chunk gets two tries. A nonzero status or -1 after both ends the upload with
			// that value. apdu is reused, but only its first len + 3 bytes are sent.
			for(i=0;i<2;i++)
			{
				ret = doUpdate(len + 3, apdu);
				if (ret == 0) // update success is break
					break;
				MyUtil.writeLog("doUpdate: resend");
			}
			if(ret!=0)
				return ret;
			count -= len;
			index += len;
		}

		return 0;
	}
	/** @brief 读SD 的序列号
	 * @return 读到的SE序列号
	 */
	static public String sd_readSeId()
	{
		byte[] data = new byte[1];
		data[0] = (byte)0xc1;	
		// Same 0xc1 subcommand as Gd_readVerId, but here 16 bytes from offset 4 are decoded as
		// text.
		byte[] deviceId = doManuCommand(data,1);
		if(deviceId == null ||deviceId[3]!=(byte)0xc1)
			return null;
		return MyUtil.byteToString(deviceId,4, 16);
	}
	
	 /** @brief 设置密钥
	 *  @return true 成功 false 失败
	**/
	static public boolean sd_updateKey(byte[] data, int dataLen)
	{
		byte[] reqData  = new byte[maxDataLen];		//请求包缓冲区
		byte[] resData  = new byte[maxDataLen];		//数据包缓冲区
		int reqDataLen,result;
		boolean bResult=false;
		
		if(dataLen==0||data==null)
			return bResult;							//传入参数错误

		reqData[0] = (byte)0xa7;
		// One-byte length, unlike Gd_updateCert's two-byte length for the same 0xa7 code. Success
		// needs reply code 0xb7 and status 0.
		reqData[1] = (byte)dataLen;
		System.arraycopy(data, 0, reqData, 2, dataLen);
		reqDataLen = 2 + dataLen;

		result = doCommand(reqData,reqDataLen,resData);
		if(result>0&&resData[0]==(byte)0xb7)
		{
			if(resData[1]==0)
				bResult =true;
		}
		return bResult;
	}
}
