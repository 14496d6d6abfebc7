/*
 * Converts between bytes and two-character hex pairs, and truncates an int to one byte.
 */
package com.raldavel.cordova.ETCRechargePlugin;

import java.util.List;

//十六进制转换，输出大写，输入大小写均可
public class HexConvert {
    public static String byte2Hex(byte b) {
        // Masking to 0–255 keeps negative bytes positive: (byte)0xAB, which is -85, prints as AB.
        return String.format("%02X", b & 0xFF);
    }

    public static String bytes2Hex(List<Byte> bs) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bs) {
            hex.append(byte2Hex(b));
        }
        return hex.toString();
    }

    public static String bytes2Hex(byte[] bs) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bs) {
            hex.append(byte2Hex(b));
        }
        return hex.toString();
    }

    public static byte[] hex2Bytes(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("十六进制长度不是偶数：" + hex);
        }
        // "0aFF" gives {0x0A, (byte)0xFF}; a pair that is not hex makes parseInt throw
        // NumberFormatException.
        byte[] bs = new byte[hex.length() / 2];
        for (int i = 0; i < bs.length; i++) {
            bs[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bs;
    }

    public static byte int2Byte1(int v) {
        // Keeps the low 8 bits, so 300 (0x12C) becomes 0x2C.
        return (byte) (v & 0xFF);
    }
}
