/*
 * Runs a framed request/reply protocol over a Bluetooth LE GATT link and builds device commands on
 * top of it. buildBleFrame splits a request into frames, and bleSendData writes them in chunks of
 * at most 20 bytes. Each frame holds 0x33, a 4-bit serial, a remaining-frame count with a
 * first-frame bit, a length, the payload and an XOR check. Reply bytes reach a shared ring through
 * ringWrite, and recvBleFrame scans, checks and joins frames until the remaining count reaches
 * zero. doCommand guards doPassThroughCommand with an atomic busy flag. setHandle must run first.
 */
package com.lannovio.bluetooth.manage;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import etc.obu.data.ReturnStatus;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class GzProtocol 
{	
	/**
	 * Largest request or joined reply payload in bytes; buildBleFrame rejects longer requests and
	 * recvBleFrame fails once the joined payload would pass it.
	 */
	private static int maxDataLen = 1140;		 //接收/发送最大数据长度
    /**
     * Largest whole frame, payload plus 5 bytes of header, serial, count, length and check byte;
     * setHandle sets 20, or 100 when BleApi.mAreaFlag is 3, and recvBleFrame rejects any frame
     * longer than this.
     */
    private static int maxFrameLen = 20; 	   	//BLE一个frame最大长度
    /**
     * Payload bytes per frame, always maxFrameLen minus 5; with 14 per frame a 30-byte request is
     * sent as 14 + 14 + 2.
     */
    private static int maxFrameDataLen = 14;	//BLE一个frame数据域最大长度

    /**
     * Handle stored by setHandle; while null, bleSendData records DISCONNECTED and sends nothing.
     */
    private static BluetoothGatt mBluetoothGatt = null;
	/**
	 * Overall reply wait in milliseconds for recvFrame and for the first frame in recvBleFrame;
	 * 5000 until setParameter replaces it.
	 */
	private static int mBleRecvTimeout = 5000;
	
	/**
	 * Gate between 20-byte GATT writes: bleSendData clears it before each write and
	 * SendDataSuccess sets it again; it starts true so the first write goes out at once.
	 */
	private static boolean bSendDataSucc = true;
    /**
     * Receive buffer filled only through ringWrite and drained by recvBleFrame; setHandle and
     * every buildBleFrame empty it, so bytes from an earlier exchange are not read as the next
     * reply.
     */
    private static RingBuf ring = new RingBuf();
    
    /**
     * Serial of the current request, cycling 1..15 then 0; recvFrame captures it so recvBleFrame
     * can match the serial byte of the reply.
     */
    private static int mPackageSn = 0;			// 包序号
    /**
     * Byte 1 of the last joined reply, or 0xff while a receive runs or after one fails; callers
     * copy it into gRetStatus.
     */
    public static byte mAckStatus = 0;				// 响应的状态 

    /**
     * True while a doCommand exchange owns the link; setHandle clears it unconditionally.
     */
    private static final AtomicBoolean bDoCommand = new AtomicBoolean(false);
	
	static String sKey = "YOUR_DEFAULT_KEY";

    /**
     * Must be called before any command: picks frame sizes from BleApi.mAreaFlag (100/95 for 3,
     * otherwise 20/14), stores the handle, discards buffered bytes and clears the busy flag even
     * if a command is running.
     */
    public static void setHandle(BluetoothGatt mBtGatt)
    {
    	if(BleApi.mAreaFlag == 3)
		{
			maxFrameLen = 100;  	
	    	maxFrameDataLen = 95;	
		}
    	else
    	{
	    	maxFrameLen = 20; 	  
	    	maxFrameDataLen = 14; 
    	}
       
    	mBluetoothGatt = mBtGatt;
    	initRing();
    	bDoCommand.set(false);
    }

    /**
     * Only params[0] is read: a timeout from 1000 to 10000 ms inclusive is kept, anything else
     * becomes 2000 ms, so 500 gives 2000; an empty array throws.
     */
    public static void setParameter(int[] params)
    {
    	if( (params[0]>=1000) && (params[0]<=10000) )
    		mBleRecvTimeout = params[0];
    	else
    		mBleRecvTimeout = 2000;
    }
    
    /**
     * A null key restores the built-in default string instead of storing null.
     */
    public static void setKey(String key)
    {
    	if(key==null)
    		sKey = "YOUR_DEFAULT_KEY";
    	else
    		sKey = key;
    }
	
	public static void initRing()
    {
    	ring.initRing();
    }
    
    /**
     * Only path by which bytes enter the receive ring; the result is 0 whatever RingBuf does with
     * the data.
     */
    public static int ringWrite(byte[] data, int start, int len)
    {
    	ring.ringWrite(data, start, len);
    	return 0;
    }

    private static int ringSize( )
    {
    	return ring.ringSize();
    }
    
    private static int ringRead(byte[] data, int start, int len)
    {
    	return ring.ringRead(data, start, len);
    }

	/**
	 * XORs bytes 1 through len-1, skipping the 0x33 header at index 0; senders store the result
	 * right after those bytes and receivers compare against it. For frame 33 01 80 01 A2 the check
	 * byte is 01^80^01^A2 = 22.
	 */
	private static byte GetBcc(byte[] data, int len)
	{
		byte bcc = 0x00;
		for(int i = 1; i < len; i++)
		{
			bcc = (byte) (bcc ^ data[i]);			
		}
		return bcc;
	}
    
    /**
     * Repeats recvBleFrame until it returns data (>0) or a timeout (-2); a -3 framing error is not
     * returned, so scanning for a new 0x33 header resumes until mBleRecvTimeout runs out. The
     * expected serial is the current mPackageSn, so this must follow the matching send.
     */
    public static int recvFrame(byte[] data)
    { 
    	byte pgkSN;
    	int ret = 0;
    	
        int timeout = mBleRecvTimeout;
    	pgkSN =(byte)mPackageSn;
    	long time1 = System.currentTimeMillis();
    	long time2;
    	
    	do
        {
    		ret = recvBleFrame(pgkSN, data);
    		
    		if(ret >0 || ret == -2)
    			return ret;
    		
    		time2 = System.currentTimeMillis();
        } while(time2-time1 <= timeout);
	    	
		BleApi.gRetStatus.setStatus(ReturnStatus.RECV_TIMEOUT, 0);
		
    	ret= -2;//command timeout
    	return ret;
    }
    
    /**
     * Skips bytes until 0x33, waits for four more (serial, count, length and the next byte), then
     * for the rest of the payload and the check byte, so a frame fills frameBuf[0..pgklen+4].
     * In-order payloads are joined into data; returns the joined length at the frame whose count
     * is 0, -2 on timeout, or -3 on length, check, order or serial errors. Each failure is also
     * recorded in gRetStatus.
     */
    public static int recvBleFrame(byte pgkSN, byte[] data)
    {
    	byte[] frameBuf = new byte[maxFrameLen]; 

        int pgklen,pgkindex;

        int	oldpgkindex,pgkIndexFlag;
        int	dataPointer = 0;
        boolean bExistFristFrame = false;
        oldpgkindex = 0;
        pgkIndexFlag = 0;

        int timeout = mBleRecvTimeout;  //ms
        long time1 = System.currentTimeMillis();
		// Reset so a failed or timed-out receive leaves 0xff rather than the status of the
		// previous reply.
		mAckStatus = (byte) 0xff;
		
        frameLoop:
        while (true)
        {
			if(ringRead(frameBuf, 0, 1)>0)
			{
		        // Bytes before a header are dropped one at a time.
		        if(frameBuf[0] != 0x33)
		    	{
		    		;
		    	}
		        else
		        {
		        	while(true)
		        	{
			        	// Each 30 ms wait counts against the same deadline as the header search.
			        	if(ringSize()<4)  //not enough length
			        	{
			        		MyUtil.delayms(30);
							long time2 = System.currentTimeMillis();
							if( time2-time1 > timeout)
							{
								BleApi.gRetStatus.setStatus(ReturnStatus.RECV_TIMEOUT, 0);
								return -2;
							}
			        		continue;
			        	}
			        	if(ringRead(frameBuf, 1, 4) != 4)
			        	{
			        		BleApi.gRetStatus.setStatus(ReturnStatus.RECV_LENERR, 0);
			        		return -3;
			        	}
			        	pgklen = frameBuf[3] & 0x000000ff;
			        	// Rejects a declared length that would overrun frameBuf; length 20 needs
			        	// 25 bytes but the default buffer holds 20.
			        	if(pgklen + 5 > frameBuf.length)
			        	{
			        		BleApi.gRetStatus.setStatus(ReturnStatus.RECV_LENERR, 0);
			        		return -3;
			        	}
			        	
			        	while(true)
			        	{
			        		if(ringSize()< pgklen)
			        		{
			        			MyUtil.delayms(30);
								long time2 = System.currentTimeMillis();
				        		if( time2-time1 > timeout)
				        		{        
				        			BleApi.gRetStatus.setStatus(ReturnStatus.RECV_TIMEOUT, 0);
									return -2;
				        		}
				        		continue;
			        		}
			        		
				        	if(ringRead( frameBuf, 5, pgklen) != pgklen)
				        	{
				        		BleApi.gRetStatus.setStatus(ReturnStatus.RECV_LENERR, 0);
				        		return -3;
				        	}
							MyUtil.writeLog("recv frame:"+MyUtil.binToHex(frameBuf,0,pgklen+4));
				        	
				        	// Covers serial, count, length and payload, matching the GetBcc call
				        	// in buildBleFrame.
				        	byte checkSum = GetBcc(frameBuf, pgklen+4);
				        	
				        	if(frameBuf[pgklen+4] != checkSum)
				        	{			
				        		BleApi.gRetStatus.setStatus(ReturnStatus.CRC_ERR, 0);
								MyUtil.writeLog("receive checksum err:("+checkSum+","+frameBuf[pgklen + 4]+")");
								return -3;
				        	}
				        	
				        	// Low 7 bits are the number of frames still to come after this one,
				        	// counting down to 0 on the last frame.
				        	pgkindex = frameBuf[2] & 0x0000007f;
				        	
				        	// First-frame bit restarts reassembly, so a new first frame discards
				        	// anything joined before it.
				        	if( (frameBuf[2] & 0x80)==0x80 )  
				        	{
				        		pgkIndexFlag = 0;
				        		oldpgkindex = (frameBuf[2] & 0x7f);
				        		bExistFristFrame = true;
				        		dataPointer = 0;
				        	}
				        	else
				        	{
				        		// Each later count must be exactly one below the previous: an
				        		// equal count marks a repeated frame whose payload is skipped, and
				        		// any other gap fails. When the previous count is 0, the flag
				        		// keeps its earlier value.
				        		if(oldpgkindex!=0)
				        		{
				        			if(oldpgkindex==pgkindex)
									{
				        				pgkIndexFlag = 1;//duplicate pkg
									}
									else{									
                                        if ((oldpgkindex - pgkindex) ==1)
                                        {
                                            pgkIndexFlag = 0;//normal pkg
                                        }
                                        else
                                        {
                                            pgkIndexFlag = 2;//lost pkg
                                        }
									}
				        		}
				        		oldpgkindex = pgkindex;
				        	}

				        	// Only in-order frames add payload; the copy starts at index 4, so the
				        	// check byte at pgklen+4 is left out.
				        	if(pgkIndexFlag == 0)
				        	{
								if( (dataPointer + pgklen) > maxDataLen)
								{
									BleApi.gRetStatus.setStatus(ReturnStatus.RECV_LENERR, 0);
									return -3;
								}
								System.arraycopy(frameBuf, 4, data, dataPointer, pgklen);
								dataPointer += pgklen;
				        	}
				        	else if(pgkIndexFlag == 2)
				        	{
				        		MyUtil.writeLog("lost packet!");
				        		BleApi.gRetStatus.setStatus(ReturnStatus.RECV_LENERR, 0);
								return -3;
				        	}
				        	
				        	// After every frame that passes the checks, the next must arrive
				        	// within 1000 ms, replacing the longer first wait.
				        	timeout = 1000;
				        	time1 = System.currentTimeMillis();
				        	// Count 0 marks the last frame; a reply sent with counts 2, 1, 0
				        	// returns here after three frames.
				        	if(pgkindex == 0)
				        	{
				        		if(bExistFristFrame==false)
				        		{
									System.out.println("receive Package SN err");
				        			BleApi.gRetStatus.setStatus(ReturnStatus.RECV_LENERR, 0);
									return -3;
				        		}

								// The serial must equal the request's unless the received serial
								// byte has bit 0x10 set, which skips the comparison.
								if( ((frameBuf[1] & 0x10) != 0x10) && (pgkSN != frameBuf[1]) )
				        		{
									System.out.println("receive Package SN err");
					        		BleApi.gRetStatus.setStatus(ReturnStatus.RECV_LENERR, 0);
									return -3;
				        		}
								// Byte 1 of the joined reply is the status byte the command
								// helpers compare with 0.
								mAckStatus = data[1];
								
								MyUtil.writeLog("recv data:"+MyUtil.binToHex(data,0,dataPointer));
								
								System.out.println("recvBleFrame: len = " + dataPointer);
								return dataPointer;
				        	}
				        	
				        	// wait for the header byte of the next frame
				        	continue frameLoop;
			        	}
		        	}
		        }
			}
			else
			{
				// Empty ring: sleeps 100 ms before polling again and checking the deadline below.
				MyUtil.delayms(100);
			}
			
			long time2 = System.currentTimeMillis();
			if( time2-time1 > timeout)
	        {
				BleApi.gRetStatus.setStatus(ReturnStatus.RECV_TIMEOUT, 0);
				return -2;
	        }

        }

    }
    
   /**
    * Bumps the serial and sends len bytes as ceil(len/maxFrameDataLen) frames, stopping at the
    * first failed send. For 30 bytes at 14 per frame, three frames go out with count bytes 0x82,
    * 0x01, 0x00 and lengths 14, 14, 2. Returns false with PARA_INVALID when len is 0 or above
    * maxDataLen.
    */
   private static boolean buildBleFrame(byte[] data, int len)
    {
			byte[] frameBuf;    
		   	boolean result = false;
		    int pgknum,pgklen,pgkindex;
		    int dataPointer = 0;
            // Cleared before sending so only bytes that arrive after the request can be taken as
            // its reply.
            initRing();
            
	    	if(len == 0  || len > maxDataLen)
	        {
	        	BleApi.gRetStatus.setStatus(ReturnStatus.PARA_INVALID, 0);
	            return result;
	        }
	    	
	    	//packages number
	        pgkindex = 1;	/*当前包序号*/
	        pgknum = len / maxFrameDataLen;
	        if(len%maxFrameDataLen != 0)
	        	pgknum++;
	        int sendLen = len;
	        
	        //package number
	        mPackageSn++;
	        // Wraps after 15 so the serial always fits in 4 bits.
	        if(mPackageSn > 0x0f)
	        	mPackageSn = 0;
	        
	        do
	        {
	        	if(sendLen > maxFrameDataLen)
	        		pgklen = maxFrameDataLen;
	        	else
	        		pgklen = sendLen;
	        	
	        	frameBuf = new byte[pgklen + 5];
	        	
	            frameBuf[0] = 0x33;
	            frameBuf[1] = (byte)mPackageSn;

	            // remaining packet count, high bit marks the first frame
	        	if(pgkindex==1)
	        		frameBuf[2] = (byte)(((pgknum - pgkindex) & 0x7f) | 0x80);
	        	else
	        		frameBuf[2] = (byte)((pgknum - pgkindex) & 0x7f);
	        	
	            frameBuf[3] = (byte)(pgklen & 0x000000ff);
				System.arraycopy(data, dataPointer, frameBuf, 4, pgklen);
	
	            dataPointer += pgklen;
	            sendLen -= pgklen;
				
				// The check byte goes last, at pgklen+4, computed after the length byte already
				// holds pgklen.
				frameBuf[pgklen+4] = GetBcc(frameBuf, pgklen+4);
                MyUtil.writeLog("send frame:"+MyUtil.binToHex(frameBuf,0,frameBuf.length));
						
                result = bleSendData(frameBuf);
                if(!result)
                    return result;
                pgkindex++;
	        	
	        } while(sendLen > 0);
	        
			result = true;
	        return result;  
    }
    
    /**
     * Reopens the write gate in bleSendData, so the next 20-byte chunk is written without waiting
     * out its polling limit.
     */
    public static void SendDataSuccess()
    {
    	bSendDataSucc = true;
    }
    
    /**
     * Writes one frame to the write characteristic in pieces of at most 20 bytes, so a 100-byte
     * frame takes five writes. Service and characteristic UUIDs switch when BleApi.mAreaFlag is 3.
     * Returns false for null data, a null handle, or a refused writeCharacteristic call; true
     * means every call returned true.
     */
    private static boolean bleSendData(byte[] data)
    {
    	boolean result;
    	byte[] tempBuf;
    	int i;
    	
    	if ( data == null )
    		return false;

    	if (mBluetoothGatt == null)
    	{
    		BleApi.gRetStatus.setStatus(ReturnStatus.DISCONNECTED, 0);
    		MyUtil.writeLog("Ble Disconnected");
			return false;
    	}
    	
    	int dataLen = data.length;
    	System.out.println("data.len="+dataLen);
		
		String kServiceUUID = "0000FF12-0000-1000-8000-00805F9B34FB";
		String kUUIDWriteCommand = "0000FF01-0000-1000-8000-00805F9B34FB";
        
        if(BleApi.mAreaFlag == 3)  				
    	{
    		kServiceUUID = "0000FEE7-0000-1000-8000-00805F9B34FB";
    		kUUIDWriteCommand = "0000FEC7-0000-1000-8000-00805F9B34FB";
    	}
    	
  		UUID kUUIDDeviceCommand = UUID.fromString(kServiceUUID);
  		UUID writeUUID = UUID.fromString(kUUIDWriteCommand);
		BluetoothGattService gattService = mBluetoothGatt.getService(kUUIDDeviceCommand);			    	
		BluetoothGattCharacteristic btWriteGattChar = gattService.getCharacteristic(writeUUID) ;
		
		int index  = 0;
		do
		{			
		    i=0;
		    // Waits for SendDataSuccess to reopen the gate, polling every 5 ms; after 32 polls
		    // (about 160 ms) it writes anyway.
		    while (!bSendDataSucc){
                MyUtil.delayms(5);
		        if(i>30)
		            break;
			    i++;
		    }
			bSendDataSucc = false;
	    	
	        // Every chunk is 20 bytes except the last, which takes the remainder, so 23 bytes go
	        // out as 20 then 3.
	        if(dataLen>20)
	        {
	        	tempBuf = new byte[20];
	        	System.arraycopy(data, index, tempBuf, 0, 20);
	        }
	        else
	        {
	        	tempBuf = new byte[dataLen];
	        	System.arraycopy(data, index, tempBuf, 0, tempBuf.length);
	        }

	        btWriteGattChar .setValue(tempBuf);
	        if(!mBluetoothGatt.writeCharacteristic(btWriteGattChar))
	        	return false;
            			
            MyUtil.writeLog("send:"+MyUtil.binToHex(tempBuf, 0, tempBuf.length));
			
			dataLen =dataLen - tempBuf.length;
			index += tempBuf.length;
		}while (dataLen>0);
		
		result = true;
		return result;
    }
    
	/**
	 * Sends a prebuilt single frame as given. It must be shorter than maxFrameLen, start with
	 * 0x33, carry len-5 in byte 3 and end with its GetBcc value. Its serial's low nibble becomes
	 * mPackageSn so recvFrame matches the reply. Returns 0 after sending, -4 for a bad header, -3
	 * for a bad check byte, -2 when an awaited reply fails, or -1 for a bad length.
	 */
	public static int doTestCommand(byte[] data)
	{
		int ret = -1;
		int len;
		
		byte[] databuf = new byte[maxDataLen];

		len = data.length;
		
		if (len>=maxFrameLen ||len==0)	/*APDU BUFFER*/
		{
		}
		else if (data[0] != 0x33)		/*帧头*/
		{
			ret = -4;
		}
		else if (data[3] != (byte)(len-5))	/*帧长*/
		{
		}
		else if (data[len-1] != GetBcc(data, len-1))
		{
			ret = -3;							/*校验和错误*/
		}
		else
		{
			mPackageSn = (data[1] & 0x000f);
			 
			bleSendData(data);
			ret = 0;
			
			// A reply is awaited only when byte 2 is exactly 0x00: count 0 with the first-frame
			// bit clear.
			if(data[2] == 0x00)
			{
				int dataLen=recvFrame(databuf);
				if (dataLen<=0)
					ret = -2;
			}
		}
		
		return ret;
	}
	
    /**
     * Sends reqDataLen bytes of reqData and copies the reply into resData. reqDataLen must not
     * exceed reqData.length, must be below maxDataLen, and resData must hold the whole reply. On
     * success gRetStatus gets ACK_ERROR with the reply's status byte, even when it is 0. Returns
     * the reply length, -1 on a parameter or send failure, or -2 from recvFrame.
     */
    private static int doPassThroughCommand(byte[] reqData, int reqDataLen ,byte[] resData)
    {
		int result=-1;
		boolean ret=false;

    	if (reqData.length<reqDataLen || reqDataLen>=maxDataLen)
    	{
    		BleApi.gRetStatus.setStatus(ReturnStatus.PARA_INVALID, 0);
    		return -1;
    	}
			
		ret = buildBleFrame(reqData, reqDataLen);
		if(!ret)
			return -1;

		byte[] data = new byte[maxDataLen];
		result = recvFrame(data);
		if (result > 0)
		{
			if(resData.length < result)
			{
				BleApi.gRetStatus.setStatus(ReturnStatus.PARA_INVALID, 0);
				return -1;
			}
			
			System.arraycopy(data, 0, resData, 0, result);
			BleApi.gRetStatus.setStatus(ReturnStatus.ACK_ERROR, mAckStatus&0xff);
		}
		
		return result;
    }
    
    /**
     * Sends up to 18 bytes plus their GetBcc check byte as one raw write, with no frame header and
     * no splitting. It skips the ring reset and the busy gate, then waits for a framed reply into
     * a 20-byte buffer; true only if that reply arrives.
     */
    public static boolean doBleUpdate(byte[] data, int len)
    {
		if(len>18)
		{	
			return false;
		}
		
		byte[] reqData = new byte[len+1];
		System.arraycopy(data, 0, reqData, 0, len);
		reqData[len] = GetBcc(data, len);
		
		boolean ok = bleSendData(reqData);
		if (ok)
		{
			byte[] resData = new byte[20];
			int ret = recvFrame(resData);
			if (ret > 0)
			{
				BleApi.gRetStatus.setStatus(ReturnStatus.ACK_ERROR, mAckStatus&0xff);
                return true;
			}
		}
		
		return false;
    }
    
    //返回:<=0为错误码, >0为resData长度
    public static int doCommand(byte[] reqData, int reqDataLen, byte[] resData)
    {
    	int	busyCount=0;
    	
    	while(!bDoCommand.compareAndSet(false, true))
    	{
    		if(busyCount>5)
    		{
            BleApi.gRetStatus.setStatus(ReturnStatus.BUSY, 0);
			MyUtil.writeLog("doCommand:busy, wait 500ms");
    		return -10;
    		}
    		MyUtil.delayms(100);
    		busyCount++;
    	}
    	
    	try {
    		return doPassThroughCommand(reqData, reqDataLen, resData);
    	} finally {
    		bDoCommand.set(false);
    	}
    }
    
    /**
     * Request 0xA2 alone. Each command helper expects the reply code to be its request code plus
     * 0x10, here 0xB2, followed by status 0. Returns the whole maxDataLen buffer, reply plus
     * unused tail, or null.
     */
    public static byte[] doIccReset ()
    {    	
        byte[] resData;
        byte[] reqData = new byte[1]; 
        int reqDataLen = 1;
        
        resData = new byte[maxDataLen];
        reqData[0] = -94;
        
        int result = doCommand(reqData, reqDataLen, resData);
        
        if (result <= 0)
        	resData = null;
        else if (resData[0] != -78)
        	resData = null;
        else if (resData[1] != 0)
        	resData = null;
        
        return resData;
    }
    /**
     * Request 0xA9 00; succeeds on reply code 0xB9 with status 0.
     */
    public static byte[] doPiccReset()
    {
        byte[] resData;
        byte[] reqData = new byte[2];
        int reqDataLen = 2;

        resData = new byte[maxDataLen];
        reqData[0] = -87;
        reqData[1] = 0;
        
        int result = doCommand(reqData, reqDataLen, resData);
        
        if (result <= 0)
        	resData = null;
        else if (resData[0] != -71)
        	resData = null;
        else if (resData[1] != 0)
        	resData = null;
        
        return resData;
    }
    
    /**
     * Request is 0xAA, an encryption flag of 1 or 0, the TLV length as two little-endian bytes,
     * then the TLV. Reply bytes 3..4 give the data length (0x10 0x00 is 16), with data from byte
     * 5; returns it as hex, or null on failure or zero length.
     */
    public static String doMF1Command(boolean bEncryption, byte[] tlv)
    {
        byte[] reqData = new byte[maxDataLen];
        byte[] resData = new byte[maxDataLen];
        String value = null;

        reqData[0] = (byte) 0xAA;
        if(bEncryption)
            reqData[1] = 1;
        else
            reqData[1] = 0;
        reqData[2] = (byte) (tlv.length & 0x00ff);
        reqData[3] = (byte) (tlv.length >> 8 & 0x00ff);
        System.arraycopy(tlv, 0, reqData, 4, tlv.length);
        
        int reqDataLen = tlv.length + 4;
        int result = doCommand(reqData, reqDataLen, resData);
		if ((result <= 0)||(resData[0] != -70)||(resData[1] != 0))
			return null;
		
		int data_len = resData[3] & 0xff;
		data_len |= (resData[4]<<8) & 0xff00;
		
        if(data_len!=0)
        	value = MyUtil.binToHex(resData, 5, data_len);

		return value;    	
    }
    
    /**
     * Sends 0xAB 02 00 C0 and the low byte of index. The reply length comes from bytes 2..3 and is
     * reduced by one before hex-encoding from byte 5, so a length of 1 yields null.
     */
    public static String doReadLog(int index)
    {
        byte[] reqData = new byte[8];
        byte[] resData = new byte[maxDataLen];
        String value = null;

        reqData[0] = (byte) 0xAB;
        reqData[1] = 2;
        reqData[2] = 0;
        reqData[3] = (byte)0xC0;
        reqData[4] = (byte)index;
        
        int reqDataLen = 5;
        int result = doCommand(reqData, reqDataLen, resData);
		if ((result <= 0)||(resData[0] != -69)||(resData[1] != 0))
			return null;

		int data_len = resData[2] & 0xff;
		data_len |= (resData[3]<<8) & 0xff00;
		data_len--;
		if(data_len>0)
			value = MyUtil.binToHex(resData, 5, data_len);
		return value;    	
    }
    
    /**
     * The type byte packs module into the high nibble and the encryption flag into bit 0, so
     * module 2 encrypted gives 0x21; only the low 4 bits of module survive the byte cast.
     */
    public static String doCosCommand(byte module, boolean bEncryption, byte[] tlv)
    {
	    byte[] reqData = new byte[maxDataLen];
	    byte[] resData = new byte[maxDataLen];
	    
	    byte dataType;
		if(bEncryption)
			dataType = (byte)(module<<4 | 1);
		else
			dataType = (byte)(module<<4);
	    
	    reqData[0] = -95;	// 0xa1;
	    reqData[1] = dataType;
	    reqData[2] = (byte)(tlv.length&0x00ff) ;
	    reqData[3] = (byte)((tlv.length>>8)&0x00ff);
	    System.arraycopy(tlv, 0, reqData, 4, tlv.length);
	    
	    int reqDataLen = tlv.length + 4;
	    int result = doCommand(reqData, reqDataLen, resData);
		if ((result<=0)||(resData[0] != -79)||(resData[1] != 0))
			return null;
		
		int data_len = resData[3] & 0xff;
		data_len |= resData[4]<<8 & 0xff00;
		
		if (data_len == 0)
			return null;
    
		return MyUtil.binToHex(resData, 5, data_len);
    }
       
    /**
     * Same layout as doCosCommand with code 0xA3 and a plain 0/1 type byte; reply code 0xB3, data
     * length in bytes 3..4, data from byte 5.
     */
    public static String doIccCommand(boolean bEncryption, byte[] tlv)
    {
        byte[] reqData = new byte[maxDataLen];
        byte[] resData = new byte[maxDataLen];
        
        byte dataType;
        
		if(bEncryption)
			dataType = 1;
		else
			dataType = 0;
        
        reqData[0] = -93;
        reqData[1] = dataType;
        reqData[2] = (byte)(tlv.length&0x00ff) ;
        reqData[3] = (byte)((tlv.length>>8)&0x00ff);
        System.arraycopy(tlv, 0, reqData, 4, tlv.length);
        
        int reqDataLen = tlv.length + 4;
        int result = doCommand(reqData, reqDataLen, resData);
		if ((result <= 0)||(resData[0] != -77)||(resData[1] != 0))
			return null;
		
		int data_len = resData[3] & 0xFF;
		data_len |= (resData[4] << 8) & 0xFF00;
		
		if (data_len == 0)
			return null;
		
		return MyUtil.binToHex(resData, 5, data_len);
    }
    
    /**
     * Same as doIccCommand except for request code 0xA4 and reply code 0xB4.
     */
    public static String doEsamCommand(boolean bEncryption, byte[] tlv)
    {
        byte[] reqData = new byte[maxDataLen];
        byte[] resData = new byte[maxDataLen];
        
        byte dataType;
        
		if(bEncryption)
			dataType = 1;
		else
			dataType = 0;
        
        reqData[0] = -92;
        reqData[1] = dataType;
        reqData[2] = (byte)(tlv.length&0x00ff) ;
        reqData[3] = (byte)((tlv.length>>8)&0x00ff);
        System.arraycopy(tlv, 0, reqData, 4, tlv.length);
        
        int reqDataLen = tlv.length + 4;
        int result = doCommand(reqData, reqDataLen, resData);
		if ((result <= 0)||(resData[0] != -76)||(resData[1] != 0))
			return null;
		
		int data_len = resData[3] & 0xFF;
		data_len |= (resData[4] << 8) & 0xFF00;
		
		if (data_len == 0)
			return null;
		
		return MyUtil.binToHex(resData, 5, data_len);
    }
    
    /**
     * Wraps data as 0xA5, a length byte holding only the low 8 bits of len, then the bytes.
     * Returns the reply buffer on 0xB5 with status 0, otherwise null.
     */
    public static byte[] doDevCommand(byte[] data, int len)
    {
		byte[] reqData = new byte[maxDataLen];
	    byte[] resData = new byte[maxDataLen];

		if (len==0 || data==null)
			return null;
		
	    reqData[0] = -91;
	    reqData[1] = (byte)len;
		System.arraycopy(data, 0, reqData, 2, len);
		int reqDataLen = len + 2;
		int result = doCommand(reqData, reqDataLen, resData);
		if (result <= 0)
			return null;
		else if (resData[0] != -75)
			return null;
		else if (resData[1] != 0)
			return null;
	
		return resData;
    }


    /**
     * Like doDevCommand but with code 0xAC and a two-byte little-endian length, so len 300 is sent
     * as 0x2C 0x01; the reply must start 0xBC with status 0.
     */
    public static byte[] doObuCommand(byte[] data, int len)
    {
		byte[] reqData = new byte[maxDataLen];
        byte[] resData = new byte[maxDataLen];

		if (len==0 || data==null)
			return null;
		
        reqData[0] = -84;
        reqData[1] = (byte)(len&0x00ff);
        reqData[2] = (byte)((len>>8) & 0x00ff);
    	System.arraycopy(data, 0, reqData, 3, len);
    	int reqDataLen = len + 3;
    	int result = doCommand(reqData, reqDataLen, resData);
    	if (result <= 0)
    		return null;
    	else if (resData[0] != -68)
    		return null;
    	else if (resData[1] != 0)
    		return null;

    	return resData;
    }
    
    /**
     * Sends len bytes of apdu under code 0xA6 with a two-byte little-endian length, so apdu must
     * hold at least len bytes; returns the reply buffer on 0xB6 with status 0.
     */
    public static byte[] doAuthenticate(int len, byte[] apdu)
    {
    	byte[] reqData = new byte[maxDataLen];
        byte[] resData = new byte[maxDataLen];

		reqData[0] = -90;
		reqData[1] = (byte)(len&0x00ff);
		reqData[2] = (byte)((len>>8) & 0x00ff);
		System.arraycopy(apdu, 0, reqData, 3, len);

		int reqDataLen = len + 3;
        int result = doCommand(reqData, reqDataLen, resData);
        if (result <= 0)
        	return null;
        else if (resData[0] != -74)
        	return null;
        else if (resData[1] != 0)
        	return null;
        return resData;
    }

    /**
     * Query 0xC1 through doManuCommand; the reply echoes the sub-code at byte 3, and the two bytes
     * after it are returned as hex.
     */
    public static String Gd_readVerId()
    {
        byte[] data;
        byte[] version;
        int len;
        
        len = 1;
        data = new byte[len];
        data[0] = -63;	//0xc1
        version = doManuCommand(data, len);
        if (version==null)
            return null;
        else if (version[3] != -63)
            return null;
        else
            return MyUtil.binToHex(version, 4, 2);
    }

    /**
     * Same frame layout as doAuthenticate with code 0xA7 and reply code 0xB7.
     */
    public static byte[] Gd_updateCert(int len, byte[] apdu)
    {
        byte[] reqData = new byte[maxDataLen];
        byte[] resData = new byte[maxDataLen];

    	reqData[0] = -89;
    	reqData[1] = (byte)(len&0x00ff);
    	reqData[2] = (byte)((len>>8) & 0x00ff);
    	System.arraycopy(apdu, 0, reqData, 3, len);

    	int reqDataLen = len + 3;
        int result = doCommand(reqData, reqDataLen, resData);
        if (result <= 0)
            return null;
        else if (resData[0] != -73)
            return null;
        else if (resData[1] != 0)
            return null;
        return resData;
    }

    /**
     * Request 0xA8 alone; the reply must start 0xB8 with status 0.
     */
    public static byte[] doEsamReset()
    {
    	byte[] resData;
    	byte[] reqData = new byte[1]; 
    	int reqDataLen = 1;
    	 
    	resData = new byte[maxDataLen];
    	reqData[0] = -88;
    	
    	int result = doCommand(reqData, reqDataLen, resData);
    	
    	if (result <= 0)
    		resData = null;
    	else if (resData[0] != -72)
    		resData = null;
    	else if (resData[1] != 0)
    		resData = null;
    	
    	return resData;
    }
    
    /**
     * Wraps data as 0xAE, one length byte, then the bytes; returns the reply buffer on 0xBE with
     * status 0. Its callers read the echoed sub-code at byte 3 and results from byte 4.
     */
    public static byte[] doManuCommand(byte[] data, int len)
    {
    	byte[] reqData = new byte[maxDataLen];
        byte[] resData = new byte[maxDataLen];

    	if (len==0 || data==null)
    		return null;
    	
        reqData[0] = -82;
        reqData[1] = (byte)len;
        System.arraycopy(data, 0, reqData, 2, len);
        int reqDataLen = len + 2;
        int result = doCommand(reqData, reqDataLen, resData);
        if (result <= 0)
            return null;
        else if (resData[0] != -66)
            return null;
        else if (resData[1] != 0)
            return null;

		return resData;
    }

    /**
     * Sends len bytes of apdu under 0xAF with a two-byte little-endian length. Returns -1 when no
     * reply arrives or the code is not 0xBF; otherwise returns the unsigned status byte, so 0
     * means success.
     */
    private static int doUpdate(int len, byte[] apdu)
    {
        byte[] reqData = new byte[maxDataLen];
        byte[] resData = new byte[maxDataLen];

    	int reqDataLen = len+3;
    	reqData[0] = -81;
    	reqData[1] = (byte)(len&0x00ff);
    	reqData[2] = (byte)((len>>8) & 0x00ff);
    	System.arraycopy(apdu, 0, reqData, 3, len);

	    int result = doCommand(reqData, reqDataLen, resData);
	    if (result <= 0)
    		return -1;
	    else if (resData[0] != -65)
    		return -1;
	    else
    		return resData[1]&0xff;
    }

    
    /**
     * Sends sub-command 0xC0 with the LED number, a count and the interval as four little-endian
     * bytes (500 becomes F4 01 00 00); true when doObuCommand gets a valid reply.
     */
    public static boolean obu_flashLight(byte ledNo, byte num, int interval)
    {
        byte[] data = new byte[7];
        int len = 7;
    
        data[0] = -64;  // 0xc0
        data[1] = ledNo;
        data[2] = num;
        data[3] = (byte)(interval&0x00ff);
        data[4] = (byte)((interval>>8) & 0x00ff);
        data[5] = (byte)((interval>>16) & 0x00ff);
        data[6] = (byte)((interval>>24) & 0x00ff);
        byte[] resp = doObuCommand(data, len);

        return (resp!=null);
    }
    
    /**
     * Returns reply byte 5 as a signed value, or -1 on failure, so a status byte of 0xFF also
     * reads as -1.
     */
    public static int obu_getObuLightStatus(byte ledNo)
    {
        byte[] data = new byte[2];
        int len = 2;
        
        data[0] = -63; // 0xc1
        data[1] = ledNo;
        byte[] resp = doObuCommand(data, len);
    
        return (resp==null ? -1 : resp[5]);
    }
    
    /**
     * Only the sub-code byte goes out because len is 1; the result is read from byte 5 as in
     * obu_getObuLightStatus.
     */
    public static int obu_getObuTamperStatus()
    {
        byte[] data = new byte[2];
        int len = 1;
        
        data[0] = -62; // 0xc2
        byte[] resp = doObuCommand(data, len);
        return (resp==null ? -1 : resp[5]);
    }
    
    /**
     * Reply bytes 2..3 hold a length one larger than the data, so data_len-1 bytes from byte 5 are
     * hex-encoded; null on failure or zero length.
     */
    public static String obu_getObuSysInfo()
    {
        String value = null;
        byte[] data = new byte[1];
        int len = 1;
        
        data[0] = -61; // 0xC3
        byte[] resp = doObuCommand(data, len);
        if (resp != null)
        {		
    		int data_len = resp[2] & 0xff;
    		data_len |= (resp[3]<<8) & 0xff00;
            if(data_len!=0)
                value = MyUtil.binToHex(resp, 5, data_len-1);
        }
    
        return value;
    }
    
    /**
     * Sends sub-command 0xC5 and the number through doDevCommand; only two of the three buffer
     * bytes are sent.
     */
    public static boolean selectEsam(byte EsamNo)
    {
        byte[] data = new byte[3];
        int len = 2;
        
    	data[0] =  -59; // 0xC5
        data[1] = EsamNo;
        byte[] resp = doDevCommand(data, len);
        return (resp!=null);
    }
    
    /**
     * Sends 0xC6 and the string's bytes in the platform default charset. When reply byte 2 is at
     * least 17, returns 16 bytes from byte 4 as hex, otherwise null.
     */
    public static String getAuthMd5(String rand)
    {
        int len = rand.getBytes().length + 1;
        byte[] data = new byte[len];

        data[0] = -58; // 0xC6
        System.arraycopy(rand.getBytes(), 0, data, 1, len-1);
        byte[] resp = doDevCommand(data, len);
        
        return ((resp!=null&&resp[2]>=17) ? MyUtil.binToHex(resp, 4, 16) : null);
    }

    /**
     * Sends 0xA5 01 C7, the frame doDevCommand would build, but also accepts a reply with nonzero
     * status. Returns 1 if that status is 0 or a follow-up doIccReset succeeds, 0 if the reset
     * fails, and -1 without a 0xB5 reply. The reset runs only after the first doCommand has
     * released the busy flag.
     */
    public static int checkCpuCard()
    {
        int ret = -1;
        byte[] reqData = new byte[3];
        byte[] resData = new byte[maxDataLen];
        int result;

        reqData[0] = -91;
        reqData[1] = 1;
        reqData[2] = (byte)0xc7;
        
        int reqDataLen = 3;
        result = doCommand(reqData, reqDataLen, resData);
        if ( result>0 && resData[0]==-75)
            ret = (resData[1]==0 ? 1 : (doIccReset()==null ? 0 : 1));

		return ret;
	}
    
    /**
     * Sends 0xA5 02 C8 and the module number as one command; the reply must be 0xB5 with status 0.
     */
    public static byte[] doModuleReset(byte moduleNo)
    {
        byte[] reqData = new byte[4]; 
        byte[] resData = new byte[maxDataLen];
        
        reqData[0] = -91;  //0xa5
        reqData[1] = 2;
        reqData[2] = -56;    //0xC8
        reqData[3] = moduleNo;
        
        int reqDataLen = 4;
        int result = doCommand(reqData, reqDataLen, resData);
        if (result <= 0)
            resData = null;
        else if (resData[0] != -75)
            resData = null;
        else if (resData[1] != 0)
            resData = null;
        
        return resData;    	
    }

    /**
     * Sends 0xC8 followed by the bytes MyUtil.stringToByte gives for sDeviceId; len is the
     * string's character count plus one.
     */
    public static boolean writeDeviceId(String sDeviceId)
    {
        byte[] data;
        
        int len = sDeviceId.length()+1;
        data = new byte[len];
        data[0] = (byte)0xc8;
        byte[] bin = MyUtil.stringToByte(sDeviceId);	
    	System.arraycopy(bin, 0, data, 1, bin.length);
    	byte[] resp = doManuCommand(data, len);
        
        return (resp!=null);    	
    }
 
    /**
     * Uses sub-code 0xC0; the reply must echo 0xC0 at byte 3, and 16 bytes from byte 4 go through
     * MyUtil.byteToString.
     */
    public static String readDeviceId()
    {
        byte[] data;
        byte[] deviceId;
        int len;
        
        len = 1;
        data = new byte[len];
        data[0] = -64;	//0xC0
        deviceId = doManuCommand(data, len);
        if(deviceId==null)
        	return null;
        else if(deviceId[3]!=-64)
        	return null;
        else
        	return MyUtil.byteToString(deviceId, 4, 16);
    }


    /**
     * Uses sub-code 0xC6 and returns 6 reply bytes from byte 4 as colon-separated hex pairs, so
     * 001122334455 becomes 00:11:22:33:44:55.
     */
    public static String readMac()
    {
        byte[] data;    
        byte mac[];
        int len;
        
        len = 1;
        data = new byte[len];
        data[0] = -58;	// 0xC6
        mac = doManuCommand(data, len);
        if (mac == null)
        	return null;
        else if(mac[3] != -58)
        	return null;
        else
        {
        	String temp = MyUtil.binToHex(mac, 4, 6);  // 12 hex digits
        	return temp.substring(0,2) + ":"
        			+ temp.substring(2,4) + ":"
        			+ temp.substring(4,6) + ":"
        			+ temp.substring(6,8) + ":"
        			+ temp.substring(8,10) + ":"
        			+ temp.substring(10);
        
        }		
    }

    /**
     * Sends 0xC7 and the first 6 bytes of macAddr, which must hold at least 6 bytes.
     */
    public static boolean writeMac(byte[] macAddr)
    {
        byte[] data;
        
        data = new byte[7];
        data[0] = -57;	// 0xC7
        System.arraycopy(macAddr, 0, data, 1, 6);
        byte[] resp = doManuCommand(data, data.length);
        
        return (resp!=null);    	
    }
    
    /**
     * Uses sub-code 0xCC; up to 100 bytes from byte 4 are turned into text by MyUtil.byteToString.
     */
    public static String readVersion()
    {
        byte[] data;
        byte[] version;
        int len;
        
        len = 1;
        data = new byte[len];
        data[0] = -52;	//0xCC
        version = doManuCommand(data, len);
        if (version==null)
            return null;
        else if (version[3] != -52)
            return null;
        else
            return MyUtil.byteToString(version, 4, 100);
    }
    
    /**
     * Returns reply byte 4 after an echoed 0xC2, or 0 on failure, so a real value of 0 and a
     * failure look the same.
     */
    public static byte getElectricity()
    {
        byte[] data;
        int len;
        
        len = 1;
        data = new byte[len];
        data[0] = -62;	//0xc2
        byte[] resp = doManuCommand(data, len);
        if (resp==null)
            return 0;
        else if (resp[3] != -62)
            return 0;
        else
            return resp[4];    	
    }
    
    /**
     * Sends sub-code 0xC4; true when a reply with code 0xBE and status 0 arrives.
     */
    public static boolean clearCounter()
    {
        byte[] data;
        int len = 1;
        
        data = new byte[len];
        data[0] = -60;	//0xc4
        byte[] resp = doManuCommand(data, len);
        
        return (resp!=null);    	
    }

    /**
     * Builds by hand the frame doManuCommand would send for 0xCB; any reply counts, without
     * checking its code or status.
     */
    public static boolean readerPowerOff()
    {
        byte[] reqData = new byte[3]; 
        byte[] resData = new byte[maxDataLen];
        
        reqData[0] = -82; //0xae
        reqData[1] = 1;
        reqData[2] = -53;	//0xcb
        
        int reqDataLen = 3;
       
        int result = doCommand(reqData, reqDataLen, resData);
        return result>0;
    }

    /**
     * Same as readerPowerOff with sub-code 0xC3.
     */
    public static boolean powerOff()
    {
        byte[] reqData = new byte[3]; 
        byte[] resData = new byte[maxDataLen];
        
        reqData[0] = -82; //0xae
        reqData[1] = 1;
        reqData[2] = -61;
        
        int reqDataLen = 3;
       
        int result = doCommand(reqData, reqDataLen, resData);
        return result>0;
    }
    
    /**
     * Same as readerPowerOff with sub-code 0xC5.
     */
    public static boolean reset()
    {
        byte[] reqData = new byte[3]; 
        byte[] resData = new byte[maxDataLen];
        
        reqData[0] = -82; //0xae
        reqData[1] = 1;
        reqData[2] = -59;
        
        int reqDataLen = 3;
       
        int result = doCommand(reqData, reqDataLen, resData);
        return result>0;
    }
    
    /**
     * Packs red and green into one byte and beep and lcd into the next, high nibble first, so red
     * 1 and green 2 give 0x12; only len 3 of the 4 buffer bytes are sent.
     */
    public static boolean doMMI(byte red, byte green, byte beep, byte lcd)
    {
        byte[] data;
        int len;
        
        len = 3;
        data = new byte[len+1];
        data[0] = -55;	//0xc9
        data[1] = (byte)((red<<4&0xf0) | green&0xf);
        data[2] = (byte)((beep<<4&0xf0) | lcd&0xf);
        byte[] resp = doManuCommand(data, len);
        
        return (resp!=null);
    }

    /**
     * Keeps only the low two bits of mode, so 5 is sent as 1.
     */
    public static boolean cardControl(byte mode)
    {
        byte[] data = new byte[3];
        int len;
        
        data[0] = -54;	//0xca
		data[1] = (byte)(mode&0x03);
		len = 2;
        byte[] resp = doManuCommand(data, len);
        
        return (resp!=null);
    }

    
    /**
     * Builds a 17-byte doUpdate payload: sub-code 0xC0, then address, total, checksum and segment
     * count via MyUtil.intToBytes. The address puts unitNo in the top 4 bits over the low 28 bits
     * of startAddr, so unit 2 with 0x00401000 gives 0x20401000.
     */
    public static int doUpdate1(int segmentNum, int unitNo, int startAddr, int total, int checksum)
    {

        int addr = ((unitNo<<28) | (startAddr&0x0fffffff));
        int len = 17; 
        byte[] apdu = new byte[17+3];
        
        apdu[0] = -64;
        System.arraycopy(MyUtil.intToBytes(addr), 0, apdu, 1, 4);
        System.arraycopy(MyUtil.intToBytes(total), 0, apdu, 5, 4);
        System.arraycopy(MyUtil.intToBytes(checksum), 0, apdu, 9, 4);
        System.arraycopy(MyUtil.intToBytes(segmentNum), 0, apdu, 13, 4);
        return doUpdate(len, apdu);
    }

    /**
     * Same layout as doUpdate1 with sub-code 0xC2 and a segment number in the last field.
     */
    public static int doUpdate2(int segmentNo, int unitNo, int startAddr, int total, int checksum)
    {
        int addr = ((unitNo<<28) | (startAddr&0x0fffffff));
        int len = 17;
        byte[] apdu = new byte[17+3];
        
        apdu[0] = -62;
        System.arraycopy(MyUtil.intToBytes(addr), 0, apdu, 1, 4);
        System.arraycopy(MyUtil.intToBytes(total), 0, apdu, 5, 4);
        System.arraycopy(MyUtil.intToBytes(checksum), 0, apdu, 9, 4);
        System.arraycopy(MyUtil.intToBytes(segmentNo), 0, apdu, 13, 4);
        return doUpdate(len, apdu);
    }

    /**
     * Sends buffer in pieces of at most maxPacketLen bytes, each as 0xC1, a little-endian 16-bit
     * piece number from 0, then the data. 1000 bytes at 512 per piece go as piece 0 (512) and
     * piece 1 (488). Each piece is tried at most twice, and the loop stops at the first piece
     * failing both. maxPacketLen must be 1..517 to fit apdu.
     */
    public static int doUpdate3(byte[] buffer, int maxPacketLen)
    {
        if (buffer==null)
            return -1;
        
        byte[] apdu = new byte[512 + 8];
        int ret = 0;
        int total = buffer.length;       
        int packageId = 0;
        int index = 0;

        while (total>0)
        {
            apdu[0] = -63;	// 0xc1
            apdu[1] = (byte)(packageId&0xff);
            apdu[2] = (byte)((packageId>>8)&0xff);
            packageId ++;
            int len = (total>maxPacketLen) ? maxPacketLen : total;
            
            System.arraycopy(buffer, index, apdu, 3, len);
            for (int i = 0; i < 2; i++)
            {
                ret = doUpdate(len + 3, apdu);
                if (ret == 0)
                    break;
                MyUtil.writeLog("doUpdate: resend");
            }
            if (ret != 0)
                break;
            
            total -= len;
            index += len;
        }

        if (ret==0)
            return 0;

        return ret;
    }

    /**
     * Same query as Gd_readVerId (sub-code 0xC1), but returns 16 bytes from byte 4 as text rather
     * than two as hex.
     */
    public static String sd_readSeId()
    {
        byte[] data;
        byte[] deviceId;
        int len;
        
        len = 1;
        data = new byte[len];
        data[0] = -63;	//0xc1
        deviceId = doManuCommand(data, len);
        if(deviceId==null)
            return null;
        else if(deviceId[3]!=-63)
            return null;
        else
            return MyUtil.byteToString(deviceId, 4, 16);   	
    }
    
    /**
     * Sends 0xA7, a one-byte length and the key bytes; true only for reply code 0xB7 with status
     * 0. Uses the same request code as Gd_updateCert but with a one-byte length field.
     */
    public static boolean sd_updateKey(byte[] key, int len)
    {
        boolean result = false;
        byte[] reqData = new byte[maxDataLen];
        byte[] resData = new byte[maxDataLen];
        int ret;

        if((len == 0) || (key == null))
        {
            return result;
        }

        reqData[0] = -89;	//0xa7
    	reqData[1] = (byte)len;
    	System.arraycopy(key, 0, reqData, 2, len);
    	int reqDataLen = len + 2;
        ret = doCommand(reqData, reqDataLen, resData);
        if (ret > 0)
        {
        	if ((resData[0] == -73) && (resData[1] == 0))
                return true;
        }
        return result;
    }


}
