/*
 * Frames, sends and receives protobuf messages over a BLE GATT link. Incoming chunks are gathered
 * by recvProtoFrame into one packet with an 8-byte big-endian header (magic, version, length,
 * command id, sequence). recvProtoProcess answers auth (10001) and init (10003) requests and
 * routes data requests (10002) to GdProtocol, JxProtocol or its caller. buildProtoFrame splits
 * outgoing packets into 20-byte characteristic writes. All state is static and shared, including
 * one header object used for both directions, so setHandle resets it per connection, and
 * canSendData reports readiness only once an init request is over a second old.
 */
package com.lannovio.bluetooth.manage;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.protobufBle.protobuf.BleProbuf;

import java.util.Date;
import java.util.UUID;

public class ProtoBufProtocol {

    private static int maxDataLen = 200;

    /**
     * GATT handle used by bleSendData; null makes every send fail with a "Ble Disconnected" log.
     */
    static BluetoothGatt mBluetoothGatt=null;
    private static boolean bRecvECIAuthReq = false;
    private static boolean bRecvECIInitReq = false;
    private static boolean bRecvECIDataReq = false;
    public static boolean bJsapi = false;

    /**
     * Reassembly buffer for one incoming packet; mProtoBufDataLen counts its valid bytes, and zero
     * means the next chunk must start a new packet.
     */
    private static byte[] bProtoBufData = new byte[512];
    private static int mProtoBufDataLen = 0;

    private static byte[] bLastFrameData = new byte[512];
    private static int mLastFrameDataLen = 0;
    private static long mLastSendTime = 0;

    /**
     * Shared header: recvProtoFrame fills it from each received frame, recvProtoProcess reads
     * nCmdId and then overwrites it with the reply id, and buildProtoFrame writes its magic,
     * version and sequence unchanged, so replies echo the request's sequence.
     */
    private static BpFixHead head  = new BpFixHead();
    private static long mInitReqTime = 0;

    /**
     * Cleared before every characteristic write and set again by SendDataSuccess; bleSendData
     * waits on it only for command 30001.
     */
    private static boolean bSendDataSucc = true;


    /**
     * Also drops any half-assembled packet; bJsapi and bSendDataSucc keep their values across
     * connections.
     */
    public static void setHandle(BluetoothGatt mBtGatt)
    {
        mBluetoothGatt = mBtGatt;
        bRecvECIAuthReq = false;
        bRecvECIInitReq = false;
        bRecvECIDataReq = false;
        mProtoBufDataLen = 0;
    }

    //是否收到EC认证请求消息
    public static boolean hasRecvAuthReq() {
        return bRecvECIAuthReq;
    }

    //是否收到EC初始化请求
    public static boolean hasRecvInitReq() {
        return bRecvECIInitReq;
    }

    //是否收到关于数据的请求
    public static boolean hasRecvDataReq() {
        return bRecvECIDataReq;
    }

    /**
     * Despite the name, this clears the data-request flag.
     */
    public static void setRecvDataReqFlag(){
        bRecvECIDataReq = false;
    }

    //是否可以发送数据
    public static boolean canSendData() {
        boolean bRet = false;
        if (bRecvECIInitReq == true) {
            long now = System.currentTimeMillis();
            // Example: an init request handled at 5000 ms allows sending from 6001 ms onward.
            if (now - mInitReqTime > 1000) //大于1S,才允许发送
            {
                bRet = true;
            }
        }
        return bRet;
    }

    //从链路上收取协议层的数据
    public static byte[] recvProtoFrame(byte[] recvData) {
        // A new packet must start with 0xFE; later chunks are accepted without that check while a
        // packet is partly buffered.
        if ((recvData[0] != (byte) 0xFE) && (mProtoBufDataLen == 0)) {
            return null;
        } else {
            // Example: 500 buffered bytes plus a 20-byte chunk reaches 520, so the whole partial
            // packet is discarded.
            if ((mProtoBufDataLen + recvData.length) >= 512) {
                MyUtil.writeLog("overflow:(" + mProtoBufDataLen + "," + recvData.length + ")");
                //数据溢出，丢弃
                mProtoBufDataLen = 0;
                return null;
            } else {
                System.arraycopy(recvData, 0, bProtoBufData, mProtoBufDataLen, recvData.length);  //在末尾拷贝新的接收帧
                mProtoBufDataLen += recvData.length;

                head.bMagicNumber = bProtoBufData[0];
                head.bVer =bProtoBufData[1];
                // Unsigned big-endian 16-bit values; bytes 0x00 0x1C give 28. The header is
                // re-parsed on each chunk.
                head.nLength = ((bProtoBufData[2] << 8) & 0xFF00) | (bProtoBufData[3] & 0x00FF);
                head.nCmdId = ((bProtoBufData[4] << 8) & 0xFF00) | (bProtoBufData[5] & 0x00FF);
                head.nSeq = ((bProtoBufData[6] << 8) & 0xFF00) | (bProtoBufData[7] & 0x00FF);

                // A total length under 8 cannot even hold the header.
                if (head.nLength < 8) { //长度小于包头，丢弃
                    mProtoBufDataLen = 0;
                    return null;
                }
                if (mProtoBufDataLen >= head.nLength)//数据足够
                {
                    // Example: nLength 28 gives a 20-byte payload; any bytes buffered past nLength
                    // are lost when the length resets below.
                    int pgklen = head.nLength - 8;
                    byte[] protoBufData = new byte[pgklen];
                    System.arraycopy(bProtoBufData, 8, protoBufData, 0, pgklen);

//                bProtoBufData 是所有数据，需要去掉前8个字节的包头
                    MyUtil.writeLog("recvProtoFrame:" + MyUtil.binToHex(bProtoBufData, 0, head.nLength));
                    mProtoBufDataLen = 0;

                    return (bProtoBufData[0] & 0xFF) != 0xFE ? null : protoBufData;
                } else {
                    return null;
                }
            }
        }
    }

    //构建数据帧
    public static boolean buildDataFrame(byte[] data) {
        // Wraps raw device data in a RecvDataPush with an empty BasePush and the
        // manufacturer-server data type.
        BleProbuf.RecvDataPush.Builder RecvDataBuilder =  BleProbuf.RecvDataPush.newBuilder();
        BleProbuf.BasePush.Builder BaseBuilder = BleProbuf.BasePush.newBuilder();
        RecvDataBuilder.setBasePush(BaseBuilder);
        RecvDataBuilder.setData(ByteString.copyFrom(data));
        RecvDataBuilder.setType(BleProbuf.EmDeviceDataType.EDDT_MANUFACTURER_SVR);
        BleProbuf.RecvDataPush RecvData = RecvDataBuilder.build();
        byte[] buf = RecvData.toByteArray();

        // Command 30001 makes bleSendData wait for an acknowledgement before each chunk.
        head.nCmdId = 30001;
        head.nSeq = 0;
        return buildProtoFrame(buf);
    }

    //构建协议帧并发送到链路上
//    返回 true 成功，false 失败
    public static boolean buildProtoFrame(byte[] data) {
        // A null payload sends nothing and returns false.
        boolean bRet = false;
        int dataPointer = 0;
        int frameLen = 20;
        if (data != null) {
            // Keeps a copy of the payload without its header.
            mLastFrameDataLen = data.length;
            bLastFrameData = new byte[mLastFrameDataLen];
            System.arraycopy(data, 0 , bLastFrameData, 0, mLastFrameDataLen);
            //构建PROTO帧
            head.nLength = data.length + 8;
            byte[] sendBuf = new byte[head.nLength];

            sendBuf[0] = head.bMagicNumber;
            sendBuf[1] = head.bVer;
            sendBuf[2] = (byte) ((head.nLength >> 8) & 0xFF);
            sendBuf[3] = (byte) (head.nLength & 0xFF);

            sendBuf[4] = (byte) ((head.nCmdId >> 8) & 0xFF);
            sendBuf[5] = (byte) (head.nCmdId & 0xFF);

            sendBuf[6] = (byte) ((head.nSeq >> 8) & 0xFF);
            sendBuf[7] = (byte) (head.nSeq & 0xFF);

            System.arraycopy(data, 0, sendBuf, 8, data.length);

            //获得包数
            int pgknum = head.nLength / frameLen;
            if (head.nLength % frameLen != 0) {
                pgknum++;
            }
            System.out.println("pgk_len = "+head.nLength);
            System.out.println("pgknum = "+pgknum);

            mLastSendTime = (new Date()).getTime();       //记录发送时间

            int sendLen = head.nLength;
            do {
//                仅发送20个字节
                int pgklen = sendLen >= frameLen?frameLen: sendLen;
                byte[] frameBuf = new byte[pgklen];
                System.arraycopy(sendBuf, dataPointer, frameBuf, 0, pgklen);
                dataPointer += pgklen;
                sendLen -= pgklen;
                //发送到底层
                bRet = bleSendData(frameBuf, head.nCmdId);
                //失败则中断
                if (bRet == false) {
                    break;
                }
            } while (sendLen > 0);

        }
        return (bRet);
    }

    //处理收到的数据
//    如果需要处理到APP层则返回接收AID
    public static int recvProtoProcess(byte[] recvData) {
        // Null until a complete packet has arrived, so most chunks fall through to return 0.
        byte[] data = recvProtoFrame(recvData);
        if (data != null) {
            System.out.println("recvProtoProcess: nCmdId = "+head.nCmdId);
            BleProbuf.AuthResponse.Builder AuthResBuilder = null;
            BleProbuf.BaseResponse.Builder BaseResBuilder = null;
            BleProbuf.InitResponse.Builder InitResBuilder = null;
            byte[] buf;
           //根据不同的请求构建回应帧
            switch (head.nCmdId) {
                case 10001: //认证请求
                    bRecvECIAuthReq = false;
                    try {
                        // The parsed request is discarded; a parse failure is only printed and the
                        // reply is still sent.
                        BleProbuf.AuthRequest.parseFrom(data);
                    } catch (InvalidProtocolBufferException e) {
                        e.printStackTrace();
                    }
                    AuthResBuilder =  BleProbuf.AuthResponse.newBuilder();
                    BaseResBuilder = BleProbuf.BaseResponse.newBuilder();
                    BaseResBuilder.setErrCode(0);
                    BaseResBuilder.setErrMsg("OK");
                    String aesSessionKey = "";

                    ByteString aesSession =ByteString.copyFrom(aesSessionKey.getBytes());
                    AuthResBuilder.setAesSessionKey(aesSession);
                    AuthResBuilder.setBaseResponse(BaseResBuilder);

                    BleProbuf.AuthResponse AuthRes = AuthResBuilder.build();
                    buf = AuthRes.toByteArray();

                    //发送
                    head.nCmdId = 20001;
                    buildProtoFrame(buf);
                    bRecvECIAuthReq = true;
                    MyUtil.writeLog("receive auth req");
                    break;

                case 10003: //初始化请求

                    bRecvECIInitReq = false;
                    try {
                        BleProbuf.InitRequest.parseFrom(data);
                    } catch (InvalidProtocolBufferException e) {
                        e.printStackTrace();
                    }
                    int answer = 0;
                    InitResBuilder = BleProbuf.InitResponse.newBuilder();

                    BaseResBuilder = BleProbuf.BaseResponse.newBuilder();
                    BaseResBuilder.setErrCode(0);
                    BaseResBuilder.setErrMsg("OK");
                    InitResBuilder.setBaseResponse(BaseResBuilder);

                    InitResBuilder.setUserIdHigh(0);
                    InitResBuilder.setUserIdLow(0);
                    InitResBuilder.setChalleangeAnswer(answer);

                    BleProbuf.InitResponse InitRes = InitResBuilder.build();
                    buf = InitRes.toByteArray();

                    //发送
                    head.nCmdId = 20003;
                    buildProtoFrame(buf);
                    bRecvECIInitReq = true;
                    // Start of the one-second wait enforced by canSendData.
                    mInitReqTime = System.currentTimeMillis();
                    MyUtil.writeLog("receive init req");
                    break;

                case 10002: //发送数据请求
                    // Set before parsing, so the flag is raised even when parsing fails.
                    bRecvECIDataReq = true;
                    try {
                        BleProbuf.SendDataRequest sendDataReq = BleProbuf.SendDataRequest.parseFrom(data);
                        if(sendDataReq.hasType())
                        {
                            int type = sendDataReq.getType().getNumber();
                            if(type == BleProbuf.EmDeviceDataType.EDDT_WX_DEVICE_HTML_CHAT_VIEW_VALUE){
                                bJsapi = true;
                            }else {
                                bJsapi = false;
                            }

                        }else {
                            bJsapi = false;
                        }

                        byte[] databuf = sendDataReq.getData().toByteArray();
                        if(databuf !=null) {
                            //存入底层协议处理
                            if (BleApi.mAreaFlag == 2) {
                                GdProtocol.ringWrite(databuf, 0, databuf.length);
                            } else  //否则向JX端发送
                            {
                                int rAID = 0;
                                // A nonzero result is returned to the caller as the id for the app
                                // layer instead of being queued.
                                rAID = JxProtocol.getBroadCastCommand(databuf);
                                //不是广播请求则返回
                                if (rAID == 0) {   //rAID值为0,则发送到终端
                                    JxProtocol.ringWrite(databuf, 0, databuf.length);
                                } else {   //rAID值不为0,则上传APP
                                    return rAID;
                                }
                            }
                        }

                    } catch (InvalidProtocolBufferException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
        // Zero covers incomplete frames, unknown command ids and auth, init and data requests
        // written to a ring.
        return 0;
    }
    //发包成功则，置标志
    public static void SendDataSuccess() {
        bSendDataSucc = true;
    }

    //发送数据函数 未连接、找不到写特征值或写入被拒绝时返回false
    private static boolean bleSendData(byte[] data,int nCmdId) {
        if(data==null) return false;
        if(mBluetoothGatt == null)
        {
            MyUtil.writeLog("Ble Disconnected");
            return false;
        }
        // Polls every 5 ms up to 32 times (about 160 ms) for SendDataSuccess, then sends anyway.
        if(nCmdId == 30001)        //发送上行消息，要等待ACK消息
        {
            int count = 0;
            while(bSendDataSucc == false)  //等待发送成功信号，超过次数则不再等待
            {
                MyUtil.delayms(5);
                if(count++>30)    break;
            }
        }
        System.out.println("data.len="+data.length);
        // Cleared before each write so the next 30001 chunk waits for a fresh acknowledgement.
        bSendDataSucc = false;
        String kServiceUUID = "0000FEE7-0000-1000-8000-00805F9B34FB";
        String kUUIDWriteCommand = "0000FEC7-0000-1000-8000-00805F9B34FB";
        UUID kUUIDDeviceCommand = UUID.fromString(kServiceUUID);
        UUID writeUUID = UUID.fromString(kUUIDWriteCommand);
        // Service and characteristic are looked up on every call; if either is absent the chunk is
        // not sent.
        BluetoothGattService gattService = mBluetoothGatt.getService(kUUIDDeviceCommand);
        if(gattService == null) return false;
        BluetoothGattCharacteristic btWriteGattChar = gattService.getCharacteristic(writeUUID);
        if(btWriteGattChar == null) return false;
        btWriteGattChar.setValue(data);

        MyUtil.writeLog("send:" + MyUtil.binToHex(data, 0, data.length));
        if (mBluetoothGatt == null) return false;
        if (!mBluetoothGatt.writeCharacteristic(btWriteGattChar)) return false;
        // Frames other than 30001 are paced by a fixed 30 ms pause instead of an acknowledgement.
        if(nCmdId != 30001)     MyUtil.delayms(30);

        return true;
    }

}
