/*
 * Holds the fields of a frame header, with magic byte 0xFE and version 1 preset.
 */
package com.lannovio.bluetooth.manage;

/**
 * AirSync协议帧的8字节包头
 */
public class BpFixHead {
	public byte bMagicNumber = (byte) 0xFE;
	public byte bVer = 1;
	public int nLength;
	public int nCmdId;
	public int nSeq;
}
