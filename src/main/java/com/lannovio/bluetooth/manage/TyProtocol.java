/*
 * Implements a framed request/response protocol to a device over a BLE GATT characteristic, and
 * keeps all connection and framing state in static fields. A command runs doCommand →
 * doPassThroughCommand → buildBleFrame, which splits the payload into small checksummed packets
 * and writes them with bleSendData. recvFrame and recvBleFrame then rebuild the reply from bytes
 * that ringWrite pushed into the ring buffer. setHandle must supply the GATT connection before any
 * command, and doShakeHands in mode 0 can replace the packet and payload limits used by later
 * frames. Results reach callers as return codes, as the status byte in mFrameStatus, and through
 * BleApi.gRetStatus.
 */
package com.lannovio.bluetooth.manage;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import etc.obu.data.ReturnStatus;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class TyProtocol {

	/**
	 * Largest payload for one command or reply, summed over all its packets; a mode-0 handshake
	 * reply can overwrite it.
	 */
	private  static int maxDataLen = 1140;
	/**
	 * Size of the receive scratch buffer for one packet; it also bounds raw frames in
	 * doTestCommand (length must be under 20).
	 */
	private  static int maxFrameLen = 20;
	/**
	 * Payload bytes per packet; with 6 bytes of header and checksum, a full packet is 19 bytes and
	 * fits in maxFrameLen.
	 */
	private  static int maxPgkDataLen = 13;
	/**
	 * Device-side timeout value sent in the mode-0 handshake; setParameter keeps it in [30,80].
	 */
	private  static int mBleTimeOut = 30;
	private  static byte bOsFlag = 0x00;
	/**
	 * Receive timeout in ms for a whole reply; setParameter keeps it in [1000,10000].
	 */
	private  static int mBleRecvTimeout = 5*1000;
	/**
	 * When true, buildBleFrame sets bit 0x40 in byte 1 of each packet; doPassThroughCommand sets
	 * it per command.
	 */
	private  static boolean mEncode = false;
	
	/**
	 * bleSendData clears this before each write and polls it; SendDataSuccess sets it.
	 */
	private  static boolean bSendDataSucc = false;
	/**
	 * Guards against overlapping commands: doCommand takes it with compareAndSet and frees it in
	 * finally.
	 */
	private  static final AtomicBoolean bDoCommand = new AtomicBoolean(false);
	
	static BluetoothGatt mBluetoothGatt = null;

	/**
	 * Receive bytes arrive here through ringWrite and are consumed by recvBleFrame.
	 */
	private static RingBuf ring = new RingBuf();
	/**
	 * Sequence number of the current command, cycling 1..15 then 0; replies must carry the same
	 * value.
	 */
	private static int mFrameNum = 0;	
	/**
	 * Status byte (byte 2) from the first packet of the latest reply; -1 while a receive is still
	 * in progress.
	 */
	public static byte mFrameStatus = 0;
	
	/**
	 * Installs the connection, drops any buffered bytes and frees the command guard, so a new link
	 * starts with no pending state.
	 */
	public static void setHandle(BluetoothGatt mBtGatt){
		mBluetoothGatt = mBtGatt;
		initRing();
		bDoCommand.set(false);
	}
	
	/**
	 * @param params params[0]: 接收超时 [1000,10000] ms; params[1]: 蓝牙超时 [30,80]
	 */
	public static void setParameter(int[] params){
		// params needs at least one element. An out-of-range receive timeout falls back to 2000
		// ms, not to the 5000 ms default of the field.
		if(params[0]<1000||params[0]>10000)
			mBleRecvTimeout = 2000;
		else
			mBleRecvTimeout = params[0];
		
		// A missing second element is accepted and resets the device timeout to 30.
		if(params.length<2||params[1]<30||params[1]>80)
			mBleTimeOut = 30;
		else
			mBleTimeOut = params[1];
	}

	/**
	 * 初始化环形缓冲区
	 */
	public static void initRing(){
		ring.initRing();
	}
	/**
	 * 写环形缓冲区
	 */
	public static int ringWrite(byte[] data, int start, int len){
		// Always returns 0, whatever ring.ringWrite does with the data.
		ring.ringWrite(data, start, len);
		return 0;
	}

	/**
	 * 获得环形缓冲区内数据大小
	 */
	private static int ringSize(){
		return ring.ringSize();
	}

	/**
	 * 读环形缓冲区
	 */
	private static int ringRead(byte[] data, int start, int len){
		return ring.ringRead(data, start, len);
	}

	/**
	 * 获得校验码
	 */
	private static byte GetBcc(byte[] data,int len){
		// XOR of the first len bytes. For example {0x33,0x01} gives 0x32. Both sender and receiver
		// cover every byte before the checksum.
		int i;
		byte bcc=0;
		for(i=0;i<len;i++){
			bcc = (byte)(data[i] ^ bcc);
		}
		return bcc;
	}
	
	/**
	 * 接收命令帧
	 */
	public static int recvFrame(byte[] data){
		// Retries recvBleFrame on framing, sequence or checksum errors (-3, -4) until
		// mBleRecvTimeout has passed overall. A -2 from recvBleFrame ends at once.
		int result = 0;
		int timeout = mBleRecvTimeout;
		long time1 = System.currentTimeMillis();
		do{
			result = recvBleFrame((byte)mFrameNum,data);
			if(result>=0)
				return result;
			if(result==-2)
			{
				MyUtil.writeLog("recvFrame: timeout");
				return result;
			}
			long time2 = System.currentTimeMillis();
			// Bytes consumed by a failed attempt are gone, so each retry resynchronises on the
			// next 0x33 byte.
			if(time2-time1>timeout){
				BleApi.gRetStatus.setStatus(ReturnStatus.RECV_TIMEOUT, 0);
				return -2;
			}
		}while(true);
	}

	/**
	 * 接收蓝牙设备返回帧 
	 */
	public static int recvBleFrame(byte seqNum, byte[] data){
		// Packet layout: 0x33, sequence byte (0x80 = first packet), status or command, packets
		// remaining (0 = last), payload length, payload, XOR checksum.
		byte[] frameBuf = new byte[maxFrameLen];
		int oldpgkindex = 0;
		int pgkIndexFlag = 0;
		int dataPointer = 0;
		boolean bExistFristFrame = false;
		int timeout = mBleRecvTimeout;
		int pgklen,pgkindex;
		int readLen;
		byte checkSum;
		long time1 = System.currentTimeMillis();
		
		mFrameStatus = -1;
		frameLoop:
		while(true){
			// Bytes before a 0x33 start byte are dropped one at a time. When the buffer is empty
			// it sleeps 30 ms before checking the timeout.
			readLen = ringRead(frameBuf,0,1);
			if(readLen>0){
				if(frameBuf[0]==0x33){
					while(ringSize()<5){
						MyUtil.delayms(10);
						long time2 = System.currentTimeMillis();
						if(time2-time1>timeout){
							BleApi.gRetStatus.setStatus(ReturnStatus.RECV_TIMEOUT, 0);
							return -2;
						}
					}
					// These 5 bytes are header bytes 1–4 plus byte 5, which is the first payload
					// byte or, when the payload is empty, the checksum.
					readLen = ringRead(frameBuf,1,5);
					if(readLen!=5){
						BleApi.gRetStatus.setStatus(ReturnStatus.RECV_LENERR, 0);
						return -3;
					}
					pgklen = (frameBuf[4]&0xff);
					// Rejecting long payloads keeps 6+pgklen within the 20-byte frameBuf.
					if(pgklen>maxPgkDataLen){
						BleApi.gRetStatus.setStatus(ReturnStatus.RECV_LENERR, 0);
						return -3;
					}
					if(pgklen>0){
						do{
							if(ringSize()<pgklen){
								MyUtil.delayms(10);
								long time2 = System.currentTimeMillis();
								if(time2-time1>timeout){
									BleApi.gRetStatus.setStatus(ReturnStatus.RECV_TIMEOUT, 0);
									return -2;
								}
								continue;
							}
							break;
						}while(true);
						// Reads the rest from offset 6, so the buffer holds 6+pgklen bytes, ending
						// with the checksum.
						readLen = ringRead(frameBuf,6,pgklen);
						if(readLen!=pgklen){
							BleApi.gRetStatus.setStatus(ReturnStatus.RECV_LENERR, 0);
							return -3;
						}
					}
					MyUtil.writeLog("recv frame:"+MyUtil.binToHex(frameBuf, 0, 6+pgklen));
					// Only the top bit is masked off here, so bit 0x40 must also match the
					// expected number.
					if((frameBuf[1]&0x7f)!=seqNum){
						BleApi.gRetStatus.setStatus(ReturnStatus.RECV_LENERR, 0);
						return -3;
					}
					checkSum = GetBcc(frameBuf,5+pgklen);
					if(frameBuf[5+pgklen]!=checkSum){	
						BleApi.gRetStatus.setStatus(ReturnStatus.CRC_ERR, 0);
						MyUtil.writeLog("receive frame checksum err:("+checkSum+","+frameBuf[5+pgklen]+")");
						return -4;
					}

					// Counts down to 0 across packets. A 30-byte reply comes as indexes 2, 1, 0
					// carrying 13, 13 and 4 bytes.
					pgkindex = frameBuf[3]&0x7f;

					// A first packet restarts reassembly and records the reply status, even if
					// earlier packets were collected.
					if((frameBuf[1]&0x80)==0x80){
						pgkIndexFlag = 0;
						oldpgkindex = frameBuf[3]&0x7f;
						mFrameStatus = frameBuf[2];
						bExistFristFrame = true;
						dataPointer = 0;
					}
					else{
						// A packet without a first packet is skipped, and the wait shrinks to 2 s
						// for a fresh first packet. If the skipped packet was the last one, the
						// reply is lost.
						if(bExistFristFrame == false){
							MyUtil.writeLog("lost frist frame");
							timeout = 2000;
							time1 = System.currentTimeMillis();
							if(pgkindex!=0)
								continue frameLoop;
							BleApi.gRetStatus.setStatus(ReturnStatus.RECV_LENERR, 0);
							return -3;
						}

						// pgkIndexFlag: 0 = next packet in order, so append; 1 = same index as
						// before, a duplicate, so drop; 2 = an index was skipped, so fail.
						if(oldpgkindex != 0){
							if(oldpgkindex == pgkindex )
								pgkIndexFlag = 1;
							else{
								if(oldpgkindex == pgkindex+1)
									pgkIndexFlag = 0;
								else
									pgkIndexFlag = 2;
							}
						}
						oldpgkindex = pgkindex;
					}

					if(pgkIndexFlag == 0){
						// Stops a reply from overflowing the caller's data array, which is sized
						// maxDataLen.
						if((dataPointer+pgklen)>maxDataLen){
							BleApi.gRetStatus.setStatus(ReturnStatus.RECV_LENERR, 0);
							return -3;
						}
						System.arraycopy(frameBuf, 5, data, dataPointer, pgklen);
						dataPointer += pgklen;
					}
					else if(pgkIndexFlag == 2){
						BleApi.gRetStatus.setStatus(ReturnStatus.RECV_LENERR, 0);
						MyUtil.writeLog("lost packet!");
						return -3;
					}
					// After each accepted packet the next one must arrive within 1 s.
					timeout = 1000;
					time1 = System.currentTimeMillis();

					// 最后一包的序号为0，之前的包继续接收
					if(pgkindex != 0)
						continue frameLoop;

					MyUtil.writeLog("recv frame:"+MyUtil.binToHex(data, 0, dataPointer));
					System.out.println("recvBleFrame: len = "+dataPointer);

					return dataPointer;
				}
			}
			else{
				MyUtil.delayms(30);
			}
						
			long time2 = System.currentTimeMillis();
			if(time2-time1>timeout){
				BleApi.gRetStatus.setStatus(ReturnStatus.RECV_TIMEOUT, 0);
				return -2;
			}
		}
	}

	/**
	 * 构建蓝牙协议包
	 */
	private static boolean buildBleFrame(byte cmd, byte[] data, int len){
		int pgkindex = 1;
		int pgknum;
		int pgklen;
		int dataPointer = 0;
		byte[] frameBuf;
		System.out.println("buildBleFrame: cmd = "+cmd+",len = "+len);
		// Clears stale bytes before sending so the receive path only sees the reply to this
		// command.
		initRing();
		
		if(len>maxDataLen){
			BleApi.gRetStatus.setStatus(ReturnStatus.PARA_INVALID, 0);
			return false;
		}
		// An empty payload still needs one packet. Otherwise it is ceil(len/13): 27 bytes → 3
		// packets.
		if(len==0)
			pgknum = 1;
		else{
			pgknum = len/maxPgkDataLen;
			if(len%maxPgkDataLen!=0)
				pgknum++;
		}
		
		mFrameNum++;
		if(mFrameNum>15)
			mFrameNum = 0;

		do{
			if(pgkindex<pgknum)
				pgklen = maxPgkDataLen;
			else{
				// Size of the last packet. For len 26 it is 26%13 = 0, replaced by 13; for len 0
				// it stays 0.
				pgklen = len%maxPgkDataLen;
				if((pgklen==0)&&(len>0))
					pgklen = maxPgkDataLen;
			}

			frameBuf = new byte[pgklen+6];
			frameBuf[0] = 0x33;
			if(pgkindex==1)
				frameBuf[1] = (byte)(0x80|mFrameNum);
			else
				frameBuf[1] = (byte)mFrameNum;
			if(mEncode)
				frameBuf[1] |= 0x40;
			frameBuf[2] = cmd;
			// Remaining-packet count, so the last packet carries 0; recvBleFrame uses this to end
			// reassembly.
			frameBuf[3] = (byte)((pgknum-pgkindex)&0x7f);
			frameBuf[4] = (byte)pgklen;

			if(pgklen>0)
				System.arraycopy(data, dataPointer, frameBuf, 5, pgklen);
			dataPointer += pgklen;
			frameBuf[5+pgklen] = GetBcc(frameBuf,5+pgklen);

			// Any failed packet write aborts the whole command.
			if(!bleSendData(frameBuf))
				return false;
		}while((++pgkindex)<=pgknum);

		return true;
	}

	/**
	 * 通道测试命令 
	 */
	public static int doTestCommand(byte[] data){
		byte[] databuf = new byte[maxDataLen];
		int result;
		byte status = -1;
		int len = data.length;
		// Takes a complete frame built by the caller. Length must be 1..19, byte 4 must equal
		// len-6, and the checksum must match. Codes: -4 bad start byte, -3 bad checksum, -1 other
		// rejects.
		if((len>=maxFrameLen)||(len==0))
			return status;
		if(data[0]!=0x33){
			status = -4;
		}
		else{
			if(data[4]==(byte)(len-6)){
				if(data[len-1]!=GetBcc(data,len-1)){
					status = -3;
				}
				else{
					// Uses the frame's own sequence number so recvFrame expects the matching
					// reply.
					mFrameNum = data[1]&0x0f;
					bleSendData(data);
					status = 0;
					// Waits for a reply only when the frame is marked as the last packet, and then
					// returns its status byte.
					if(data[3]==0x00){
						result = recvFrame(databuf);
						if(result<0)
							status = -2;
						else
							status = mFrameStatus;
					}
				}
			}
		}
		return status;
	}

	public static void SendDataSuccess(){
		bSendDataSucc = true;
	}
	
	/**
	 * 发送蓝牙数据包 
	 */
	private static boolean bleSendData(byte[] data){
		if(data==null)
			return false;
		// A null connection means no link; any other send error falls through to the GATT calls.
		if(mBluetoothGatt==null){
			BleApi.gRetStatus.setStatus(ReturnStatus.DISCONNECTED, 0);
			MyUtil.writeLog("Ble Disconnected");
			return false;
		}
		System.out.println("data.len="+data.length);
		int count = 0;
		bSendDataSucc = false;
		
		String kServiceUUID = "0000FF12-0000-1000-8000-00805F9B34FB"; 
		String kUUIDWriteCommand = "0000FF01-0000-1000-8000-00805F9B34FB"; 

		UUID kUUIDDeviceCommand = UUID.fromString(kServiceUUID);
		UUID writeUUID = UUID.fromString(kUUIDWriteCommand); 

		BluetoothGattService gattService =null;
		BluetoothGattCharacteristic btWriteGattChar = null;
		// Writes go to one fixed characteristic inside one fixed service.
		gattService =mBluetoothGatt.getService(kUUIDDeviceCommand);
		btWriteGattChar = gattService.getCharacteristic(writeUUID);	 
		btWriteGattChar.setValue(data); 
		
		// Up to two writes. After each it polls bSendDataSucc every 15 ms, up to 12 polls (about
		// 180 ms).
		for(count=0; count<2; count++){
			mBluetoothGatt.writeCharacteristic(btWriteGattChar);
			MyUtil.writeLog("send frame:"+MyUtil.binToHex(data, 0, data.length));
			int waitCount = 0;
			do{
				MyUtil.delayms(15);
				if(bSendDataSucc==true)
					break;
				if((waitCount++)>10)
					break;
			}while(true);
			if(bSendDataSucc==true){
				MyUtil.writeLog("wait "+((waitCount+1)*15)+"ms");
				return true;
			}
			MyUtil.writeLog("resend data");
		}
		return true;
	}

	/**
	 * 透传命令
	 */
	private static int doPassThroughCommand(boolean encode, byte cmd, byte[] reqData, int reqDataLen, byte[] resData){
		boolean ret;
		int result;
		transfer:{
			// reqData must hold reqDataLen bytes, and reqDataLen must be below maxDataLen.
			if((reqDataLen>0)&&(reqData.length<reqDataLen)){
				BleApi.gRetStatus.setStatus(ReturnStatus.PARA_INVALID, 0);
				result = -1;
				break transfer;
			}
			if(reqDataLen>=maxDataLen){
				BleApi.gRetStatus.setStatus(ReturnStatus.PARA_INVALID, 0);
				result = -1;
				break transfer;
			}

			// Only commands 0x02, 0x03, 0x12 and 0x13 may carry the 0x40 flag; all others have it
			// cleared.
			if((cmd==0x02)||(cmd==0x03)||(cmd==0x12)||(cmd==0x13))
				mEncode = encode;
			else
				mEncode = false;
			ret = buildBleFrame(cmd,reqData,reqDataLen);
			if(ret==false){
				result = -1;
				break transfer;
			}
					
			byte[] data = new byte[maxDataLen];
			result = recvFrame(data);
			if(result<0){
				break transfer;
			}
			// A non-zero low nibble in the status byte means the device refused the command: -4,
			// with resData left untouched.
			if((mFrameStatus&0x0f)!=0x00){
				result = -4;
				break transfer;
			}
			else{
				if(resData.length<result){
					BleApi.gRetStatus.setStatus(ReturnStatus.PARA_INVALID, 0);
					result = -1;
					break transfer;
				}
				else{
					System.arraycopy(data, 0, resData, 0, result);
					// Records the full status byte in gRetStatus once the reply is copied.
					BleApi.gRetStatus.setStatus(ReturnStatus.ACK_ERROR, (mFrameStatus&0xff));
				}
			}
		}
		
        return result;
    }

	/**
	 * 执行命令 
	 */
	public static int doCommand(boolean encode, byte cmd, byte[] reqData, int reqDataLen, byte[] resData){
		int busyCount = 0;
		// Tries 7 times, 100 ms apart (about 600 ms), before giving up with -10.
		while(!bDoCommand.compareAndSet(false, true)){			
			if(busyCount++>5){
				BleApi.gRetStatus.setStatus(ReturnStatus.BUSY, 0);
				MyUtil.writeLog("doCommand:busy, wait 500ms");
				return -10;
			}
			MyUtil.delayms(100);
		}
		try {
			return doPassThroughCommand(encode,cmd,reqData,reqDataLen,resData);
		} finally {
			// Frees the guard even if the command throws, so later commands are not locked out.
			bDoCommand.set(false);
		}
	}

	/**
	 * 握手命令 
	 */
	public static boolean doShakeHands(byte mode){
		boolean encode = false;
		byte[] reqData = new byte[8];
		byte[] resData = new byte[maxDataLen];
		int reqDataLen = 1;
		byte cmd = (byte)0x01;

		// Mode 0 proposes this side's limits, each 16-bit value low byte first: 13 → 0x0D,0x00 and
		// 1140 → 0x74,0x04. It also sends the timeout and OS flag.
		if(mode==0x00){
			reqDataLen = 7;
			reqData[0] = mode;
			reqData[1] = (byte)(maxPgkDataLen&0x00ff);
			reqData[2] = (byte)((maxPgkDataLen&0xff00)>>8);
			reqData[3] = (byte)(maxDataLen&0x00ff);
			reqData[4] = (byte)((maxDataLen&0xff00)>>8);
			reqData[5] = (byte)(mBleTimeOut&0xff);
			reqData[6] = bOsFlag;
		}
		else
			reqData[0] = mode;

		int result = doCommand(encode,cmd,reqData,reqDataLen,resData);
		if(result<0)
			return false;
		if((mFrameStatus&0x0f)!=0){
			return false;
		}
		if(mode==0x00){
			if(result>=5){
				// Adopts the device's reply as the limits for every later frame, which is why
				// handshaking should come before other commands.
				maxPgkDataLen = ((resData[0]&0x00ff)|((resData[1]<<8)&0xff00));
				maxDataLen = ((resData[2]&0x00ff)|((resData[3]<<8)&0xff00));
				mBleTimeOut = (resData[4]&0xff);
			}
		}

		return true;
	}

	/**
	 * 执行卡操作 
	 */
	public static byte[] doIccCommand(byte apduNum, byte[] apdu){		
		boolean encode = false;	
		byte[] reqData = new byte[maxDataLen];
		byte[] resData = new byte[maxDataLen];
		int reqDataLen = 0;
		int i;
		int pointer = 0;
		byte cmd = 0x03;

		reqData[0] = apduNum;
		// apdu holds apduNum entries, each a length byte followed by that many bytes. For entries
		// of 5 and 4 bytes, pointer = 6+5 = 11 and reqDataLen = 12.
		for(i=0;i<apduNum;i++)
			pointer += ((apdu[pointer]&0xff)+1);
		System.arraycopy(apdu, 0, reqData, 1, pointer);
		reqDataLen = pointer+1;

		i = doCommand(encode,cmd,reqData,reqDataLen,resData);
		// An empty reply counts as failure, as does a non-zero status nibble.
		if(i<=0)
			return null;
		if((mFrameStatus&0x0f)!=0){
			return null;
		}
		return resData;
	}

	/**
	 * 执行Esam卡操作
	 */
	public static byte[] doEsamCommand(byte apduNum, byte[] apdu){
		boolean encode = false;	
		byte[] reqData = new byte[maxDataLen];
		byte[] resData = new byte[maxDataLen];
		int reqDataLen = 0;
		int i;
		int pointer = 0;
		byte cmd = 0x02;

		reqData[0] = apduNum;
		// Same length-prefixed walk as doIccCommand; only the command code differs.
		for(i=0;i<apduNum;i++)
			pointer += ((apdu[pointer]&0xff)+1);
		System.arraycopy(apdu, 0, reqData, 1, pointer);
		reqDataLen = pointer+1;

		i = doCommand(encode,cmd,reqData,reqDataLen,resData);
		if(i<=0)
			return null;
		if((mFrameStatus&0x0f)!=0){
			return null;
		}			
		return resData;
	}

	/**
	 * 关闭读写器电源的命令
	 */
	public static boolean readerPowerOff(){
		boolean encode = false;	
		byte[] reqData = new byte[1];
		byte[] resData = new byte[maxDataLen];
		int reqDataLen = 0;
		byte cmd = 0x15;

		// Sends no payload, and only transport failure makes it false; the status nibble is not
		// checked.
		int result = doCommand(encode,cmd,reqData,reqDataLen,resData);
		if(result<0)
			return false;
		return true;
	}

	/**
	 * 关闭电源（握手模式1）
	 */
	public static boolean powerOff(){
		return doShakeHands((byte)0x01);
	}

	/**
	 * 选择ESAM卡
	 */
	public static boolean selectEsam(byte EsamNo){
		boolean encode = false;	
		byte[] reqData = new byte[1];
		byte[] resData = new byte[maxDataLen];
		int reqDataLen = 1;
		byte cmd = 0x09;

		reqData[0] = EsamNo;
		int result = doCommand(encode,cmd,reqData,reqDataLen,resData);
		if(result<0)
			return false;
		if((mFrameStatus&0x0F)!=0)
			return false;
		return true;
	}

	/**
	 * 设备ID写入命令
	 */
	public static boolean doWriteDeviceId(String sDeviceId){
		boolean encode = false;	
		byte[] reqData = new byte[16];
		byte[] resData = new byte[maxDataLen];
		int reqDataLen = 0;
		byte cmd = 0x16;
		
		byte[] bin = MyUtil.stringToByte(sDeviceId);
		// The device ID must convert to at most 16 bytes, or arraycopy throws.
		System.arraycopy(bin, 0, reqData, 0, bin.length);
		reqDataLen = bin.length;
		
		int result = doCommand(encode,cmd,reqData,reqDataLen,resData);
		if(result<0)
			return false;
		if((mFrameStatus&0x0f)!=0)
			return false;
		return true;
	}

	/**
	 * 设备ID读取命令
	 */
	public static String doReadDeviceId(){
		boolean encode = false;	
		byte[] reqData = new byte[1];
		byte[] resData = new byte[maxDataLen];
		int reqDataLen = 0;
		// Uses the same code as the write command; an empty payload makes it a read.
		byte cmd = 0x16;
		String str = null;
		
		int result = doCommand(encode,cmd,reqData,reqDataLen,resData);
		if(result<0)
			return null;
		// Any non-zero status gives null, as does a transport failure.
		if((mFrameStatus&0x0f)==0)
			str =  MyUtil.byteToString(resData, 0, 16);
		return str;
	}

	/**
	 * 读取Mac地址
	 */
	public static String doReadMac(){
		boolean encode = false;	
		byte[] reqData = new byte[1];
		byte[] resData = new byte[maxDataLen];
		int reqDataLen = 0;
		byte cmd = 0x17;
		
		int result = doCommand(encode,cmd,reqData,reqDataLen,resData);
		if(result<=0)
			return null;
		if((mFrameStatus&0x0f)!=0)
			return null;
		String ss = MyUtil.binToHex(resData, 0, 6);
		// Splits the 12 hex digits into colon-separated pairs: "0123456789AB" →
		// "01:23:45:67:89:AB".
		return ss.substring(0, 2)+":"+ss.substring(2, 4)+":"+ss.substring(4, 6)+":"+ss.substring(6, 8)+":"+ss.substring(8, 10)+":"+ss.substring(10);
	}

	/**
	 *写MAC地址
	 */
	public static boolean doWriteMac(byte[] macAddr){
		boolean encode = false;	
		byte[] reqData = new byte[6];
		byte[] resData = new byte[maxDataLen];
		int reqDataLen = 6;
		byte cmd = 0x17;
		
		System.arraycopy(macAddr, 0, reqData, 0, 6);
		
		int result = doCommand(encode,cmd,reqData,reqDataLen,resData);
		if(result<0)
			return false;
		if((mFrameStatus&0x0f)!=0)
			return false;
		return true;
	}
	
	/**
	 * 获取版本号
	 */
	public static String doReadVerId(){
		byte[] reqData = new byte[1];
		byte[] resData = new byte[maxDataLen];
		boolean encode = false;
		int reqDataLen = 0;
		byte cmd = 0x04;

		int result = doCommand(encode,cmd,reqData,reqDataLen,resData);
		if(result<=0)
			return null;
		if((mFrameStatus&0x0f)!=0x00)
			return null;
		// Only two reply bytes, at offsets 12 and 13, form the returned hex string.
		return MyUtil.binToHex(resData, 12, 2);
	}

	/**
	 * 获取设备软件版本 
	 */
	public static String doReadVersion(){
		byte[] reqData = new byte[1];
		byte[] resData = new byte[maxDataLen];
		boolean encode = false;
		int reqDataLen = 0;
		byte cmd = 0x14;

		int result = doCommand(encode,cmd,reqData,reqDataLen,resData);
		if(result<=0)
			return null;
		if((mFrameStatus&0x0f)!=0x00)
			return null;
		return MyUtil.byteToString(resData, 0, 100);
	}

	/**
	 * 设置关机延时 
	 */
	public static boolean setShutDownDelay(short delay){
		boolean encode = false;	
		byte[] reqData = new byte[2];
		byte[] resData = new byte[maxDataLen];
		int reqDataLen = 2;
		byte cmd = 0x18;

		// Little-endian: a delay of 300 (0x012C) is sent as 0x2C, 0x01.
		reqData[0] = (byte)(delay&0xff);
		reqData[1] = (byte)((delay>>8)&0xff);
		
		int result = doCommand(encode,cmd,reqData,reqDataLen,resData);
		if(result<0)
			return false;
		if((mFrameStatus&0x0f)!=0)
			return false;
		return true;
	}

	/**
	 * 控制指示灯（指示灯、蜂鸣、背光）
	 */
	public static boolean doMMI(byte red, byte green, byte beep, byte lcd){
		boolean encode = false;	
		byte[] reqData = new byte[2];
		byte[] resData = new byte[maxDataLen];
		int reqDataLen = 2;
		byte cmd = 0x05;

		// Packs two nibbles per byte, high nibble first: red=1, green=2 → 0x12. Bits above 4 in
		// each argument are dropped.
		reqData[0] = (byte)(((red<<4)&0xf0)|(green&0x0f));
		reqData[1] = (byte)(((beep<<4)&0xf0)|(lcd&0x0f));
		int result = doCommand(encode,cmd,reqData,reqDataLen,resData);
		if(result<0)
			return false;
		if((mFrameStatus&0x0f)!=0x00){
			return false;
		}
		return true;
	}

	/**
	 * 设置操作系统标志
	 */
	public static void setOsFlag(byte bFlag){		
		// Values other than 0 or 1 are ignored; the flag is only sent in the mode-0 handshake.
		if((bFlag==0)||(bFlag==1))
			bOsFlag = bFlag;
	}

	/**
	 * 获取蓝牙设备电量
	 */
	public static boolean getElectricity(byte[] electricity){
		boolean encode = false;	
		byte[] reqData = new byte[2];
		byte[] resData = new byte[maxDataLen];
		int reqDataLen = 0;
		byte cmd = 0x06;

		int result = doCommand(encode,cmd,reqData,reqDataLen,resData);
		if(result<=0)
			return false;
		if((mFrameStatus&0x0f)!=0x00){
			return false;
		}
		// A 1-byte reply still returns true but leaves electricity unchanged.
		if(result>=2){
			electricity[0] = resData[0];
			electricity[1] = resData[1];
		}
		return true;
	}

	/**
	 * 卡片控制命令
	 */
	@SuppressWarnings("null")
	public static byte[] cardControl(byte mode, byte flag){
		boolean encode = false;	
		byte[] reqData = new byte[2];
		byte[] resData = new byte[maxDataLen];
		int reqDataLen = 2;
		byte cmd = 0x07;

		reqData[0] = mode;
		reqData[1] = flag;
		int result = doCommand(encode,cmd,reqData,reqDataLen,resData);
		// Unlike most wrappers, an empty reply is accepted here and the zero-filled buffer is
		// returned.
		if(result<0)
			return null;
		if((mFrameStatus&0x0f)!=0x00){
			return null;
		}
		return resData;
	}

	/**
	 * 获取升级ISAM卡厂家编码参数
	 */
	public static byte[] readManufacturer(){
		boolean encode = false;	
		byte[] reqData = new byte[2];
		byte[] resData = new byte[maxDataLen];
		int reqDataLen = 0;
		byte cmd = 0x08;

		int result = doCommand(encode,cmd,reqData,reqDataLen,resData);
		if(result<=0)
			return null;
		if((mFrameStatus&0x0f)!=0x00){
			return null;
		}
		return resData;
	}
	/**
	 * ISAM卡升级
	 */
	public static int doUpdate1(int segmentNum, int unitNo, int startAddr, int total, int checksum){
		boolean encode = false;	
		byte[] reqData = new byte[16];
		byte[] resData = new byte[maxDataLen];
		int reqDataLen = 16;
		// Top 4 bits carry unitNo, low 28 carry startAddr: unitNo 2, startAddr 0x1000 →
		// 0x20001000.
		int addr = ((unitNo<<28)|(0x0fffffff&startAddr));
		byte cmd = 0x20;

		System.arraycopy(MyUtil.intToBytes(addr), 0, reqData, 0, 4);
		System.arraycopy(MyUtil.intToBytes(total), 0, reqData, 4, 4);
		System.arraycopy(MyUtil.intToBytes(checksum), 0, reqData, 8, 4);
		System.arraycopy(MyUtil.intToBytes(segmentNum), 0, reqData, 12, 4);

		int result = doCommand(encode,cmd,reqData,reqDataLen,resData);
		// -1 is a transport failure; otherwise the low status nibble, 0 meaning accepted.
		if(result<0)
			return -1;

		return (mFrameStatus&0x0f);
	}
	public static int doUpdate2(int segmentNo, int unitNo, int startAddr, int total, int checksum){
		boolean encode = false;	
		byte[] reqData = new byte[16];
		byte[] resData = new byte[maxDataLen];
		int reqDataLen = 16;
		int addr = ((unitNo<<28)|(0x0fffffff&startAddr));
		byte cmd = 0x22;

		System.arraycopy(MyUtil.intToBytes(addr), 0, reqData, 0, 4);
		System.arraycopy(MyUtil.intToBytes(total), 0, reqData, 4, 4);
		System.arraycopy(MyUtil.intToBytes(checksum), 0, reqData, 8, 4);
		System.arraycopy(MyUtil.intToBytes(segmentNo), 0, reqData, 12, 4);

		int result = doCommand(encode,cmd,reqData,reqDataLen,resData);
		if(result<0)
			return -1;
		
		return (mFrameStatus&0x0f);
	}
	public static int doUpdate3(byte[] buffer, int maxPacketLen){
		boolean encode = false;	
		byte[] reqData = new byte[maxDataLen];
		byte[] resData = new byte[maxDataLen];
		int reqDataLen = 0;
		int len = 0;
		byte cmd = 0x21;

		if(buffer==null)
			return -1;
		
		int total = buffer.length;
		int index = 0;
		byte seq = 0;
		int result = 0;
		// Sends buffer in chunks of maxPacketLen, each preceded by a sequence byte starting at 0.
		// maxPacketLen must be positive, and the chunk plus its sequence byte must stay under
		// maxDataLen.
		while(total>0){
   			if(total>maxPacketLen)
   				len = maxPacketLen;
   			else
   				len = total;
   			reqData[0] = (seq++);
   			System.arraycopy(buffer, index, reqData, 1, len);
   			reqDataLen = (len+1);
   			// 失败时重发一次
   			for(int retry=0; retry<2; retry++){
   				result = doCommand(encode,cmd,reqData,reqDataLen,resData);
   				if(result>=0)
   					break;
				MyUtil.writeLog("doUpdate: resend");
   			}
   			// Gives up after the second failed send of a chunk; a non-zero status nibble stops at
   			// once and is returned.
   			if(result<0)
   				return -1;
			if((mFrameStatus&0x0f)!=0){
				return (mFrameStatus&0x0f);
			}
   			total -= len;
   			index += len;
		}
		
		return 0;
	}
	/**
	 * ICC卡APDU操作方法 
	 */
	public static String proCommand(String command){
		String reponseCommand = null;
		if(command==null)
			return null;
		byte[] bin = MyUtil.hexToBin(command);
		byte[] apdu = new byte[bin.length+1];
		// Wraps a single APDU as one length-prefixed entry. The length byte only holds up to 255.
		apdu[0] = (byte)bin.length;
		System.arraycopy(bin, 0, apdu, 1, bin.length);
		byte apduNum = 1;

		byte[] resp = doIccCommand(apduNum,apdu);
		if(resp!=null){
			// The reply's APDU length is read from byte 1, and its bytes are hex-encoded from byte
			// 2 on.
			int apdulen = resp[1]&0xff;
			System.out.println("proCommand:apdulen = "+apdulen);
			reponseCommand = MyUtil.binToHex(resp, 2, apdulen);
		}
		return reponseCommand;
	}

	/**
	 * PSAM卡APDU操作方法 
	 */
	public static String samCommand(String command){
		String reponseCommand = null;
		if(command==null)
			return null;
		byte[] bin = MyUtil.hexToBin(command);
		byte[] apdu = new byte[bin.length+1];
		apdu[0] = (byte)bin.length;
		System.arraycopy(bin, 0, apdu, 1, bin.length);
		byte apduNum = 1;

		// Same wrapping as proCommand, sent with the ESAM command instead of the ICC one.
		byte[] resp = doEsamCommand(apduNum,apdu);
		if(resp!=null){
			int apdulen = resp[1]&0xff;
			System.out.println("samCommand:apdulen = "+apdulen);
			reponseCommand = MyUtil.binToHex(resp, 2, apdulen);
		}
		return reponseCommand;
	}	

}
