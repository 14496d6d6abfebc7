/*
 * Routes each OBU operation to one protocol implementation picked by the shared static mAreaFlag,
 * and builds card, contactless-card and firmware flows on those routed calls. Flag 0 selects
 * TyProtocol, 1 and 3 select GzProtocol, 2 selects GdProtocol and other values usually select
 * JxProtocol; several methods leave some flags unhandled and return a default instead. Batched
 * card commands go through composeTLV into one tagged frame, then cosCommand or mf1Command, and
 * decomposeTLV writes the replies back into the same String array. judgeResp then reads the
 * trailing status word of each reply into mSWStatus and gRetStatus. Most card flows reset the
 * contact card first, issue commands in a fixed order and return the last status word on failure.
 * UpdateBin keeps mUpdateCheckSum and mUpdateSegmentNo across calls so that sending the same image
 * again resumes at the first unsent segment.
 */
package com.lannovio.bluetooth.manage;

import android.bluetooth.BluetoothGatt;

import com.android.recharge.DES;

import etc.obu.data.CardConsumeRecord;
import etc.obu.data.CardOwner;
import etc.obu.data.CardTransactionRecord;
import etc.obu.data.ReturnStatus;
import etc.obu.util.AnalyzeHexFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

public class BleApi {

    /**
     * Selects the protocol family for every dispatch method here; 0, 1, 2 and 3 are tested by
     * value, and any other value takes the final else branch where a method has one.
     */
    public static byte mAreaFlag = 0;
	/**
	 * Shared status holder; judgeResp, Ty_proCommand and Ty_samCommand store each card status word
	 * they read in it as a COS_ERROR entry, successes included.
	 */
	public static ReturnStatus gRetStatus = new ReturnStatus();
	/**
	 * Checksum of the whole image last passed to UpdateBin; the next call compares against it to
	 * decide whether to resume or restart.
	 */
	public static int mUpdateCheckSum = 0;
	/**
	 * Index of the next segment UpdateBin will send; it is kept across calls and advances only
	 * after a segment is fully written.
	 */
	public static int mUpdateSegmentNo = 0;

    /**
     * Binds the GATT handle to the protocol for the current mAreaFlag, so the flag must be set
     * before this call. For flags 2 and above the handle goes to ProtoBufProtocol, and the busy
     * flag of GdProtocol (flag 2) or JxProtocol (others) is cleared too.
     */
    public static void setHandle(BluetoothGatt gatt) {
    	if (mAreaFlag == 0) {
    		TyProtocol.setHandle(gatt);
    	} else if (mAreaFlag == 1) {
    		GzProtocol.setHandle(gatt);
    	} else if (mAreaFlag == 2) {
    		ProtoBufProtocol.setHandle(gatt);
    		GdProtocol.clearBusyFlag();
    	} else if (mAreaFlag == 3) {
    		GzProtocol.setHandle(gatt);
    	} else {
    		ProtoBufProtocol.setHandle(gatt);
    		JxProtocol.clearBusyFlag();
    	}
    }

    /**
     * Hands bytes received from the device to the active protocol. Flags 0, 1 and 3 pass the whole
     * array from offset 0 to ringWrite, while flags 2 and above give it to
     * ProtoBufProtocol.recvProtoProcess; the protocol's int result is returned unchanged.
     */
    public static int ringWrite(byte[] data) {
    	int ret;
    	if (mAreaFlag == 0) {
    		ret = TyProtocol.ringWrite(data, 0, data.length);
    	} else if (mAreaFlag == 1 || mAreaFlag == 3) {
    		ret = GzProtocol.ringWrite(data, 0, data.length);
    	} else {
    		ret = ProtoBufProtocol.recvProtoProcess(data);
    	}
    	return ret;
    }

	/**
	 * Tells the active protocol that the last write to the device completed; flags 2 and above all
	 * go to ProtoBufProtocol.
	 */
	public static void SendDataSuccess() {
		if (mAreaFlag == 0) {
			TyProtocol.SendDataSuccess();
		} else if (mAreaFlag == 1 || mAreaFlag == 3) {
			GzProtocol.SendDataSuccess();
		} else {
			ProtoBufProtocol.SendDataSuccess();
		}
	}
    
	/**
	 * For flag 0 the frame status of TyProtocol is returned in place of an acknowledgement status;
	 * flag 2 reads GdProtocol and every flag above 3 reads JxProtocol.
	 */
	public static byte getAckStatus() {
		byte ret;
		if (mAreaFlag == 0) {
			ret = TyProtocol.mFrameStatus;
		} else if (mAreaFlag == 1 || mAreaFlag == 3) {
			ret = GzProtocol.mAckStatus;
		} else   if (mAreaFlag == 2) {
			ret = GdProtocol.mAckStatus;
		} else {
			ret = JxProtocol.mAckStatus;
		}
		return ret;
	}

	/**
	 * Returns the device version string, or null when no version can be read. For flag 0 the
	 * handshake is tried at most twice, and failing both returns null before any version read.
	 */
	public static String ObuConnect() {
		String sVer = null;
		
		if (mAreaFlag == 0) {
			
			boolean result = false;
			
			for (int i = 0; i < 2; i++) {
				result = TyProtocol.doShakeHands((byte)0);
				if (result) {
					break;
				}
			}

			if (result == false) {
				return null;
			}
		}

		// The loop body runs at most once because every path ends in break. After a failed first
		// read on a non-0 flag, an acknowledgement status of 0x91 switches to readVerId; otherwise
		// readVersion is tried once more.
		for (;;) {
			sVer = readVersion();
            if (sVer != null)
                break;

            if (mAreaFlag == 0)
            	break;
            
            if (getAckStatus() == (byte)0x91)
                sVer = readVerId();
            else
                sVer = readVersion();
            break;
        }
		
		// The device MAC is checked and possibly written only when a version was obtained, so a
		// failed connect leaves the device untouched.
		if (sVer != null) 
			writeMac();
		
		return sVer;
	}

	/**
	 * Only flags 1, 2 and 3 reach a protocol; flag 0 and flags above 3 return null.
	 */
	public static byte[] doAuthenticate(int dataLen, byte[] data) {
		byte[] resp = null;
		
		if (mAreaFlag == 0) {
		} else if (mAreaFlag == 1 || mAreaFlag == 3) {
			resp = GzProtocol.doAuthenticate(dataLen, data);
		} else if (mAreaFlag == 2) {
			resp = GdProtocol.doAuthenticate(dataLen, data);
		}
		
		return resp;
	}
	
	/**
	 * Flags 0 to 3 power the device off; any other flag closes the link through JxProtocol
	 * instead.
	 */
	public static boolean ObuDisconnect() {
		boolean ret;
		
		if (mAreaFlag == 0) {
			ret = TyProtocol.powerOff();
		} else if (mAreaFlag == 1 || mAreaFlag == 3) {
			ret = GzProtocol.powerOff();
		} else if (mAreaFlag == 2) {
			ret = GdProtocol.powerOff();
		} else {
			ret = JxProtocol.doLinkDisconnect();
		}
		
		return ret;
	}

	/**
	 * Flag 0 and flags above 3 match no branch with a call, so they return false without
	 * contacting the device.
	 */
	public static boolean flashLight(byte bLedCode, byte bNumbers, int interval){
		boolean ret = false;
		
		if (mAreaFlag == 0) {
		} else if (mAreaFlag == 1 || mAreaFlag == 3) {
			ret = GzProtocol.obu_flashLight(bLedCode, bNumbers, interval);
		} else if (mAreaFlag == 2) {
			ret = GdProtocol.obu_flashLight(bLedCode, bNumbers, interval);
		}
		
		return ret;
	}
	
	/**
	 * Returns -1 for flag 0 and for flags above 3; otherwise the protocol's own value.
	 */
	public static int getObuLightStatus(byte lightCode){
		int ret = -1;
		if (mAreaFlag == 0) {
		} else if (mAreaFlag == 1 || mAreaFlag == 3) {
			ret = GzProtocol.obu_getObuLightStatus(lightCode);
		} else if (mAreaFlag == 2) {
			ret = GdProtocol.obu_getObuLightStatus(lightCode);
		}
		
		return ret;
	}
	
	/**
	 * Returns -1 for flag 0 and for flags above 3; otherwise the protocol's own value.
	 */
	public static int getObuTamperStatus(){
		int ret = -1;
		if (mAreaFlag == 0) {
		} else if (mAreaFlag == 1 || mAreaFlag == 3) {
			ret = GzProtocol.obu_getObuTamperStatus();
		} else if (mAreaFlag == 2) {
			ret = GdProtocol.obu_getObuTamperStatus();
		}
		
		return ret;
	}
	
	/**
	 * Returns null for flag 0 and for flags above 3.
	 */
	public static String getObuSysInfo(){
		String ret = null;
		if (mAreaFlag == 0) {
		} else if (mAreaFlag == 1 || mAreaFlag == 3) {
			ret = GzProtocol.obu_getObuSysInfo();
		} else if (mAreaFlag == 2) {
			ret = GdProtocol.obu_getObuSysInfo();
		}
		
		return ret;
	}
	
	/**
	 * Flags above 3 have no branch and return false.
	 */
	public static boolean selectEsam(byte EsamNo) {
		boolean ret = false;
		if (mAreaFlag == 0) {
			ret = TyProtocol.selectEsam(EsamNo);
		} else if (mAreaFlag == 1 || mAreaFlag == 3) {
			ret = GzProtocol.selectEsam(EsamNo);
		} else if (mAreaFlag == 2) {
			ret = GdProtocol.selectEsam(EsamNo);
		}
		return ret;
	}
	
	/**
	 * A null serial or one not exactly 8 characters long returns null before any dispatch; for
	 * example "1234567" has 7 characters and is rejected.
	 */
	public static String getAuthMd5(String bleSn) {
		String md5 = null;
		if ((bleSn == null) || (bleSn.length() != 8)) {
			return md5;
		}
		
		if (mAreaFlag == 0) {
		} else if (mAreaFlag == 1 || mAreaFlag == 3) {
			md5 = GzProtocol.getAuthMd5(bleSn);
		} else if (mAreaFlag == 2) {
			md5 = GdProtocol.getAuthMd5(bleSn);
		}
		
		return md5;
	}	
	
	/**
	 * Returns -1 for flag 0 and for flags above 3.
	 */
	public static int checkCpuCard(){
		int ret = -1;
		if (mAreaFlag == 0) {
		} else if (mAreaFlag == 1 || mAreaFlag == 3) {
			ret = GzProtocol.checkCpuCard();
		} else if (mAreaFlag == 2) {
			ret = GdProtocol.checkCpuCard();
		}
		
		return ret;
	}

	/**
	 * Flags above 3 have no branch and return false.
	 */
	public static boolean readerPowerOff(){
		boolean ret = false;
		if (mAreaFlag == 0) {
			ret = TyProtocol.readerPowerOff();
		} else if (mAreaFlag == 1 || mAreaFlag == 3) {
			ret = GzProtocol.readerPowerOff();
		} else if (mAreaFlag == 2) {
			ret = GdProtocol.readerPowerOff();
		}
		
		return ret;
	}

	/**
	 * Last status word read from a card reply, 0x0000 to 0xFFFF; the command paths set it to 1
	 * first, so 1 means no status word was read for the latest command.
	 */
	private static int mSWStatus;
	public static int getSwStatus() {
		return mSWStatus;
	}

	/**
	 * Flags above 3 have no branch and return null.
	 */
	public static String readVerId() {
		String sVer = null;
		
		if (mAreaFlag == 0) {
			sVer = TyProtocol.doReadVerId();
		} else if (mAreaFlag == 1 || mAreaFlag == 3) {
			sVer = GzProtocol.Gd_readVerId();
		} else if (mAreaFlag == 2) {
			sVer = GdProtocol.Gd_readVerId();
		}
		
		return sVer;
	}

	/**
	 * Every flag has a branch here, so ObuConnect can read a version for every protocol.
	 */
	public static String readVersion() {
		String sVer;
		
		if (mAreaFlag == 0) {
			sVer = TyProtocol.doReadVersion();
		} else if (mAreaFlag == 1 || mAreaFlag == 3) {
			sVer = GzProtocol.readVersion();
		} else if (mAreaFlag == 2) {
			sVer = GdProtocol.readVersion();
		} else {
			sVer = JxProtocol.readVersion();
		}

		return sVer;
	}

	/**
	 * Returns -1 for flags above 3.
	 */
	public static int doTestCommand(byte[] data) {
		int ret = -1;
		if (mAreaFlag == 0) {
			ret = TyProtocol.doTestCommand(data);
		} else if (mAreaFlag == 1 || mAreaFlag == 3) {
			ret = GzProtocol.doTestCommand(data);
		} else if (mAreaFlag == 2) {
			ret = GdProtocol.doTestCommand(data);
		}
		return ret;
	}

	/**
	 * For flag 0 the protocol fills a two-byte buffer and only its first byte is returned; a
	 * failed read leaves the result at 0, which matches a reading of 0 percent.
	 */
	public static byte getElectricity() {
		byte percent = 0;

		if (mAreaFlag == 0) {
			byte[] electricity = new byte[2];
			
			boolean bSucc = TyProtocol.getElectricity(electricity);
			if (bSucc) {
				percent = electricity[0];
			}
		} else if (mAreaFlag == 1 || mAreaFlag == 3) {
			percent = GzProtocol.getElectricity();
		} else if (mAreaFlag == 2) {
			percent = GdProtocol.getElectricity();
		} else {
			percent = JxProtocol.getElectricity();
		}

		return percent;
	}

	/**
	 * Every flag has a branch; flags above 3 use readDeviceSn of JxProtocol.
	 */
	public static String readSn() {
		String sSn;
		
		if (mAreaFlag == 0) {
			sSn = TyProtocol.doReadDeviceId();
		} else if (mAreaFlag == 1 || mAreaFlag == 3) {
			sSn = GzProtocol.readDeviceId();
		} else if (mAreaFlag == 2) {
			sSn = GdProtocol.readDeviceId();
		} else {
			sSn = JxProtocol.readDeviceSn();
		}
		return sSn;
	}

	/**
	 * Only 1 to 16 decimal digits are accepted before anything is sent; for example "12A4" stops
	 * at 'A' and "" fails the length check, both returning false.
	 */
	public static boolean writeSn(String sDeviceId) {
		boolean bSucc = false;
		
		if (sDeviceId == null || sDeviceId.length() == 0 || sDeviceId.length() > 16) {
			return bSucc;
		}

		for (int i = 0; i < sDeviceId.length(); i++) {
			char ch = sDeviceId.charAt(i);
			if (ch < '0' || ch > '9')
				return bSucc;
		}

		if (mAreaFlag == 0) {
			bSucc = TyProtocol.doWriteDeviceId(sDeviceId);
		} else if (mAreaFlag == 1 || mAreaFlag == 3) {
			bSucc = GzProtocol.writeDeviceId(sDeviceId);
		} else if (mAreaFlag == 2) {
			bSucc = GdProtocol.writeDeviceId(sDeviceId);
		} else {
			bSucc = JxProtocol.writeDeviceSn(sDeviceId);
		}

		return bSucc;
	}

	/**
	 * Flags above 3 have no branch and return null.
	 */
	public static String readMac() {
		String sMac = null;
		
		if (mAreaFlag == 0) {
			sMac = TyProtocol.doReadMac();
		} else if (mAreaFlag == 1 || mAreaFlag == 3) {
			sMac = GzProtocol.readMac();
		} else if (mAreaFlag == 2) {
			sMac = GdProtocol.readMac();
		}
		
		return sMac;
	}

	/**
	 * Reads the device MAC and writes the MAC from ConfigFile only when ConfigFile.findBondDevice
	 * does not find the read value. When it is found, or for flags above 3, nothing is written and
	 * true is returned.
	 */
	public static boolean writeMac() {
		boolean bSucc = true;

		String sMac = readMac();
		boolean result = ConfigFile.findBondDevice(sMac);
		if (!result) {
			byte[] macAddr = ConfigFile.getMacAddr();
			if (mAreaFlag == 0) {
				bSucc = TyProtocol.doWriteMac(macAddr);
			} else if (mAreaFlag == 1 || mAreaFlag == 3) {
				bSucc = GzProtocol.writeMac(macAddr);
			} else if (mAreaFlag == 2) {
				bSucc = GdProtocol.writeMac(macAddr);
			}
		}

		return bSucc;
	}

	/**
	 * Flags above 3 have no branch and return false.
	 */
	public static boolean setMMI(byte Red, byte green, byte beep, byte Time) {
		boolean bSucc = false;
		
		if (mAreaFlag == 0) {
			bSucc = TyProtocol.doMMI(Red, green, beep, Time);
		} else if (mAreaFlag == 1 || mAreaFlag == 3) {
			bSucc = GzProtocol.doMMI(Red, green, beep, Time);
		} else if (mAreaFlag == 2) {
			bSucc = GdProtocol.doMMI(Red, green, beep, Time);
		}
		
		return bSucc;
	}
	
	/**
	 * Every flag reaches a protocol; flags above 3 go to JxProtocol.
	 */
	public static void setParameter(int[] data) {
		if (mAreaFlag == 0) {
			TyProtocol.setParameter(data);
		} else if (mAreaFlag == 1 || mAreaFlag == 3) {
			GzProtocol.setParameter(data);
		} else if (mAreaFlag == 2) {
			GdProtocol.setParameter(data);
		} else {
			JxProtocol.setParameter(data);
		}
	}

	/**
	 * Encodes a length in the form composeTLV frames use: up to 128 is one byte, 129 to 255 is
	 * 0x81 plus one byte, and 256 to 384 is 0x82 plus two big-endian bytes. For example 200 gives
	 * 81 C8 and 300 gives 82 01 2C; anything over 384 gives null.
	 */
	private static byte[] encodeLen(int len) {
		byte[] data = null;
		if (len > 384) {
			return data;
		}
		if (len > 128) {
			if (len >= 256) {
				data = new byte[3];
				data[0] = (byte) 0x82;
				data[1] = (byte) ((len >> 8) & 0xff);
				data[2] = (byte) (len & 0xff);
			} else {
				data = new byte[2];
				data[0] = (byte) 0x81;
				data[1] = (byte) len;
			}
		} else {
			data = new byte[1];
			data[0] = (byte) len;
		}
		return data;
	}

	/**
	 * Checks the first num replies, each a hex string whose last four characters are the status
	 * word, and stops at the first reply that is null, shorter than four characters or not 0x9000.
	 * It returns 1 for a missing or short reply, otherwise the last word read, so 0x9000 means
	 * every reply passed; with num 0 it returns mSWStatus unchanged.
	 */
	public static int judgeResp(int num, String[] response) {
		byte[] resp;

		for (int i = 0; i < num; i++) {
			// Reset per reply so that a missing reply reports 1 and is not hidden by the success
			// of an earlier one.
			mSWStatus = 1;
			if (response[i] == null) {
				return mSWStatus;
			}

			int len = response[i].length();
			if (len < 4) {
				return mSWStatus;
			}
			
			String sSWStatus = response[i].substring(len - 4, len);

			resp = MyUtil.hexToBin(sSWStatus);
			// The bytes are combined unsigned: 6A 82 gives (0x6A << 8) & 0xFF00 | 0x82 = 0x6A82,
			// with no sign extension from the high byte.
			mSWStatus = (resp[0] << 8) & 0xff00 | (resp[1] & 0xff);

			// Recorded before the 0x9000 test, so gRetStatus also holds successful status words.
			gRetStatus.setStatus(ReturnStatus.COS_ERROR, mSWStatus & 0xffff);

			if (mSWStatus != 0x9000)
				return mSWStatus;
		}
		return mSWStatus;
	}

	/**
	 * Parses the device reply frame and overwrites commands with the reply of each item in order.
	 * A null response, num of 0 or a first byte other than 0x81 returns false with commands left
	 * as they were.
	 */
	public static boolean decomposeTLV(String response, int num, String[] commands) {
		byte[] resp;
		int len[] = new int[num];
		
		if (num == 0 || response == null) {
			return false;
		}
		
		resp = MyUtil.hexToBin(response);

		int index = 0;
		int length = resp.length;
		
		// The outer length takes the same three forms as encodeLen; only the index change matters,
		// so that index ends on the first item tag.
		if (resp[index] == (byte)0x81) {
			int total = resp[index + 1] & 0xff;
			if (total <= 0x80) {
				index += 2;
			} else if (total == 0x81) {
				total = resp[index + 2] & 0xff;
				index += 3;
			} else {
				total = ((resp[index + 2] << 8) & 0xff00)
						| (resp[index + 3] & 0xff);
				index += 4;
			}

			// All slots are cleared first, so items the reply never reaches stay null, which
			// judgeResp then reports as status 1.
			for (int i = 0; i < num; i++)
				commands[i] = null;

			for (int i = 0; i < num; i++) {
				// The pre-increment skips the one-byte item tag; for example with the tag at index
				// 2 and bytes 01 05, index moves to 3 to read length 5 and then to 4, where the 5
				// data bytes start.
				len[i] = resp[++index] & 0xff;
				if (len[i] <= 0x80) {
					index += 1;
				} else if (len[i] == 0x81) {
					len[i] = resp[index + 1] & 0xff;
					index += 2;
				} else {
					len[i] = ((resp[index + 1] << 8) & 0xff00)
							| (resp[index + 2] & 0xff);
					index += 3;
				}

				commands[i] = MyUtil.binToHex(resp, index, len[i]);
				index += len[i];

				// Parsing ends once the bytes run out, so a reply with fewer items than num still
				// returns true.
				if (index >= resp.length)
					break;
			}

			return true;
		} 
		
		return false;
	}

	/**
	 * Packs num hex command strings into one frame: tag 0x80, the body length, then for each
	 * command a one-byte tag counting from 1, its length and its bytes. Each item costs 2, 3 or 4
	 * header bytes by the size of its length field; for example one 5-byte command gives a body of
	 * 2 + 5 = 7 and a 9-byte frame starting 80 07 01 05. A frame over 384 bytes gives null.
	 */
	public static byte[] composeTLV(int num, String[] commands) {
		byte[] part;
		byte[] data = null;
		int total = 0;
		int[] len = new int[num];

		for (int i = 0; i < num; i++) {
			// Two hex characters make one byte, so the byte length is half the string length.
			len[i] = commands[i].length() >> 1;
			if (len[i] > 128) {
				if (len[i] >= 256)
					total += 4;
				else
					total += 3;
			} else
				total += 2;
			total += len[i];
		}

		// outer tag plus the length field of the whole body
		int dataLen;
		if (total > 128) {
			if (total >= 256)
				dataLen = total + 4;
			else
				dataLen = total + 3;
		} else
			dataLen = total + 2;

		// This limit also keeps encodeLen non-null below, since total and every item length are
		// smaller than dataLen.
		if (dataLen > 384)
			return data;

		data = new byte[dataLen];
		int index = 0;
		data[index++] = (byte) 0x80;

		part = encodeLen(total);
		System.arraycopy(part, 0, data, index, part.length);
		index += part.length;

		for (int i = 0; i < num; i++) {
			data[index++] = (byte) (i + 1);
			part = encodeLen(len[i]);
			System.arraycopy(part, 0, data, index, part.length);
			index += part.length;
			part = MyUtil.hexToBin(commands[i]);
			System.arraycopy(part, 0, data, index, part.length);
			index += part.length;
		}

		return data;
	}

	/**
	 * Sends a framed batch to the ESAM when bEsam is true and to the contact card otherwise, then
	 * writes the replies into commands. It returns -1 when the batch cannot be framed and -2 when
	 * there is no reply or it cannot be parsed; flag 0 has no branch of its own and takes the
	 * JxProtocol branch.
	 */
	public static int cosCommand(boolean bEsam, int num, String[] commands) {
		// With the status reset here, getSwStatus gives 1 after a failure at this level.
		mSWStatus = 1;
		String response;
		
		byte[] data = composeTLV(num, commands);
		if (data == null) {
			return -1;
		}

		if (mAreaFlag == 1 || mAreaFlag == 3) {
			if (bEsam) {
				response = GzProtocol.doEsamCommand(false, data);
			} else {
				response = GzProtocol.doIccCommand(false, data);
			}
		} else if (mAreaFlag == 2) {
			if (bEsam) {
				response = GdProtocol.doEsamCommand(false, data);
			} else {
				response = GdProtocol.doIccCommand(false, data);
			}
		} else {
			if (bEsam) {
				response = JxProtocol.doCosCommand((byte)1, false, data);
			} else {
				response = JxProtocol.doCosCommand((byte)0, false, data);
			}
		}
		
		if (response != null) {
			boolean ok = decomposeTLV(response, num, commands);
			if (ok)
				return 0;
		}
		
		return -2;
	}
	
	/**
	 * Same framing and result codes as the boolean form, but the target is the Engine byte passed
	 * through to the protocol's doCosCommand.
	 */
	public static int cosCommand(byte Engine, int num, String[] commands) {
		mSWStatus = 1;
		String response;
		
		byte[] data = composeTLV(num, commands);
		if (data == null) {
			return -1;
		}
		
		if (mAreaFlag == 1 || mAreaFlag == 3) {
			response = GzProtocol.doCosCommand(Engine, false, data);
		} else if (mAreaFlag == 2) {
			response = GdProtocol.doCosCommand(Engine, false, data);
		} else {
			response = JxProtocol.doCosCommand(Engine, false, data);
		}
		
		if (response != null) {
			boolean ok = decomposeTLV(response, num, commands);
			if (ok)
				return 0;
		}
		
		return -2;
	}
	
	/**
	 * Batch for the contact card; replies replace commands in place.
	 */
	public static int proCommand(int num, String[] commands) {
		return cosCommand(false, num, commands);
	}

	/**
	 * Batch for the ESAM; replies replace commands in place.
	 */
	public static int samCommand(int num, String[] commands) {
		return cosCommand(true, num, commands);
	}

	/**
	 * Frames and sends a batch of contactless-card requests; flag 0 and flags above 3 send nothing
	 * and return -2.
	 */
	public static int mf1Command(int num, String[] commands) {
		String response = null;
		
		byte[] data = composeTLV(num, commands);
		if (data == null) {
			return -1;
		}

		if (mAreaFlag == 1 || mAreaFlag == 3) {
			response = GzProtocol.doMF1Command(false, data);
		} else if (mAreaFlag == 2) {
			response = GdProtocol.doMF1Command(false, data);
		}
		
		if (response != null) {
			boolean ok = decomposeTLV(response, num, commands);
			if (ok)
				return 0;
		}

		return -2;
	}

	/**
	 * Sends one command and returns its reply with the status word still at its end. It returns
	 * null when sending fails or the status is not 0x9000, and getSwStatus then gives the cause.
	 */
	public static String cosCommand(byte Engine, String command) {
		int num = 1;
		String[] commands = new String[num];
		commands[0] = command;
		
		int ret = cosCommand(Engine, num, commands);
		if (ret != 0) {
			return null;
		}
		
		ret = judgeResp(num, commands);
		if (ret != 0x9000) {
			return null;
		}
		
		return commands[0];
	}
	
	/**
	 * Contact-card form of the single-command helper; status handling matches cosCommand(byte,
	 * String).
	 */
	public static String Gd_proCommand(String command) {
		int num = 1;
		String[] commands = new String[num];
		commands[0] = command;

		int ret = cosCommand(false, num, commands);
		if (ret != 0) {
			return null;
		} 
		
		ret = judgeResp(num, commands);
		if (ret != 0x9000) {
			return null;
		}
		
		return commands[0];
	}

	/**
	 * ESAM form of the single-command helper; status handling matches cosCommand(byte, String).
	 */
	public static String Gd_samCommand(String command) {
		int num = 1;
		String[] commands = new String[num];
		commands[0] = command;

		int ret = cosCommand(true, num, commands);
		if (ret != 0) {
			return null;
		} 
		
		ret = judgeResp(num, commands);
		if (ret != 0x9000) {
			return null;
		}
		
		return commands[0];
	}

	/**
	 * Sends one command through TyProtocol and checks the last four hex characters as the status
	 * word, as judgeResp does. A null reply returns null with the status left at 1, and a reply
	 * shorter than four characters also returns null.
	 */
	public static String Ty_proCommand(String command) {
		String response;
		
		mSWStatus = 1;
		response = TyProtocol.proCommand(command);

		if (response != null) {
			int len = response.length();
			if (len < 4) {
				return null;
			}
			
			String sSWStatus = response.substring(len - 4, len);

			byte[] resp = MyUtil.hexToBin(sSWStatus);
			mSWStatus = (resp[0] << 8) & 0xff00 | (resp[1] & 0xff);

			gRetStatus.setStatus(ReturnStatus.COS_ERROR, mSWStatus & 0xffff);

			if (mSWStatus != 0x9000) {
				response = null;
			}
		}

		return response;
	}

	/**
	 * Same status handling as Ty_proCommand, sent to the security module path of TyProtocol.
	 */
	public static String Ty_samCommand(String command) {
		String response;
		
		mSWStatus = 1;
		response = TyProtocol.samCommand(command);
		
		if (response != null) {
			int len = response.length();
			if (len < 4) {
				return null;
			}
			
			String sSWStatus = response.substring(len - 4, len);

			byte[] resp = MyUtil.hexToBin(sSWStatus);
			mSWStatus = (resp[0] << 8) & 0xff00 | (resp[1] & 0xff);

			gRetStatus.setStatus(ReturnStatus.COS_ERROR, mSWStatus & 0xffff);

			if (mSWStatus != 0x9000) {
				response = null;
			}
		}

		return response;
	}

	private static void logOut(String result) {
	}
	
	private static void logErr(String result) {
	}

	/**
	 * Unlike proCommand, the status word is not checked, so a reply with a failing status still
	 * comes back as a string.
	 */
	public static String proCommand1(String commandHex) {
		String response;

		if (mAreaFlag == 0) {
			response = TyProtocol.proCommand(commandHex);
		} else {
			int num = 1;
			String[] commands = new String[num];
			commands[0] = commandHex;

			int ret = cosCommand(false, num, commands);
			if (ret != 0) {
				return null;
			}
			response = commands[0];
		}

		return response;
	}

	/**
	 * Unchecked counterpart of samCommand; a failing status word is returned inside the reply.
	 */
	public static String samCommand1(String commandHex) {
		String response;

		if (mAreaFlag == 0) {
			response = TyProtocol.samCommand(commandHex);
		} else {
			int num = 1;
			String[] commands = new String[num];
			commands[0] = commandHex;

			int ret = cosCommand(true, num, commands);
			if (ret != 0) {
				return null;
			}
			response = commands[0];
		}

		return response;
	}

	/**
	 * Null or empty data returns null with nothing sent. For flag 0 the reply goes into a 384-byte
	 * buffer under code 0x12 (doIccCommand uses 0x13), and only the count of bytes returned is
	 * hex-encoded; a count of zero or less gives null.
	 */
	public static String doEsamCommand(boolean bEncryption, byte[] data) {
		String response = null;
		
		if (data == null || data.length == 0) {
			return response;
		}
		
		if (mAreaFlag == 0) {
			byte[] resData = new byte[384];

			int result = TyProtocol.doCommand(bEncryption, (byte) 0x12, data, data.length, resData);
			if (result <= 0) {
				return null;
			}
			
			response = MyUtil.binToHex(resData, 0, result);
		} else if (mAreaFlag == 1 || mAreaFlag == 3) {
			response = GzProtocol.doEsamCommand(bEncryption, data);
		} else if (mAreaFlag == 2) {
			response = GdProtocol.doEsamCommand(bEncryption, data);
		}
		
		return response;
	}

	/**
	 * Same as doEsamCommand but with code 0x13 for flag 0 and the contact-card calls for flags 1
	 * to 3; flags above 3 return null.
	 */
	public static String doIccCommand(boolean bEncryption, byte[] data) {
		String response = null;
		
		if (data == null || data.length == 0) {
			return response;
		}
		
		if (mAreaFlag == 0) {
			byte[] resData = new byte[384];

			int result = TyProtocol.doCommand(bEncryption, (byte) 0x13, data, data.length, resData);
			if (result <= 0) {
				return null;
			}
			
			response = MyUtil.binToHex(resData, 0, result);
		} else if (mAreaFlag == 1 || mAreaFlag == 3) {
			response = GzProtocol.doIccCommand(bEncryption, data);
		} else if (mAreaFlag == 2) {
			response = GdProtocol.doIccCommand(bEncryption, data);
		}
		
		return response;
	}

	/**
	 * Status-checked single command: TyProtocol for flag 0, the framed batch path for every other
	 * flag.
	 */
	public static String proCommand(String commandHex) {
		String response;

		if (mAreaFlag == 0) {
			response = Ty_proCommand(commandHex);
		} else {
			response = Gd_proCommand(commandHex);
		}
		
		return response;
	}

	/**
	 * Status-checked single ESAM command, split by flag as in proCommand.
	 */
	public static String samCommand(String commandHex) {
		String response;

		if (mAreaFlag == 0) {
			response = Ty_samCommand(commandHex);
		} else {
			response = Gd_samCommand(commandHex);
		}
		
		return response;
	}

	/**
	 * Resets the security module and sends it one fixed command. It returns 1 if the reset gives
	 * no answer, the status word if the command fails, and 0 on success.
	 */
	public static int seTest() {
		byte[] atr = null;

		if (mAreaFlag == 0) {
			atr = TyProtocol.cardControl((byte) 0x02, (byte) 0x01);
		} else if (mAreaFlag == 1 || mAreaFlag == 3) {
			atr = GzProtocol.doEsamReset();
		} else if (mAreaFlag == 2) {
			atr = GdProtocol.doEsamReset();
		} else {
			atr = JxProtocol.doModuleReset((byte) 0x01);
		}
		
		if (atr == null) {
			return 1;
		}
		
		String command = "00A40000023F00";
		String response = BleApi.samCommand(command);
		if (response == null) {
			return BleApi.getSwStatus();
		}
		return 0;
	}

	/**
	 * ModuleNo 0 resets the contact card and any other value the ESAM; flag 0 and flags above 3
	 * return null.
	 */
	public static String ModuleResetWithResp(byte ModuleNo) 
	{
		byte[] data = null;
		int len;
		
		if (mAreaFlag == 0) {
			return null;
		} else if (ModuleNo == 0) {
			if (mAreaFlag == 1 || mAreaFlag == 3) {
				data = GzProtocol.doIccReset();
			} else if (mAreaFlag == 2) {
				data = GdProtocol.doIccReset();
			}
		} else {
			if (mAreaFlag == 1 || mAreaFlag == 3) {
				data = GzProtocol.doEsamReset();
			} else if (mAreaFlag == 2) {
				data = GdProtocol.doEsamReset();
			}
		}

		if (data == null) {
			return null;
		}

		// The reset reply holds its data length at byte 2 and the data from byte 3, so bytes xx xx
		// 04 A B C D give the hex of A B C D.
		len = data[2] & 0xff;
		return MyUtil.binToHex(data, 3, len);
	}
	
	/**
	 * True only when the protocol returns reset data; flag 0 is always false.
	 */
	public static boolean ModuleReset(byte ModuleNo) 
	{
		byte[] data = null;
		boolean result = true;
		
		if (mAreaFlag == 0) {
			result = false;
		} else {
			if (mAreaFlag == 1 || mAreaFlag == 3) {
				data = GzProtocol.doModuleReset(ModuleNo);
			} else if (mAreaFlag == 2) {
				data = GdProtocol.doModuleReset(ModuleNo);
			} else {
				data = JxProtocol.doModuleReset(ModuleNo);
			}

			if (data == null) {
				result = false;
			}
		}
		
		return result;
	}
	
	/**
	 * For flag 0 it returns 0 after a reset answer and -1 without one. For other flags it returns
	 * 1 or 2 when a slice of the reset reply contains one of two marker strings, 0 when it
	 * contains neither, and -1 when there is no reply.
	 */
	public static int EsamReset() {
		byte[] data = null;
		int len;
		int index;
		
		if (mAreaFlag == 0) {
			data = TyProtocol.cardControl((byte) 0x02, (byte) 0x01);
			if (data == null) {
				return -1;
			}
		} else {
			if (mAreaFlag == 1 || mAreaFlag == 3) {
				data = GzProtocol.doEsamReset();
			} else if (mAreaFlag == 2) {
				data = GdProtocol.doEsamReset();
			}
			
			if (data == null) {
				return -1;
			} 
			
			// The slice length is the low four bits of byte 4, and the slice ends where the reply
			// data ends (3 + data[2]); for example data[2] = 16 and a low nibble of 5 read bytes
			// 14 to 18.
			len = data[4] & 0xf;
			index = 3 + data[2] - len;
			
			String sPki = "5053504B49";
			String cvpki = "6376706B69";
			String sInfo = MyUtil.binToHex(data, index, len);
			MyUtil.writeLog(sInfo);
			
			if (sInfo.indexOf(sPki) >= 0) {
				return 1;
			} else if (sInfo.indexOf(cvpki) >= 0) {
				return 2;
			}
		}

		return 0;
	}

	/**
	 * Flag 0 uses cardControl with 0x00 where EsamReset uses 0x01; flags above 3 reset module 0
	 * through JxProtocol.
	 */
	public static boolean IccReset() {
		byte[] data = null;
		boolean result = true;
		
		if (mAreaFlag == 0) {
			data = TyProtocol.cardControl((byte) 0x02, (byte) 0x00);
		} else if (mAreaFlag == 1 || mAreaFlag == 3) {
			data = GzProtocol.doIccReset();
		} else if (mAreaFlag == 2) {
			data = GdProtocol.doIccReset();
		} else {
			data = JxProtocol.doModuleReset((byte)0x00);
		}

		if (data == null)
			result = false;

		return result;
	}

	/**
	 * card.init() runs first, so a failed reset returns with the fields as init leaves them. On
	 * byte 6 of the reply, 0x20 set with 0x04 clear marks a CPU card, both clear marks a non-CPU
	 * card, and 0x04 set changes nothing while still returning true. The UID is data[7] bytes
	 * taken from byte 8.
	 */
	public static boolean PiccReset(CpuCardInfo card) {
		byte[] data = null;
		boolean result = true;

		card.init();

		if (mAreaFlag == 0) {
			result = false;
		} else {
			if (mAreaFlag == 1 || mAreaFlag == 3) {
				data = GzProtocol.doPiccReset();
			} else if (mAreaFlag == 2) {
				data = GdProtocol.doPiccReset();
			}
			
			if (data == null) {
				result = false;
			} else if ((data[6] & 0x24) == 0x20) {
				card.CpuCard = true;
				card.Uid = MyUtil.binToHex(data, 8, data[7]);
			} else if ((data[6] & 0x04) == 0x00) {
				card.CpuCard = false;
				card.Uid = MyUtil.binToHex(data, 8, data[7]);
			}
		}

		return result;
	}

	/**
	 * Requests log pages 1 to 9 in order and joins them, stopping at the first null page; null is
	 * returned when nothing was collected. For flag 0 no page is requested, and for flags above 3
	 * the response stays null, so the loop stops at once.
	 */
	public static String ReadLog() {
		String xsLog = "";
		String response = null;

		if (mAreaFlag != 0) {
			for (int index = 1; index < 10; index++) {
				if (mAreaFlag == 1 || mAreaFlag == 3) {
					response = GzProtocol.doReadLog(index);
				} else if (mAreaFlag == 2) {
					response = GdProtocol.doReadLog(index);
				}

				if (response == null)
					break;

				xsLog += response;
			}
		}

		if (xsLog != "") {
			return xsLog;
		} else {
			return null;
		}
	}

	/**
	 * Builds a request of 0xC1, mode, the last four UID bytes, the sector, then six key bytes when
	 * mode bit 0x80 is clear or one byte when it is set, sending 13 or 8 bytes. Success needs the
	 * reply to begin with 0xC1 followed by 0x00.
	 */
	public static boolean MF1Auth(byte mode, String sUid, int sector, String sKey) {
		byte[] resp;
		int result;
		String[] commands = new String[1];

		if (mAreaFlag == 0) {
			return false;
		}
		
		byte[] apdu = new byte[13];

		apdu[0] = (byte) 0xC1;
		apdu[1] = mode;

		resp = MyUtil.hexToBin(sUid);
		if (resp == null) {
			return false;
		}
		
		// Taking the last four bytes accepts longer UID strings; the UID must hold at least four
		// bytes.
		System.arraycopy(resp, resp.length - 4, apdu, 2, 4);
		apdu[6] = (byte) sector;

		resp = MyUtil.hexToBin(sKey);
		if (resp == null) {
			return false;
		}
		int len;
		if ((mode & 0x80) == 0) {
			len = 6;
		} else {
			len = 1;
		}
		System.arraycopy(resp, 0, apdu, 7, len);
		len += 7;

		commands = new String[1];
		commands[0] = MyUtil.binToHex(apdu, 0, len);
		result = mf1Command(1, commands);
		if (result != 0)
			return false;

		resp = MyUtil.hexToBin(commands[0]);
		if (resp == null || resp.length < 2)
			return false;
		if (resp[0] != (byte) 0xC1 || resp[1] != (byte) 0x00)
			return false;

		return true;
	}

	/**
	 * Sends 0xC2, the absolute block from MF1getBlockNo and the block count. It returns the reply
	 * hex past its first four characters, which are the echoed 0xC2 and the 0x00 result byte.
	 */
	public static String MF1ReadData(int sector, int block, int num) {
		byte[] resp;
		int result;
		String[] commands = new String[1];

		if (mAreaFlag == 0) {
			return null;
		}
		
		byte[] apdu = new byte[3];

		int len = 3;
		int destBlock = MF1getBlockNo(sector, block);
		if (destBlock < 0)
			return null;

		apdu[0] = (byte) 0xC2;
		apdu[1] = (byte) destBlock;
		apdu[2] = (byte) num;

		commands[0] = MyUtil.binToHex(apdu, 0, len);
		result = mf1Command(1, commands);
		if (result != 0)
			return null;

		resp = MyUtil.hexToBin(commands[0]);
		if (resp == null || resp.length < 2)
			return null;
		if (resp[0] != (byte) 0xC2 || resp[1] != (byte) 0x00)
			return null;

		return commands[0].substring(4);
	}

	// sectors 0-31 hold 4 blocks each, sectors 32-39 hold 16 blocks each
	private static int MF1getBlockNo(int sector, int block) {
		// Maps sector and block to one absolute block number: 0 to 127 for the 4-block sectors and
		// 128 to 255 for the 16-block ones; negative or out-of-range input gives -1.
		if (sector < 0 || block < 0)
			return -1;
		if (sector < 32) {
			if (block >= 4) {
				return -1;
			}
			// For example sector 5, block 2 gives 5 * 4 + 2 = 22.
			return sector * 4 + block;
		} else if (sector < 40) {
			if (block >= 16) {
				return -1;
			}
			// For example sector 33, block 3 gives (33 - 32) * 16 + 128 + 3 = 147.
			return (sector - 32) * 16 + 128 + block;
		}
		return -1;
	}

	/**
	 * Sends 0xC3, the absolute block and the data bytes as given, so the request is two bytes
	 * longer than the data; success needs a reply of 0xC3 then 0x00.
	 */
	public static boolean MF1WriteData(int sector, int block, String sData) {
		byte[] resp;
		int result;
		String[] commands = new String[1];

		if (mAreaFlag == 0) {
			return false;
		}
		
		int destBlock = MF1getBlockNo(sector, block);
		if (destBlock < 0)
			return false;

		byte[] data = MyUtil.hexToBin(sData);
		if (data == null)
			return false;

		int len = data.length + 2;
		byte[] apdu = new byte[len];

		apdu[0] = (byte) 0xC3;
		apdu[1] = (byte) destBlock;
		System.arraycopy(data, 0, apdu, 2, data.length);

		commands[0] = MyUtil.binToHex(apdu, 0, len);
		result = mf1Command(1, commands);
		if (result != 0)
			return false;

		resp = MyUtil.hexToBin(commands[0]);
		if (resp == null || resp.length < 2)
			return false;
		if (resp[0] != (byte) 0xC3 || resp[1] != (byte) 0x00)
			return false;

		return true;
	}

	/**
	 * Sends eight bytes: 0xC4, mode, source block, the four bytes MyUtil.intToBytes gives for
	 * value, and destination block. Both blocks are mapped within the same sector, and destBlock
	 * is reused to hold the absolute number.
	 */
	public static boolean MF1ValueOperate(byte mode, int sector, int sourceBlock, int destBlock, int value) {
		byte[] data;
		byte[] resp;
		int result;
		String[] commands = new String[1];

		if (mAreaFlag == 0) {
			return false;
		}
		
		byte[] apdu = new byte[8];

		int len = 8;
		int srcBlock = MF1getBlockNo(sector, sourceBlock);

		if (srcBlock < 0)
			return false;

		destBlock = MF1getBlockNo(sector, destBlock);
		if (destBlock < 0)
			return false;

		apdu[0] = (byte) 0xC4;
		apdu[1] = mode;
		apdu[2] = (byte) srcBlock;

		data = MyUtil.intToBytes(value);
		System.arraycopy(data, 0, apdu, 3, 4);

		apdu[7] = (byte) destBlock;

		commands[0] = MyUtil.binToHex(apdu, 0, len);
		result = mf1Command(1, commands);

		if (result != 0)
			return false;

		resp = MyUtil.hexToBin(commands[0]);
		if (resp == null || resp.length < 2)
			return false;
		if (resp[0] != (byte) 0xC4 || resp[1] != (byte) 0x00)
			return false;

		return true;
	}

	/**
	 * Sends nine bytes: 0xC5, mode, the sector as its low byte without block mapping, and the
	 * first six key bytes, so the key must hold at least six bytes.
	 */
	public static boolean MF1WriteKey(byte mode, int sector, String sKey) {
		byte[] resp;
		int result;
		String[] commands = new String[1];

		if (mAreaFlag == 0) {
			return false;
		}

		byte[] apdu = new byte[9];

		int len = 9;

		apdu[0] = (byte) 0xC5;
		apdu[1] = mode;
		apdu[2] = (byte) sector;

		resp = MyUtil.hexToBin(sKey);
		if (resp == null)
			return false;

		System.arraycopy(resp, 0, apdu, 3, 6);

		commands[0] = MyUtil.binToHex(apdu, 0, len);
		result = mf1Command(1, commands);
		if (result != 0)
			return false;

		resp = MyUtil.hexToBin(commands[0]);
		if (resp == null || resp.length < 2)
			return false;

		if (resp[0] != (byte) 0xC5 || resp[1] != (byte) 0x00)
			return false;

		return true;
	}

	/**
	 * Resets the contact card, selects a file, reads fixed fields by offset into card, then reads
	 * the balance. It returns 1 when the reset fails, the status word of any failing command, and
	 * 0 on success.
	 */
	public static int ReadCpuCard(CpuCardInfo card) {
		if (!IccReset()) {
			return 1;
		}

		String command = "00A40000021001";
		String response = proCommand(command);
		if (response == null) {
			return BleApi.getSwStatus();
		}

		command = "00B095002B";
		response = proCommand(command);
		if (response == null) {
			return BleApi.getSwStatus();
		}

		// Hex offsets are twice the byte offsets: CardID at characters 20 to 40 is bytes 10 to 19,
		// and the text fields are decoded from the bytes directly.
		byte[] rep = MyUtil.hexToBin(response);
		card.Provider = MyUtil.byteToString(rep, 0, 8);
		card.LicencePlateNumber = MyUtil.byteToString(rep, 28, 12);
		card.CardType = response.substring(16, 18);
		card.CardVersion = response.substring(18, 20);
		card.CardID = response.substring(20, 40);
		card.SignedDate = response.substring(40, 48);
		card.ExpiredDate = response.substring(48, 56);
		card.UserType = response.substring(80, 82);
		// With bit 0x40 of byte 9 set, plate colour and vehicle model are bytes 41 and 42;
		// otherwise plate colour is byte 42 and the model is fixed at "00".
		if ((rep[9] & 0x40) == 0x40) {
			card.PlateColor = response.substring(82, 84);
			card.VehicleModel = response.substring(84, 86);
		} else {
			card.PlateColor = response.substring(84, 86);
			card.VehicleModel = "00";
		}

		command = "805C000204";
		response = proCommand(command);
		if (response == null) {
			return BleApi.getSwStatus();
		}

		byte[] resp = MyUtil.hexToBin(response);
		// The balance is converted from the reply bytes by MyUtil.bigBytesToInt and also stored as
		// its decimal string.
		card.Money = MyUtil.bigBytesToInt(resp, 4);
		card.Balance = "" + card.Money;
		card.CpuCard = true;
		
		return 0;

	}

	/**
	 * Resets, selects, verifies the PIN and sends the load initialisation in that order, returning
	 * its raw reply. Any failed step returns "" at once.
	 */
	public static String loadCreditGetMac1(int money, String sDeviceNo, 
			String pinCode, String procType, String keyIndex) {
		
		String response;
		String command;
		
		MyUtil.writeLog("loadCreditGetMac1 start");

		boolean bResult = IccReset();
		if (!bResult) {
			logErr("creditGetResponse: IccReset != true");
			return "";
		}

		command = "00A40000021001";
		response = proCommand(command);
		if (response == null) {
			logErr("readCardTransactionRecord: command=" + command
					+ ", mSWStatus=" + mSWStatus);
			return "";
		}

		// The amount becomes the first four bytes of MyUtil.bigIntToBytes as eight hex characters.
		String sPayMoney = MyUtil.binToHex(MyUtil.bigIntToBytes(money), 0, 4);

		// The PIN byte count is half its hex length behind a "0"; this gives two digits only for
		// PINs of 2 to 19 hex characters. For example "123456" gives "03" and the command
		// "0020000003123456".
		String pinLength = "0" + pinCode.length() / 2;
		command = "0020000" + "0" + pinLength + pinCode;

		response = proCommand(command);
		if (response == null) {
			logErr("creditGetResponse: pin command=" + command);
			return "";
		}

		// The command joins a fixed header, procType, a fixed length, keyIndex, the amount, the
		// device number and a fixed trailer, in that order.
		command = "805000" + procType + "0B" + keyIndex + sPayMoney
				+ sDeviceNo + "10";

		response = proCommand(command);
		if (response == null) {
			return "";
		}

		MyUtil.writeLog("loadCreditGetMac1 end");
		
		return response;
	}
	
	/**
	 * Sends the date and MAC2 string behind a fixed header and returns the first eight hex
	 * characters of the reply, or "" on failure. It does no reset or select of its own, so it
	 * works on the card state the earlier commands left.
	 */
	public static String loadCreditWriteCard(String sDateMac2) {
		String response;		
		String command;
		String sTAC;
		
		MyUtil.writeLog("loadCreditWriteCard start");

		command = "805200000B" + sDateMac2;
		response = proCommand(command);
		if (response == null) {
			logErr("creditExecuteWrite: command=" + command);
			return "";
		}

		sTAC = response.substring(0, 8);
		System.out.println("creditExecuteWrite: sTAC=" + sTAC);

		MyUtil.writeLog("loadCreditWriteCard end");

		System.out.println("圈存成功");
		
		return sTAC;
	}
	
	/**
	 * Clears the list, then returns -3 for an empty PIN, -1 for a failed reset, and the status
	 * word when select or PIN fails. Records 1, 2 and so on are then read until a read fails, a
	 * record does not parse, or maxNumber is reached; maxNumber of 0 or less reads one record. A
	 * failed read still returns 0 with the records read so far.
	 */
	public static int readCardTransactionRecord(String pinCode, int maxNumber, List<CardTransactionRecord> cardRecordList) {

		int nRecord;
		String response;
		String command;

		cardRecordList.clear();
				
		if (pinCode == null || pinCode.length() == 0) {
			logErr("readCardTransactionRecord: input pinCode is null");
			return -3;
		}
		
		boolean bResult = IccReset();
		if (!bResult) {
			logErr("readCardTransactionRecord: IccReset != true");
			return -1;
		}

		command = "00A40000021001";
		response = proCommand(command);
		if (response == null) {
			logErr("readCardTransactionRecord: command=" + command
					+ ", mSWStatus=" + mSWStatus);
			return mSWStatus;
		}

		String pinLength = "0" + pinCode.length() / 2;
		command = "0020000" + "0" + pinLength + pinCode;

		response = proCommand(command);
		if (response == null) {
			logErr("readCardTransactionRecord: pin command=" + command
					+ ", mSWStatus=" + mSWStatus);
			return mSWStatus;
		}
				
		nRecord = 0;
		while (true) {
			nRecord++;
			byte[] bin = MyUtil.intToBytes(nRecord);

			// The record number is the first byte MyUtil.intToBytes produces for nRecord.
			command = "00B2" + MyUtil.binToHex(bin, 0, 1) + "C400";
			response = proCommand(command);
			if (response == null) {
				logErr("readCardTransactionRecord: command=" + command
						+ ", mSWStatus=" + mSWStatus);
				return 0;
			}
			
			CardTransactionRecord cardRecord = new CardTransactionRecord();
			boolean bOk = cardRecord.parseFromString(response);
			if (bOk) {
				cardRecordList.add(cardRecord);
			}
			if (!bOk) {
				break;
			}
			
			if (maxNumber <= 0 || nRecord >= maxNumber) {
				break;
			}
		};

		return 0;
	}
	
	
	/**
	 * Same record loop as readCardTransactionRecord without the PIN step; a failed select returns
	 * -2 here, not the status word.
	 */
	public static int readCardConsumeRecord(int maxNumber, List<CardConsumeRecord> cardRecordList) {
		int nRecord;
		String response;
		String command;

		cardRecordList.clear();

		boolean bResult = IccReset();
		if (!bResult) {
			logErr("readCardConsumeRecord: IccReset != true");
			return -1;
		}

		command = "00A40000021001";
		response = proCommand(command);
		if (response == null) {
			logErr("readCardConsumeRecord: command=" + command
					+ ", mSWStatus=" + mSWStatus);
			return -2;
		}
				
		nRecord = 0;
		while (true) {
			nRecord++;
			byte[] bin = MyUtil.intToBytes(nRecord);

			command = "00B2" + MyUtil.binToHex(bin, 0, 1) + "CC00";
			response = proCommand(command);
			if (response == null) {
				logErr("readCardConsumeRecord: command=" + command
						+ ", mSWStatus=" + mSWStatus);
				return 0;
			}
			
			CardConsumeRecord cardRecord = new CardConsumeRecord();
			boolean bOk = cardRecord.parseFromString(response);
			if (bOk) {
				cardRecordList.add(cardRecord);
			}
			if (!bOk) {
				break;
			}
			
			if (maxNumber <= 0 || nRecord >= maxNumber) {
				break;
			}
		};

		return 0;
	}
	
	
	/**
	 * Resets, selects, reads a fixed file and parses it into owner; it returns 1 for a failed
	 * reset, the status word for a failed command, and 0 otherwise.
	 */
	public static int readCardOwnerRecord(String pinCode, CardOwner owner) {
		String command;
		String response;
		
		boolean bResult = IccReset();
		if (!bResult) {
			return 1;
		}

		command = "00A40000023F00";
		response = proCommand(command);
		if (response == null) {
			return mSWStatus;
		}

		command = "00B0960037";
		response = proCommand(command);
		if (response == null) {
			return mSWStatus;
		}
		
		owner.parseFromString(response);
		owner.printData();
		
		return 0;
	}
	
	/**
	 * Maps "CreditForLoad" to "02" and "Purchase" to "06"; any other name gives "00".
	 */
	private static String getTTI(String procType, String transType) {
		String tti = "00";
		
		if (transType.equals("CreditForLoad")) {
			tti = "02";
		} else if (transType.equals("Purchase")) {
			tti = "06";
		}
		return tti;
	}
	
	/**
	 * Runs a whole load against the card. It verifies MAC1 from the card with a session key
	 * derived from sKey, then sends MAC2 over amount, type "02", device number and date. It
	 * returns 1 for a failed reset, the status word for a failed command, 19 when no key is
	 * derived, 20 when a MAC fails or MAC1 differs, and 0 on success.
	 */
	public static int CreditForLoad(int money, String sKey, String sDeviceNo) {
		boolean bResult;
		String command;
		String response;

		bResult = IccReset();
		if (!bResult) {
			return 1;
		}

		command = "00A40000021001";
		response = proCommand(command);
		if (response == null) {
			return mSWStatus;
		}

		byte[] bMoney = MyUtil.bigIntToBytes(money);
		String sPayMoney = MyUtil.binToHex(bMoney, 0, 4);

		command = "0020000003123456";
		response = proCommand(command);
		if (response == null) {
			return mSWStatus;
		}

		command = "805000020B01" + sPayMoney + sDeviceNo + "10";
		response = proCommand(command);
		if (response == null) {
			return mSWStatus;
		}

		// Reply fields in hex characters: old balance 0-8, serial 8-12, random 16-24 and MAC1
		// 24-32, which are bytes 0-3, 4-5, 8-11 and 12-15; bytes 6-7 are skipped.
		String sOldMoney = response.substring(0, 8);
		String sPaySerial = response.substring(8, 12);
		String sRand = response.substring(16, 24);
		String sMac1 = response.substring(24, 32);

		String sInData = sRand + sPaySerial + "8000";
		String sSingleKey = DES.TripleDes((byte) 0, (byte) 0, sInData, sKey);
		if (sSingleKey == null) {
			return 19;
		}

		String szInitData = "0000000000000000";
		sInData = sOldMoney + sPayMoney + "02" + sDeviceNo;
		String sMac = DES.CalcSingleMac(sSingleKey, szInitData, sInData);
		if (sMac == null) {
			return 20;
		}

		// Only the first eight hex characters, four bytes, of the computed MAC are compared.
		if (!sMac1.equals(sMac.substring(0, 8))) {
			return 20;
		}


		szInitData = "0000000000000000";
		String sDate = MyUtil.getDate();
		sInData = sPayMoney + "02" + sDeviceNo + sDate;
		sMac = DES.CalcSingleMac(sSingleKey, szInitData, sInData);
		if (sMac == null) {
			return 20;
		}

		command = "805200000B" + sDate + sMac.substring(0, 8);
		response = proCommand(command);
		if (response == null) {
			return mSWStatus;
		}

		System.out.println("圈存成功");
		
		return 0;
	}

	/**
	 * Runs a purchase: reset, select, PIN, initialisation, session key, a MAC sent with the debit,
	 * and a check of the card's returned MAC against one over the amount alone. Return codes
	 * follow CreditForLoad: 1, status word, 19, 20 or 0.
	 */
	public static int Purchase(int money, String sKey, String sDeviceNo) {
		boolean bResult;
		String command;
		String response;

		bResult = IccReset();
		if (!bResult) {
			return 1;
		}

		command = "00A40000021001";
		response = proCommand(command);
		if (response == null) {
			return mSWStatus;
		}

		byte[] bMoney = MyUtil.bigIntToBytes(money);
		String sPayMoney = MyUtil.binToHex(bMoney, 0, 4);

		command = "0020000003123456";
		response = proCommand(command);
		if (response == null) {
			return mSWStatus;
		}

		command = "805001020B01" + sPayMoney + sDeviceNo;
		response = proCommand(command);
		if (response == null) {
			return mSWStatus;
		}

		String sPaySerial = response.substring(8, 12);
		String sRand = response.substring(22, 30);

		// Padding then dropping four characters returns the serial itself; for serial "0012" the
		// padded form is "00000012" and the key input ends "00120012".
		String sTempPaySerial = "0000" + sPaySerial;
		String sInData = sRand + sPaySerial + sTempPaySerial.substring(4);

		String sSingleKey =  DES.TripleDes((byte) 0, (byte) 0, sInData, sKey);
		if (sSingleKey == null) {
			return 19;
		}


		String szInitData = "0000000000000000";
		String sDate = MyUtil.getDate();

		sInData = sPayMoney + "06" + sDeviceNo + sDate;

		String sMac = DES.CalcSingleMac(sSingleKey, szInitData, sInData);
		if (sMac == null) {
			return 20;
		}

		// The debit command carries the eight-character padded serial, the date, the first eight
		// MAC characters and a fixed trailer.
		command = "805401000F" + sTempPaySerial + sDate + sMac.substring(0, 8) + "08";
		response = proCommand(command);
		if (response == null) {
			return mSWStatus;
		}

		// The card's MAC is hex characters 8 to 16 of the reply, checked below against a MAC over
		// the amount alone.
		String sMac2 = response.substring(8, 16);


		szInitData = "0000000000000000";
		sInData = sPayMoney;

		sMac = DES.CalcSingleMac(sSingleKey, szInitData, sInData);
		if (sMac == null) {
			return 20;
		}

		if (!sMac2.equals(sMac.substring(0, 8))) {
			return 20;
		}

		System.out.println("消费成功");
		
		return 0;
	}

	/**
	 * A null id or one specific id gives a fixed key; any other id drops its first four characters
	 * and is diversified with DES.DesDiversify, so it needs at least four characters.
	 */
	public static String genCreditKey(String sCardId) {
		String sIn;
		String sSingleKey;

		if (sCardId == null || sCardId.equals("00001400000000000030")) {
			sSingleKey = "73E3066903ECB5AC96ABAB460595F8F2";
		} else {

			String sMastKey = "11223344556677888877665544332211";
			sIn = sCardId.substring(4, sCardId.length());
			sSingleKey =  DES.DesDiversify(sIn, sMastKey);
		}
		return sSingleKey;
	}

	/**
	 * Same choice as genCreditKey with its own fixed key; the diversification input is also
	 * printed.
	 */
	public static String genPurchaseKey(String sCardId) {
		String sIn;
		String sSingleKey;

		if (sCardId == null || sCardId.equals("00001400000000000030")) {
			sSingleKey = "94D017DB9859509641F252D51249F1D4";
		} else {
			String sMastKey = "11223344556677888877665544332211";
			sIn = sCardId.substring(4, sCardId.length());
			sSingleKey = DES.DesDiversify(sIn, sMastKey);
			
			System.out.println("szIn=" + sIn);
		}

		return sSingleKey;
	}

	/**
	 * Does the MAC work of CreditForLoad without contacting the card. It derives the session key,
	 * checks MAC1 with the type code from getTTI, and returns the date followed by the first eight
	 * characters of MAC2, the form loadCreditWriteCard appends to its command; any failure gives
	 * "".
	 */
	public static String FormDataMac2(String cardId, String sKey, String sDeviceNo, 
			String procType, String sPayMoney, String sRand, 
			String sOldMoney, String sMac1, String sPaySerial) {
		String sInData = sRand + sPaySerial + "8000";
		String szSingleKey = DES.TripleDes((byte) 0, (byte) 0, sInData, sKey);
		if (szSingleKey == null) {
			logErr("CreditForLoad: sKey=" + sKey);
			logErr("CreditForLoad: sInData=" + sInData);
			logErr("CreditForLoad: szSingleKey=" + szSingleKey);
			return "";
		}

		String szInitData = "0000000000000000";
		// getTTI is given "CreditForLoad", so the type code here is always "02".
		String tti = getTTI(procType, "CreditForLoad");
		sInData = sOldMoney + sPayMoney + tti + sDeviceNo;

		String sMac = DES.CalcSingleMac(szSingleKey, szInitData, sInData);
		if (sMac == null) {
			logErr("CreditForLoad: mac1 error, sInData=" + sInData);
			return "";
		}

		if (!sMac1.equals(sMac.substring(0, 8))) {
			logErr("CreditForLoad: mac1 error");
			logErr("CreditForLoad: sMac1=" + sMac1);
			logErr("CreditForLoad: sMac=" + sMac);
			return "";
		}

		szInitData = "0000000000000000";
		String sDate = MyUtil.getDate();

		sInData = sPayMoney + tti + sDeviceNo + sDate;
		sMac = DES.CalcSingleMac(szSingleKey, szInitData, sInData);
		if (sMac == null) {
			logErr("CreditForLoad: mac2 error, sInData=" + sInData);
			return "";
		}

		return "" + sDate + sMac.substring(0, 8);
	}
	
	
	/**
	 * Sends a firmware image in three phases. doUpdate1 announces segment count, unit, first
	 * address, total size and checksum; then, per segment, doUpdate2 announces address, size and
	 * checksum and doUpdate3 sends the bytes in pieces of at most maxlen. The first non-zero
	 * result is returned.
	 */
	public static int UpdateBin(int unitNo, AnalyzeHexFile hex) {
		int segmentNo;
		int startAddr;
		int total;
		int result = -1;

		byte[] dataTotal = hex.ConvertHexToBin();
		if (dataTotal == null)
			return result;
		
		total = dataTotal.length;
		int checkSum = MyUtil.GetCheckSum(dataTotal, total);

		int maxlen = 88;
		
		if (unitNo == 1) {
			maxlen = 64;
		}


		int segmentNum = hex.getSectionNum();
		if (segmentNum == 0)
			return result;
		int[] addressList = hex.getSectionAddressList();
		String[] contentList = hex.getSectionContentList();

		startAddr = addressList[0];

		// resume from the last segment only when the same image is sent again
		if (checkSum != mUpdateCheckSum) {
			// A new image restarts at segment 0, and so does the same image once all its segments
			// were sent. For example, if segments 0 to 2 of five succeeded and 3 failed, the
			// counter is 3, and resending the image starts at 3.
			mUpdateSegmentNo = 0;
		} else {
			if (mUpdateSegmentNo >= segmentNum) {
				mUpdateSegmentNo = 0;
			}
		}

		// Stored before any sending, so a failure in the announce step still lets the next call
		// with the same image resume.
		mUpdateCheckSum = checkSum;

		MyUtil.writeLog("UpdateBin: start");

		if (mAreaFlag == 0) {
			result = TyProtocol.doUpdate1(segmentNum, unitNo, startAddr, total, checkSum);
			// A positive TyProtocol result becomes 0xCD and, being non-zero, ends the update here;
			// only 0 goes on to the segments.
			if (result > 0)
				result = 0xCD;
		} else if (mAreaFlag == 1 || mAreaFlag == 3) {
			result = GzProtocol.doUpdate1(segmentNum, unitNo, startAddr, total, checkSum);
		} else {
			result = GdProtocol.doUpdate1(segmentNum, unitNo, startAddr, total, checkSum);
		}
		
		MyUtil.writeLog("UpdateBin1: ret = " + result);
		if (result != 0) 
			return result;
		
		// total and checkSum now describe the current segment, not the whole image.
		for (int i = mUpdateSegmentNo; i < segmentNum; i++) {
			segmentNo = i;
			startAddr = addressList[segmentNo];
			byte[] data = MyUtil.hexToBin(contentList[segmentNo]);
			total = data.length;
			checkSum = MyUtil.GetCheckSum(data, total);

			MyUtil.writeLog("UpdateBin: segmentNo = " + i);

			if (mAreaFlag == 0) {
				result = TyProtocol.doUpdate2(segmentNo, unitNo, startAddr, total, checkSum);
			} else if (mAreaFlag == 1 || mAreaFlag == 3) {
				result = GzProtocol.doUpdate2(segmentNo, unitNo, startAddr, total, checkSum);
			} else {
				result = GdProtocol.doUpdate2(segmentNo, unitNo, startAddr, total, checkSum);
			}

			MyUtil.writeLog("UpdateBin2: ret = " + result);

			if (result != 0)
				return result;
			
			if (mAreaFlag == 0) {
				result = TyProtocol.doUpdate3(data, maxlen);
			} else if (mAreaFlag == 1 || mAreaFlag == 3) {
				result = GzProtocol.doUpdate3(data, maxlen);
			} else {
				result = GdProtocol.doUpdate3(data, maxlen);
			}

			MyUtil.writeLog("UpdateBin3: ret = " + result);
			
			if (result != 0)
				return result;
			

			// Advanced only after both doUpdate2 and doUpdate3 returned 0, so a failed segment is
			// sent again on resume.
			mUpdateSegmentNo++;
		}

		// When the loop does not run, the 0 from the announce step is returned.
		return result;
	}

	/**
	 * Reads the whole file in one read sized by available(). It returns null when the file is
	 * missing, opening fails or the read throws; errors are printed.
	 */
	private static byte[] readFile(String fileName)
	{
		byte[] buffer = null;
		
		File file = new File(fileName);
		if (file.exists() == false) {
			return null;
		}
		
		try {
			FileInputStream fin = new FileInputStream(fileName);
			
			try {
				int length = fin.available();
				buffer = new byte[length];
				fin.read(buffer);
			} 
			catch (IOException e) {
				e.printStackTrace();
				buffer = null;
			}
			fin.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		
		return buffer;
	}
	 
	/**
	 * Runs only for flag 1 and otherwise returns -1. The header packet has 0xC0 followed by the
	 * start address, the count of 16-byte packets and the checksum, each as four bytes from
	 * MyUtil.intToBytes, 13 bytes in all. doUpdate1 runs first only when bUpdate1 is true.
	 */
	public static int updateBleBin(boolean bUpdate1, String fileName)
	{
		int length, index;
		byte[] change;
		int result = -1;
		
		if (mAreaFlag != 1) 
			return result;

		byte[] buffer = readFile(fileName);
		if (buffer == null)
			return result;

		int total = buffer.length;
		int checkSum = MyUtil.GetCheckSum(buffer, total);
		int segmentNo = 0;
		int startAddr = 0x10000000;
		// Rounds up to whole packets: a 40-byte file gives 40 / 16 = 2 with remainder 8, so count
		// is 3.
		int count = total / 16;
		if (total % 16 != 0) {
			count++;
		}

		if (bUpdate1) {
			result = GzProtocol.doUpdate1(count, 1, 0x5000, total, checkSum);
			if (result != 0)
				return result;
		}

		length = 13;

		byte[] apdu = new byte[20];
		apdu[0] = (byte)0xC0;
		change = MyUtil.intToBytes(startAddr);
		System.arraycopy(change, 0, apdu, 1, 4);
		
		change = MyUtil.intToBytes(count);
		System.arraycopy(change, 0, apdu, 5, 4);
		
		change = MyUtil.intToBytes(checkSum);
		System.arraycopy(change, 0, apdu, 9, 4);

		boolean ok = GzProtocol.doBleUpdate(apdu, length);
		if (!ok) {
			return -1;
		}

		// each packet: 2-byte sequence number followed by 16 data bytes padded with 0xFF
		index = 0;
		segmentNo = 0;
		// For the 40-byte file this sends packets 0 and 1 with 16 bytes each, then packet 2 with 8
		// bytes and 8 bytes of 0xFF; the first failed send returns -1.
		while (total > 0) {
			apdu[0] = (byte) ((segmentNo >> 8) & 0xff);
			apdu[1] = (byte) ((segmentNo) & 0xff);
			segmentNo++;
			
			if (total > 16) {
				length = 16;
			} else {
				length = total;
			}

			System.arraycopy(buffer, index, apdu, 2, length);
			// Padding is needed because apdu is reused, so a short last packet would otherwise
			// carry bytes from the previous one.
			for (int i = length; i < 16; i++)
				apdu[i + 2] = (byte) 0xFF;

			ok = GzProtocol.doBleUpdate(apdu, 2 + 16);
			if (!ok) {
				return -1;
			}

			total -= length;
			index += length;
		}

		return 0;
	}
}
