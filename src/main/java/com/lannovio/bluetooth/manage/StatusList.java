/*
 * Defines the one-byte status codes that device operations report and turns a code into a Chinese
 * message for display. GetErrInfo gives each named constant its own text and every other byte a
 * generic "other error" text, so callers can pass any received status byte without checking it
 * first.
 */
package com.lannovio.bluetooth.manage;

public class StatusList {
    //状态定义
    static public final byte STATUS_OK = 0;
    /**
     * Each value is distinct, which the switch in GetErrInfo relies on, since duplicate case
     * labels would not compile.
     */
    static public final byte STATUS_FAIL = 0x01;
    static public final byte STATUS_TIMEOUT = 0x02;
    static public final byte STATUS_SAFEERR = 0x03;
    static public final byte STATUS_CMDERR = 0x04;
    static public final byte STATUS_CMDLEN = 0x05;
    static public final byte STATUS_RECVERR = 0x06;
    static public final byte STATUS_BAKLEN = 0x07;
    static public final byte STATUS_NOTAGE = 0x08;
    static public final byte STATUS_WROTAGE = 0x09;
    static public final byte STATUS_CHECKSUM = 0x10;

    static public final byte STATUS_CONNECT = 0x11;
    static public final byte STATUS_NOREQ = 0x12;
    static public final byte STATUS_DES = 0x13;
    static public final byte STATUS_MAC = 0x14;
    static public final byte STATUS_COSERR = 0x15;

    static public final byte STATUS_INPLACE = 0x40;//卡片未到位

    /**
     * As an int literal, 0x80 is 128, which is above the byte maximum of 127, so the cast is
     * needed. The stored value is -128, and the switch still matches it because the argument is
     * also a byte.
     */
    static public final byte STATUS_LOWPWR = (byte)0x80;        //电量低





    /**
     * The maximum packet length is 0x200 = 512. It is an int because 512 does not fit in a byte.
     */
    static public final int PACKET_MAXLEN = 0x200;

    /**
     * Never returns null, because every branch assigns info before the single return. For example,
     * 0x05 gives the request-packet-length text.
     */
    public static String GetErrInfo(byte err_code)
    {
        String info;
        switch (err_code) {
            case STATUS_LOWPWR:
                info = "电量低";
                break;
            case StatusList.STATUS_OK:
                info = "操作成功";
                break;
            case StatusList.STATUS_FAIL:
                info = "操作失败";
                break;
            case StatusList.STATUS_TIMEOUT:
                info = "操作超时";
                break;
            case StatusList.STATUS_SAFEERR:
                info = "安全条件不满足";
                break;
            case StatusList.STATUS_CMDERR:
                info = "命令错误";
                break;
            case StatusList.STATUS_CMDLEN:
                info = "请求包长度错误";
                break;
            case StatusList.STATUS_RECVERR:
                info = "数据接收错误";
                break;
            case StatusList.STATUS_BAKLEN:
                info = "回应包长度错误";
                break;
            case StatusList.STATUS_NOTAGE:
                info = "未找到目标";
                break;
            case StatusList.STATUS_WROTAGE:
                info = "目标错误";
                break;
            case StatusList.STATUS_CHECKSUM:
                info = "包校验错误";
                break;
            case STATUS_INPLACE:
                info = "卡片未到位";
                break;
            case STATUS_CONNECT:
                info = "设备未连接";
                break;
            case STATUS_NOREQ:
                info = "未收到OBU请求包";
                break;
            case STATUS_DES:
                info = "DES计算错误";
                break;
            case STATUS_MAC:
                info = "MAC错误";
                break;
            case STATUS_COSERR:
                info = "COS指令返回状态错误";
                break;
            // Bytes with no case, such as 0x0A or 0x16, land here.
            default:
                info = "其他错误";
                break;
        }
        return info;
    }
}
