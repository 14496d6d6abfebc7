/*
 * Sends request payloads to a Bluetooth device as chains of small checksummed frames, and rebuilds
 * the framed reply from a byte ring that another component fills through ringWrite. buildBleFrame
 * splits a payload into frames of at most 95 data bytes and hands each to
 * ProtoBufProtocol.buildDataFrame. recvFrame and recvBleFrame then poll the ring, check each
 * frame's XOR checksum and sequence byte, and join the payloads into one buffer. doCommand lets
 * only one request/response exchange run at a time through an atomic busy flag, because the ring,
 * the timeout and mAckStatus are static and shared. The request builders after doCommand start
 * their body with a command code and accept only a reply whose first byte is the matching reply
 * code and whose second byte is 0; failures show up in BleApi.gRetStatus and as negative or null
 * returns.
 */
package com.lannovio.bluetooth.manage;

import etc.obu.data.ReturnStatus;

import java.util.concurrent.atomic.AtomicBoolean;

public class JxProtocol {

    /**
     * Upper bound on a whole payload, both for outgoing requests and for the rebuilt reply; most
     * request and reply buffers below are allocated at this size.
     */
    private static int maxDataLen = 1200;
    /**
     * Size of the per-frame receive buffer: a received frame whose length byte plus four framing
     * bytes exceeds it is rejected, and doTestCommand refuses frames this long or longer.
     */
    private static int maxFrameLen = 100;
    /**
     * Payload bytes per outgoing frame, so a full frame sent is 95 + 4 = 99 bytes.
     */
    private static int maxFrameDataLen = 95;
    /**
     * Timeout in ms for the first reply frame and for recvFrame's overall retry window;
     * setParameter replaces it.
     */
    private static int mBleRecvTimeout = 5000;

    /**
     * Shared receive buffer: ringWrite puts bytes in from outside the class, and recvBleFrame
     * drains it one frame at a time.
     */
    private static RingBuf ring = new RingBuf();

    private static int mPackageSn = 0;
    /**
     * Set to 0xFF when a receive starts and to the second byte of the rebuilt reply when the last
     * frame arrives; doPassThroughCommand passes it to gRetStatus.
     */
    public static byte mAckStatus = 0;

    private static final AtomicBoolean bDoCommand = new AtomicBoolean(false);   //单线程执行命令控制，避免多线程交织。

    /**
     * Forces the command flag open; a doCommand still running would then no longer keep another
     * caller out.
     */
    public static void clearBusyFlag(){
        bDoCommand.set(false);
    }

    // params[0]: receive timeout in ms, 1000..10000, otherwise 2000
    public static void setParameter(int[] params){
        // Only params[0] is read, so an empty array throws ArrayIndexOutOfBoundsException; e.g.
        // 500 or 20000 both give 2000.
        if(params[0] >= 1000 && params[0] <= 10000){
            mBleRecvTimeout = params[0];
        }else{
            mBleRecvTimeout = 2000;
        }
    }

    /**
     * buildBleFrame calls this before every request is sent.
     */
    public static void initRing(){
        ring.initRing();
    }

    /**
     * Does not take the command flag, so bytes can be fed in while a command is waiting for its
     * reply.
     */
    public static void ringWrite(byte buffer[], int ioffset, int ilen){
        ring.ringWrite(buffer, ioffset, ilen);
    }

    private static int ringSize(){
        return ring.ringSize();
    }

    private static int ringRead(byte buffer[],  int ioffset, int ilen){
        return  ring.ringRead(buffer, ioffset, ilen);
    }

    /**
     * XOR of dat[1] through dat[len-1], skipping the 0x33 start byte at index 0. For the one-frame
     * request 33 80 01 C0 it gives 80^01^C0 = 0x41, which becomes that frame's last byte.
     */
    private static byte GetBcc(byte[] dat,int len) {
        byte bcc = 0;
        for (int i = 1; i < len; i++) {
            bcc ^= dat[i];
        }
        return bcc;
    }

    //整包接收处理，循环超时检测
    public static int recvFrame(byte[] data){
        long time1,time2;
        boolean ret=true;
        int result = 0;
        int recvTimeout = mBleRecvTimeout;

        byte pgkSN = 0x00;
        pgkSN = (byte) mPackageSn;
        time1=System.currentTimeMillis();

        // A -3 error or a zero length is retried until recvTimeout has passed since the first
        // attempt, and then becomes -2 with RECV_TIMEOUT; a -2 from recvBleFrame ends the loop at
        // once and is returned unchanged.
        do{
            result = recvBleFrame(pgkSN,data );
            if(result<=0 && result !=-2){
                time2=System.currentTimeMillis();
                if(time2-time1>recvTimeout){
                    ret = false;
                    break;
                }
            }else{
                ret = true;
                break;
            }
        }while(true);

        if(!ret){
            result = -2;
            BleApi.gRetStatus.setStatus(ReturnStatus.RECV_TIMEOUT,0);
        }
        return result;
    }

    /**
     * Reads frames until one whose remaining-count is 0 arrives, copies each payload into data and
     * returns the total length; -2 means a timeout and -3 a length, checksum or sequence error,
     * both also stored in gRetStatus.
     */
    public static int recvBleFrame(byte pgkSN, byte[] data) {
        byte pgkindex = 1;
        int oldpgkindex = 0;
        int pgkIndexFlag = 0;//0为递减，1为相同，不同则认为少包
        byte frameBuf[] = new byte[maxFrameLen];
        int pgklen;
        int dataPointer=0;
        byte checkSum=0;
        // Set by a frame carrying the 0x80 first-frame bit; a last frame seen without it is
        // refused.
        boolean bExistFristFrame=false;
        // Starts at mBleRecvTimeout and drops to 1500 ms once a frame is accepted; time1 restarts
        // after every frame, so the limit applies to each frame, not to the whole reply.
        int recvTimeout = mBleRecvTimeout;
        long time1,time2;
        time1=System.currentTimeMillis();
        // 0xFF stays as the ack value if this call fails before the last frame.
        mAckStatus = (byte) 0xFF;

        while(true){
            if(ringRead(frameBuf,0,1)>0){
                // Any byte other than the 0x33 start marker is read and dropped, which
                // resynchronises on the next frame start.
                if(frameBuf[0]==(byte)0x33){
                    while(true){
                        // Waits for the index, the length and the first payload byte, which land
                        // in frameBuf[1..3].
                        if(ringSize()>=3){
                            if(ringRead(frameBuf,1,3)!=3){
                                MyUtil.writeLog("R:LenErr1");
                                BleApi.gRetStatus.setStatus(ReturnStatus.RECV_LENERR,0);
                                return -3;
                            }
                            // The length byte counts payload bytes only. frameBuf[3] already holds
                            // the first payload byte, so reading pgklen more bytes into [4..] also
                            // brings in the checksum; e.g. length 10 fills frameBuf[0..13], with
                            // the checksum at [13].
                            pgklen = (frameBuf[2]&0x00FF);
                            // Keeps the frame within the 100-byte buffer, so at most 96 payload
                            // bytes are accepted per frame.
                            if(pgklen + 4 > frameBuf.length){
                                MyUtil.writeLog("R:LenErr4");
                                BleApi.gRetStatus.setStatus(ReturnStatus.RECV_LENERR,0);
                                return -3;
                            }
                            while(true){
                                if(ringSize()>=pgklen){
                                    if(ringRead(frameBuf,4,pgklen)!=pgklen){
                                        MyUtil.writeLog("R:LenErr2");
                                        BleApi.gRetStatus.setStatus(ReturnStatus.RECV_LENERR,0);
                                        return -3;
                                    }
                                    break;
                                }
                                MyUtil.delayms(30);
                                time2=System.currentTimeMillis();
                                if(time2-time1>recvTimeout){
                                    MyUtil.writeLog("R:Timeout3");
                                    BleApi.gRetStatus.setStatus(ReturnStatus.RECV_TIMEOUT,0);
                                    return -2;
                                }
                            }
                            MyUtil.writeLog("recv frame:"+MyUtil.binToHex(frameBuf,0,3+pgklen));
                            // The checksum covers frameBuf[1] through frameBuf[pgklen+2]: index,
                            // length and payload.
                            checkSum=GetBcc(frameBuf,4+pgklen-1);

                            if(frameBuf[4+pgklen-1]!= checkSum){
                                BleApi.gRetStatus.setStatus(ReturnStatus.CRC_ERR,0);
                                MyUtil.writeLog("receive checksum err:("+checkSum+","+frameBuf[4+pgklen-1]+")");
                                return -3;
                            }
                            // The low seven bits count the frames still to follow, down to 0, and
                            // the top bit marks the first frame; a 200-byte reply arrives as 0x82,
                            // 0x01, 0x00.
                            pgkindex = (byte) (frameBuf[1]&0x7F);
                            // A first frame restarts assembly and drops any payload gathered from
                            // earlier frames.
                            if((frameBuf[1]&0x80) == 0x80){
                                pgkIndexFlag = 0;
                                oldpgkindex = (frameBuf[1]&0x7F);
                                bExistFristFrame = true;
                                dataPointer = 0;
                            }else{
                                // The same index as before is taken as a repeated frame whose
                                // payload is skipped, one less is the expected next frame, and
                                // anything else is a lost frame. While oldpgkindex is 0 no
                                // comparison is made and the flag keeps its last value.
                                if(oldpgkindex !=0){
                                    if(oldpgkindex == pgkindex){
                                        pgkIndexFlag = 1;
                                    }else if(oldpgkindex == pgkindex+1){
                                        pgkIndexFlag = 0;
                                    }else{
                                        pgkIndexFlag = 2;
                                    }
                                }
                                oldpgkindex = pgkindex;
                            }
                            //为0，继续拼包；为2，为少包
                            if(pgkIndexFlag == 0){
                                // Caps the rebuilt reply at 1200 bytes before copying into data,
                                // which callers allocate at that size.
                                if((dataPointer+pgklen) > maxDataLen){
                                    MyUtil.writeLog("R:LenErr3");
                                    BleApi.gRetStatus.setStatus(ReturnStatus.RECV_LENERR,0);
                                    return -3;
                                }
                                // The payload starts at frameBuf[3], after the start byte, index
                                // and length.
                                System.arraycopy(frameBuf, 3, data, dataPointer, pgklen);
                                dataPointer = dataPointer + pgklen;
                            }else if(pgkIndexFlag == 2){
                                MyUtil.writeLog("lost packet!");
                                BleApi.gRetStatus.setStatus(ReturnStatus.RECV_LENERR,0);
                                return -3;
                            }

                            MyUtil.delayms(30);   //延时尽量减少
                            recvTimeout = 1500;   //第二包开始超时1.5S
                            time1=System.currentTimeMillis();

                            // Index 0 marks the last frame; the reply counts only if a first frame
                            // was also seen, so a lone tail is never returned.
                            if(pgkindex == 0) {
                                if (!bExistFristFrame) {
                                    System.out.println("receive Package SN err");
                                    BleApi.gRetStatus.setStatus(ReturnStatus.RECV_LENERR,0);
                                    return -3;
                                } else {
                                    // The second payload byte is the reply's status byte, which
                                    // the request builders below require to be 0.
                                    mAckStatus = data[1]; //get End cmd status
                                    MyUtil.writeLog("recv data:"+MyUtil.binToHex(data,0,dataPointer));
                                    System.out.println("recvBleFrame: len = " + dataPointer);
                                    return dataPointer;
                                }
                            }
                            // Not the last frame: go back to looking for the next 0x33.
                            break;
                        }else{
                            MyUtil.delayms(30);   //延时尽量减少
                            time2=System.currentTimeMillis();
                            if(time2-time1>recvTimeout){
                                MyUtil.writeLog("R:Timeout2");
                                BleApi.gRetStatus.setStatus(ReturnStatus.RECV_TIMEOUT,0);
                                return -2;
                            }
                        }
                    }
                }
            }else{
                // Nothing buffered yet, so the ring is polled every 100 ms.
                MyUtil.delayms(100);
            }

            time2=System.currentTimeMillis();
            if(time2-time1>recvTimeout){
                MyUtil.writeLog("R:Timeout1");
                BleApi.gRetStatus.setStatus(ReturnStatus.RECV_TIMEOUT,0);
                return -2;
            }
        }
    }

    /**
     * Splits data[0..len) into frames of at most 95 payload bytes and sends them in order; returns
     * false only for len 0 or above 1200.
     */
    private static boolean buildBleFrame(byte []data,int len){
        int remainLen;
        byte pgkindex = 1;
        // The frame count is len/95, rounded up below; e.g. len 516 gives 5 + 1 = 6 frames, five
        // of 95 bytes and one of 41.
        byte pgknum= (byte) (len/maxFrameDataLen);
        int dataPointer=0;
        int pgklen;
        byte []frameBuf;
        // The ring is reinitialised before sending, ahead of recvFrame reading the reply from it.
        initRing();

        // 1200/95 rounded up is 13 frames, so the count always fits the 7-bit index.
        if(len==0 || len> maxDataLen){
            BleApi.gRetStatus.setStatus(ReturnStatus.PARA_INVALID,0);
            return false;
        }

        if((len%maxFrameDataLen)!=0) pgknum=(byte) (pgknum+1);
        remainLen = len;

        while(true)
        {
            if(remainLen > maxFrameDataLen){
                pgklen = maxFrameDataLen;
            }else{
                pgklen = remainLen;
            }
            frameBuf=new byte[pgklen + 4];   // 0x33, index, len, ... , bcc: total pgk len + 4

            frameBuf[0] = 0x33;
            // The index byte carries the number of frames still to follow, so the last frame
            // carries 0, and the first also sets 0x80: a one-frame request gets 0x80, and three
            // frames get 0x82, 0x01, 0x00.
            if(pgkindex==1){
                frameBuf[1]=(byte)((pgknum-pgkindex)&0x7F|0x80); //减的方式实现，对index更新限定到0x7F
            }else{
                frameBuf[1]=(byte)((pgknum-pgkindex)&0x7F);
            }
            frameBuf[2]=(byte) (pgklen&0xFF);
            System.arraycopy(data, dataPointer, frameBuf, 3, pgklen);

            dataPointer += pgklen;
            remainLen -= pgklen;

            // The checksum over bytes 1..pgklen+2 is stored as the last byte.
            frameBuf[pgklen+3]= GetBcc(frameBuf,pgklen+3);
            MyUtil.writeLog("send frame:"+MyUtil.binToHex(frameBuf,0,frameBuf.length));

            ProtoBufProtocol.setRecvDataReqFlag();
            ProtoBufProtocol.buildDataFrame(frameBuf);

            // If frames remain and ProtoBufProtocol.hasRecvDataReq() reports true, the method
            // returns true here without sending the rest.
            if(remainLen>0){
                if(ProtoBufProtocol.hasRecvDataReq()){
                    return true;
                }
            }

            pgkindex=(byte) (pgkindex+1);
            if(remainLen<=0) break;
        }
        return true;
    }

    /**
     * Sends a caller-built frame unchanged after checking its start byte (else -4), its length
     * byte (else -1) and its checksum (else -3). It waits for a reply only when the index byte is
     * 0, and then returns the reply length or -2; otherwise it returns 0 once the frame is handed
     * over. The reply bytes themselves are not returned.
     */
    public static int doTestCommand(byte[] data){
        int result = -1;
        byte []databuf = new byte[maxDataLen];
        int len = data.length;

        if((len >= maxFrameLen) || (len == 0) ) return -1;

        if(data[0] != 0x33 ) return -4; //invalid response frame
        // The length byte must equal the total length minus the four framing bytes.
        if(data[2] != (byte)(len - 4)) return result;//len err
        if(data[len-1] != GetBcc(data,len-1)) return -3;//chksum err

        do {
            ProtoBufProtocol.buildDataFrame(data);
            result = 0;
            if(data[1] == 0)
            {
                result = recvFrame(databuf);
                if(result <=0){
                    result = -2;
                }
            }
            break;
        } while(true);

        return result;
    }

    /**
     * Sends the request and reads the reply, resending once only when the read ends in -2; other
     * failures are returned at once. On success the reply is copied into resData and mAckStatus is
     * recorded in gRetStatus.
     */
    private static int doPassThroughCommand(byte[] reqData,int reqDataLen,byte[] resData) {
        int result = 0;
        boolean ret = true;
        byte []data= new byte[maxDataLen];
        // reqDataLen must fit the array and stay below 1200, one less than buildBleFrame accepts.
        if(reqData.length<reqDataLen || reqDataLen>=maxDataLen) {
            BleApi.gRetStatus.setStatus(ReturnStatus.PARA_INVALID,0);
            return -1;
        }

        for (int i = 0;i<2;i++){
            ret=buildBleFrame(reqData, reqDataLen);
            if(!ret) return -1;
            result = recvFrame(data);
            // Only a timeout starts the second attempt, so with the default 5000 ms a silent
            // device costs about 10 s.
            if(result !=-2) break;
            MyUtil.writeLog("resend command");
        }

        if(result > 0){
            // resData must hold the whole reply; a short buffer fails with -1 even though the
            // reply was received.
            if(resData.length<result) {
                BleApi.gRetStatus.setStatus(ReturnStatus.PARA_INVALID, 0);
                return -1;
            }
            System.arraycopy(data, 0, resData, 0, result);
            BleApi.gRetStatus.setStatus(ReturnStatus.ACK_ERROR,mAckStatus&0x00FF);
        }
        return result;
    }

    /**
     * Runs one exchange at a time across threads: compareAndSet claims the busy flag, and finally
     * releases it, also when doPassThroughCommand throws.
     */
    public static int doCommand(byte[] reqData,int reqDataLen,byte[] resData) {
        int busyCount = 0;

        while (!bDoCommand.compareAndSet(false, true)) { //Single thread control
            // Trace: failed attempts see busyCount 0 to 5 and each waits 100 ms; the seventh
            // failed attempt sees 6 and returns -10, about 600 ms after the first try.
            if (busyCount++ > 5) { //5*100ms
                BleApi.gRetStatus.setStatus(ReturnStatus.BUSY, 0);
                MyUtil.writeLog("doCommand:busy, wait 500ms");
                return -10;
            }
            MyUtil.delayms(100);
        }

        try {
            return doPassThroughCommand(reqData, reqDataLen, resData);
        } finally {
            bDoCommand.set(false);
        }
    }


    ////////////////////////////////////////////////////////////

    public static byte[] doInitCommand() {
        // Sends the single byte 0xC0 and returns the full 1200-byte reply buffer when it starts
        // with 0xB0 and status 0; otherwise returns null.
        int reqDataLen = 1;
        byte[] reqData = new byte[reqDataLen];
        byte[] resData = new byte[maxDataLen];

        reqData[0] = (byte) 0xC0; // 192
        int result = doCommand(reqData, reqDataLen, resData);
        if(result <= 0)
            return null;
        if(resData[0] == (byte)0xB0)
        {
            if(resData[1] == 0)
                return resData;
        }
        return null;
    }

    /////////////////////////////////////////////
    public static boolean doUpdateBlock(byte BlockNum, byte []BlockData, int crc16) {
        // The request is always 516 bytes: 0xC1, the block number, 512 block bytes padded with
        // 0xFF, then crc16. BlockData must be at most 512 bytes for the CRC to land at offsets 514
        // and 515.
        int reqDataLen = maxDataLen;
        byte[] reqData = new byte[reqDataLen];
        byte[] resData = new byte[maxDataLen];

        int index = 0;
        reqDataLen = 512 + 4;
        reqData[index++] = (byte) 0xC1;
        reqData[index++] = BlockNum;

        System.arraycopy(BlockData,0,reqData,index,BlockData.length);
        index += BlockData.length;

        // pad the block to 512 bytes
        for(int i = BlockData.length;i<512;i++)
        {
            reqData[index++] = (byte)0xFF;
        }

        // crc16 goes out low byte first; e.g. 0x1234 is sent as 34 12.
        reqData[index++] = (byte)(crc16 & 0xFF);
        reqData[index++] = (byte)((crc16>>8) & 0xFF);

        int result = doCommand(reqData, reqDataLen, resData);
        if( result <= 0)
            return false;
        if(resData[0] != (byte)0xB1)
            return false;
        if(resData[1] != (byte)0x00)
            return false;
        return true;
    }

//////////////////////////////////////////////////////////

    public static byte[] doModuleCommand(byte channel, boolean bEncryption,byte [] tlv, int tlvLen) {
        // Request layout: 0xC2, a channel byte, the TLV length as two little-endian bytes, then
        // the TLV. Only the channel's low four bits are kept, and 0x80 is added when bEncryption
        // is true.
        int reqDataLen = maxDataLen;
        byte[] reqData = new byte[reqDataLen];
        byte[] resData = new byte[maxDataLen];

        // tlvLen must stay below 1196 so the total stays under doPassThroughCommand's 1200 limit.
        reqDataLen = tlvLen + 4;
        reqData[0] = (byte) 0xC2;
        if (bEncryption)
            reqData[1] = (byte) (0x80 | (channel & 0x0F));
        else
            reqData[1] = (byte) (channel & 0x0F);
        reqData[2] = (byte) (tlvLen & 0xFF);
        reqData[3] = (byte) ((tlvLen >> 8) & 0xFF);
        System.arraycopy(tlv, 0, reqData, 4, tlvLen);

        int result = doCommand(reqData, reqDataLen, resData);
        if (result <= 0)
            return null;
        if (resData[0] != (byte) 0xB2) //reply
            return null;
        if (resData[1] != 0x00)
            return null;

        // Reply bytes 3 and 4 hold a little-endian data length, and the mask drops the sign
        // extension of resData[4]. A zero length counts as failure even with status 0. The whole
        // reply buffer is returned, and doCosCommand reads the data from offset 5.
        int data_len = (resData[3] & 0xFF) | ((resData[4] << 8) & 0xFF00);
        if (data_len == 0)
            return null;

        return resData;
    }

    public static boolean doDataIssue(byte type, byte[] content) {
        int reqDataLen = 0;
        byte[] reqData;
        byte[] resData = new byte[maxDataLen];

        // Request: 0xC3, type, the content length as two little-endian bytes, then the content;
        // content above 1195 bytes is refused by doPassThroughCommand.
        reqDataLen = content.length + 4;
        reqData = new byte[maxDataLen];

        reqData[0] = (byte) 0xC3;
        reqData[1] = type;
        reqData[2] = (byte) (content.length & 0xFF);
        reqData[3] = (byte) ((content.length >> 8) & 0xFF);
        System.arraycopy(content, 0, reqData, 4, content.length);

        int result = doCommand(reqData, reqDataLen, resData);
        if (result <= 0)
            return false;
        if (resData[0] != (byte) 0xB3) //reply
            return false;
        if (resData[1] != 0x00)
            return false;

        return true;
    }

    public static byte[] doManufacturerCommand(byte[] tlv, int tlvLen){
        int reqDataLen = maxDataLen;
        byte[] reqData = new byte[reqDataLen];
        byte[] resData = new byte[maxDataLen];

        // Request: 0xC5, the TLV length as two little-endian bytes, then the TLV; success needs
        // reply code 0xB5 and status 0, and returns the whole reply buffer.
        reqDataLen = tlvLen+3;
        reqData[0] = (byte) 0xC5;

        reqData[1] = (byte) (tlvLen & 0xFF);
        reqData[2] = (byte) ((tlvLen >> 8) & 0xFF);
        System.arraycopy(tlv,0,reqData,3,tlvLen);

        int result = doCommand(reqData, reqDataLen, resData);
        if( result <= 0)
            return null;
        if(resData[0] != (byte)0xB5) //reply
            return null;
        if(resData[1] != 0x00)
            return null;
        return resData;
    }


    public static boolean doLinkHold(byte time) {
        int reqDataLen=0;
        byte[] reqData = null;
        byte[] resData=new byte[maxDataLen];

        // A two-byte request, 0xCC plus the caller's time value; returns true only for reply 0xBC
        // with status 0.
        reqDataLen=2;
        reqData=new byte[reqDataLen];
        reqData[0] = (byte) 0xCC; //r 204
        reqData[1] = time;
        int result = doCommand(reqData, reqDataLen, resData);
        if(result <= 0)
            return false;
        if(resData[0] != (byte)0xBC) //reply
        {
            return false;
        }
        if(resData[1] == 0x00)
        {
            return true;
        }
        return false;
    }

    public static boolean doLinkDisconnect() {
        int reqDataLen=0;
        byte[] reqData = null;
        byte[] resData=new byte[maxDataLen];

        // A one-byte request 0xCD; returns true only for reply 0xBD with status 0.
        reqDataLen=1;
        reqData=new byte[reqDataLen];
        reqData[0] = (byte) 0xCD; //r 205
        int result = doCommand(reqData, reqDataLen, resData);
        if(result <= 0)
            return false;
        if(resData[0] != (byte)0xBD) //reply
        {
            return false;
        }

        if(resData[1] == 0x00)
            return true;
        else
            return false;

    }
    //////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////

    public static String readVersion() {
        // Null when the init exchange fails; otherwise the text comes from the init reply via
        // byteToString with 32 and 43.
        byte[] data = doInitCommand();
        if(data==null) return null;
        return MyUtil.byteToString(data,32,43);
    }

    public static byte getElectricity() {
        // Query TLV: tag 0x80 with length 3 wrapping one item, 01 01 03. Reply byte 8 is returned
        // with 0x80 cleared, e.g. 0xE4 gives 0x64 (100); a failed exchange also returns 0.
        byte[] tlv = new byte[5];
        int tlvLen = 0;

        tlv[tlvLen++] = (byte) 0x80;
        tlv[tlvLen++] = (byte) 0x03;
        tlv[tlvLen++] = (byte) 0x01;
        tlv[tlvLen++] = (byte) 0x01;
        tlv[tlvLen++] = (byte) 0x03;

        byte[] resData = doManufacturerCommand(tlv, tlvLen);
        if (resData == null) return 0;

        return (byte)(resData[8]&0x00FF&(~0x80));
    }

    public static String readDeviceSn() {
        // The same query as getElectricity with item value 02; readSeId uses 04. The text is taken
        // from the reply via byteToString with 8 and 16.
        byte[] tlv = new byte[5];
        int tlvLen = 0;

        tlv[tlvLen++] = (byte) 0x80;
        tlv[tlvLen++] = (byte) 0x03;
        tlv[tlvLen++] = (byte) 0x01;
        tlv[tlvLen++] = (byte) 0x01;
        tlv[tlvLen++] = (byte) 0x02;

        byte[] resData = doManufacturerCommand(tlv, tlvLen);
        if(resData == null) return null;

        return MyUtil.byteToString(resData,8,16);
    }

    public static String readSeId(){
        byte[] tlv = new byte[5];
        int tlvLen = 0;

        tlv[tlvLen++] = (byte) 0x80;
        tlv[tlvLen++] = (byte) 0x03;
        tlv[tlvLen++] = (byte) 0x01;
        tlv[tlvLen++] = (byte) 0x01;
        tlv[tlvLen++] = (byte) 0x04;

        byte[] resData = doManufacturerCommand(tlv, tlvLen);
        if(resData == null) return null;

        return MyUtil.byteToString(resData,8,16);
    }


    public static boolean writeDeviceSn(String sDeviceSn) {
        // The array holds the seven header bytes plus the encoded serial as long as stringToByte
        // yields at most length + 9 bytes.
        int tlvLen= sDeviceSn.length()+16;

        byte[] bin = MyUtil.stringToByte(sDeviceSn);

        byte[] tlv = new byte[tlvLen];
        int Index = 0;

        tlv[Index++] = (byte) 0x80; //cos
        tlv[Index++] = (byte) 0x03; //DO_CS_IO_INFO
        tlv[Index++] = (byte) 0x01; //DO_CS_IO_TYPE
        tlv[Index++] = (byte) 0x01;
        tlv[Index++] = (byte) 0x05;//DO_CS_IO_UPDATE
        tlv[Index++] = (byte) 0x02;
        tlv[Index++] = (byte) bin.length;
        System.arraycopy(bin, 0, tlv, Index, bin.length);
        Index += bin.length;
        // The outer length is patched to count everything after the first two bytes: for an n-byte
        // serial, Index = 7 + n and tlv[1] = 5 + n.
        tlv[1] = (byte) (Index - 2);
        // Success is any non-null reply, which doManufacturerCommand already limits to 0xB5 with
        // status 0.
        byte[] resData = doManufacturerCommand(tlv, Index);
        if (resData == null) return false;
        return true;
    }

    /**
     * TLV: 0x80 and a length, then items 01 01 ledNo and 02 01 action, plus 03 01 flashNum only
     * when action is 2; the length is 6 without the count item and 9 with it. It is sent
     * unencrypted on channel 3, and a reply byte 9 equal to 1 counts as failure.
     */
    public static boolean doLedDisplay(byte ledNo, byte action, byte flashNum){
        byte []tlv = new byte[32];
        int index = 0;
        tlv[index++] = (byte)0x80;//tlv[0] 80: Module CMD Code
        tlv[index++] = 0x03;//tlv[1] len, Modify later

        tlv[index++] = 0x01; //id DO_LED_OBJ_ID int16=1
        tlv[index++] = 0x01;
        tlv[index++] = (byte)(ledNo&0xff); //no 1 green, 2  red

        tlv[index++] = (byte)0x02; //action DO_LED_ACTION
        tlv[index++] = 0x01;
        tlv[index++] = (byte)(action&0xFF);//blink

        if(action == 0x02) {
            tlv[index++] = (byte)0x03; //flash cnt DO_LED_BLINK_TIME
            tlv[index++] = 0x01;
            tlv[index++] = flashNum;
        }

        tlv[1] = (byte)(index-2);
        byte[] resData = doModuleCommand((byte)3,false,tlv,index);
        if(resData==null) return false;
        if(resData[9] == 1) return false;
        return true;
    }

    //image 1 标准小图, 2 个人信息, 4 升级, 5 图形小图
    public static boolean doLcdDisplay(byte showId, byte[] showContent){
        // Items 01 01 00 and 04 01 showId; for showId 5 an item 05 follows, with the low 8 bits of
        // the content length and the content from offset 10. With the 128-byte array, content over
        // 118 bytes throws on copy.
        byte []tlv = new byte[128];
        int index = 0;
        tlv[index++] = (byte)0x80;//tlv[0] 80: Module CMD Code SDK_PBOC_LIB_MODULE_ID
        tlv[index++] = 0x03;//tlv[1] len, Modify later

        tlv[index++] = 0x01; //id SDK_CHN_FF02_LCD_CODE uint8=0
        tlv[index++] = 0x01;
        tlv[index++] = 0x00;

        tlv[index++] = (byte)0x04;
        tlv[index++] = 0x01; //len

        tlv[index++] = showId;//cls 1 标准小图,2个人信息,4升级, 5图形小图

        if(showId == 0x05){
            tlv[index++] = 0x05; //image data
            tlv[index++] = (byte)(showContent.length&0xff);
            System.arraycopy(showContent,0,tlv,index,showContent.length);
            index += showContent.length;
        }

        tlv[1] = (byte)(index-2);
        byte[] resData = doModuleCommand((byte)3,false,tlv,index);
        if(resData==null) return false;
        if(resData[9] == 1) return false;
        return true;
    }

    public static boolean doBeeper(byte beeperNo, byte action, byte beepNum){
        // The same layout and failure check as doLedDisplay, with beeperNo and beepNum, sent on
        // channel 4.
        byte []tlv = new byte[32];
        int index = 0;
        tlv[index++] = (byte)0x80;//tlv[0] 80: Module CMD Code
        tlv[index++] = 0x03;//tlv[1] len, Modify later

        tlv[index++] = 0x01; //id DO_BEEP_OBJ_ID int16=1
        tlv[index++] = 0x01;
        tlv[index++] = (byte)(beeperNo&0xff); //no 1

        tlv[index++] = (byte)0x02; //action
        tlv[index++] = 0x01;
        tlv[index++] = (byte)(action&0xff);//0 ,1 ,2

        if(action == 0x02) {
            tlv[index++] = (byte)0x03; //beep times
            tlv[index++] = 0x01;
            tlv[index++] = beepNum;
        }

        tlv[1] = (byte)(index-2);
        byte[] resData = doModuleCommand((byte)4,false,tlv,index);
        if(resData==null) return false;
        if(resData[9] == 1) return false;
        return true;
    }
    /**
     * Maps channel 0, 1 and 2 to module channels 1, 8 and 2; any other value gives null. Returns
     * the reply data as hex, with the length from bytes 3 and 4 and the data from offset 5;
     * returns null when the length is zero or longer than the 1195 bytes after offset 5.
     */
    public static String doCosCommand(byte channel, boolean bEncryption, byte[] tlv) {
        // map COS channel to module id
        if (channel == 0)
            channel = 1;
        else if (channel == 1)
            channel = 8;
        else if (channel == 2)
            channel = 2;
        else
            return null;

        byte [] resData = doModuleCommand(channel, bEncryption, tlv, tlv.length);
        if (resData == null) return null;

        int data_len = (resData[3] & 0xFF) | ((resData[4] << 8) & 0xFF00);
        if (data_len == 0) return null;
        if (data_len > resData.length - 5) return null;

        return MyUtil.binToHex(resData,5,data_len);
    }


    /**
     * Module 0 maps to channel 1, module 1 to channel 3, and any other value to 2. The channel is
     * sent in the manufacturer TLV 80 06 01 01 06 03 01 channel, whose length byte 6 counts the
     * six bytes after it. Returns the whole reply buffer or null.
     */
    public static byte[] doModuleReset(byte module){
        byte channel = 0;

        if(module==0)
            channel = 0x01;
        else if(module==1)
            channel = 0x03;
        else
            channel = 0x02;

        byte []tlv = new byte[16];
        int index = 0;

        tlv[index++] = (byte)0x80;
        tlv[index++] = 0x06;
        tlv[index++] = 0x01;
        tlv[index++] = 0x01;
        tlv[index++] = 0x06;


        tlv[index++] = 0x03;
        tlv[index++] = 0x01;
        tlv[index++] = channel;

        byte [] resData = doManufacturerCommand(tlv,index);
        if(resData == null) return null;
        return resData;
    }

    /**
     * Recognises a raw frame with start 0x33, index 0x80 and first payload byte 0xB4, and returns
     * data[4] + 1, or 0 for any other frame. data[4] is signed, so 0x05 gives 6 while 0x80 and
     * above give 0 or less; data needs at least five bytes.
     */
    public static int getBroadCastCommand(byte []data){
        if(data[0] != (byte)0x33 ||
                data[1] != (byte)0x80 ||
                data[3] != (byte)0xB4) {
            return 0;
        }else{
            return data[4] + 1;
        }
    }
}
