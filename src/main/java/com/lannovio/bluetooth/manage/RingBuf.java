/*
 * Fixed 2048-byte circular byte queue: ringWrite appends with wraparound and, on overflow, drops
 * the oldest bytes by moving the read pointer to the write pointer. keepReadPoint and
 * restoreReadPoint snapshot and roll back the read position so reads can be undone.
 */
package com.lannovio.bluetooth.manage;

public class RingBuf {
    private int max = 1024*2;
    private byte buffer[] = new byte[max];
    private int size = 0;
    private int writePointer = 0;
    private int readPointer = 0;
    private int keepReadPointer = 0;
    private int keepSize = 0;

    public void initRing(){
        size = 0;
        writePointer = 0;
        readPointer = 0;
        keepReadPointer = 0;
        keepSize = 0;
    }

    public void ringWrite(byte[] data,int start,int len)
    {
        if(data == null) return ;
        if(len==0) return;
        // Uses >=, so ending exactly at max wraps: writePointer 2040 with len 8 copies 8 then 0
        // bytes and sets writePointer to 0.
        if((writePointer+len)>=max)
        {
            int tailLen = max-writePointer;
            System.arraycopy(data,start,buffer, writePointer,tailLen);
            System.arraycopy(data,start+tailLen,buffer, 0,(len-tailLen));
            writePointer = len-tailLen;
        }else
        {
            System.arraycopy(data,start,buffer, writePointer,len);
            writePointer += len;
        }

        size += len;
        // On overflow only the newest max bytes remain readable.
        if(size>max) { size = max; readPointer = writePointer; }
        // Grows with writes so bytes written after a snapshot still count after restoreReadPoint.
        keepSize += len;
        if(keepSize > max)  keepSize = max;
    }

    public int ringSize(){
        return size;
    }

    public int ringRead(byte[] data,int start,int len){
        if(data == null) return 0;
        if(len==0) return 0;
        // Reads are clamped to the stored count, and the returned length says how many bytes were
        // copied.
        if(len>size) len = size;
        if((readPointer+len)>=max)
        {
            int tailLen = max-readPointer;
            System.arraycopy(buffer, readPointer,data,start,tailLen);
            System.arraycopy(buffer, 0,data,start+tailLen,(len-tailLen));
            readPointer = len-tailLen;
        }else
        {
            System.arraycopy(buffer, readPointer,data,start,len);
            readPointer += len;
        }

        size -= len;
        return len;
    }

    public void keepReadPoint(){
        keepReadPointer = readPointer;
        keepSize = size;
    }

    public void restoreReadPoint(){
        readPointer = keepReadPointer;
        size = keepSize;
    }

}
