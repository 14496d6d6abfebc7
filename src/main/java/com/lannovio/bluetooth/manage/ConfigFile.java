/*
 * Keeps a random MAC and an area flag for each process, used for OBU bonding, and reads whole
 * binary files.
 */
package com.lannovio.bluetooth.manage;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.SecureRandom;

public class ConfigFile {

	// SDK分配给OBU的MAC: 进程内生成一次的BLE静态随机地址(最高两位为11), 仅存内存
	private static final byte[] mMacAddr = new byte[6];

	static {
		new SecureRandom().nextBytes(mMacAddr);
		// OR with 0xC0 sets the top two bits of the first byte; 0x12 becomes 0xD2.
		mMacAddr[0] |= (byte) 0xC0;
	}

	public static void setBondDeviceArea(int area) {
		BleApi.mAreaFlag = (byte) area;
	}

	// OBU的MAC已是绑定的MAC(或读不到)时返回true, 不再写入
	public static boolean findBondDevice(String mac) {
		// Colons are removed and case is ignored before comparing with the hex of mMacAddr.
		return mac == null || mac.replace(":", "").equalsIgnoreCase(MyUtil.binToHex(mMacAddr, 0, 6));
	}

	public static byte[] getMacAddr() {
		// Returns the shared array itself, so writing into it changes the address for every later
		// caller.
		return mMacAddr;
	}

	public static byte[] readBinFile(String path) {
		File file = new File(path);
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			byte[] buffer = new byte[(int) file.length()];
			in.readFully(buffer);
			return buffer;
		} catch (IOException e) {
			// A missing or unreadable file gives null.
			return null;
		}
	}
}
