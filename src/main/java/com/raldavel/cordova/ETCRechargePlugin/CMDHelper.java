package com.raldavel.cordova.ETCRechargePlugin;

import android.util.Log;
import etc.obu.util.XLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

/**
 * One instance holds the state of one reader link. Every counter, queue and timer below belongs to
 * that link, except _CurrentStep, which is static and so shared by all instances.
 */
public class CMDHelper {
    private static final String TAG = CMDHelper.class.getSimpleName();
    private final boolean IfDebug = false;//true:debug模式。false:发布版本
    /**
     * Holds the accepted packets of the reply being assembled, in arrival order. A packet is
     * queued only after its checksum (and, after the first, its sequence number) checks out, so
     * the size is the number of good packets so far.
     */
    public Queue<byte[]> _FIFO = new LinkedList<byte[]>();//解析圈存数据队列
    /**
     * Refilled with the packets of the most recently completed reply each time a reply completes,
     * after being cleared. HasSame matches incoming frames against it by content.
     */
    public ArrayList<byte[]> _CMD_Last = new ArrayList<byte[]>();//用来防止APP接收最后一条指令时，出现两次的情况，出现后再发F3
    /**
     * Read from byte 2 of the first packet. A reply is complete when _FIFO holds this many
     * packets, and 0 means no reply is in progress.
     */
    public int _TotalPackageNum = 0;//圈存应答总包数
    /**
     * Set from outside for the command just sent, and used by the decode branch to pick a layout.
     * Per the branch comments: 1 and 4 select a directory, 5 is PIN, 2 is card info, 6 is load
     * init, 7 is load, 3 and 8 read the balance. It is set back to 0 only after a 0x90 action
     * reply.
     */
    public static int _CurrentStep = 0;//正在执行的逻辑 0.无动作，1.选择目录。。。
    private boolean _Debug_MissPackage = false;//debug程序用
    private boolean _Debug_MissFirstPackage = false;//debug程序用
    private boolean _Debug_MissFirstPackage_FZ = true;//debug程序用

    //T1 防止过多的数据包占用读卡器FIFO空间
    private Timer _Timer1;
    /**
     * T1 ticks every 100 ms and watches _PackageCount, not elapsed time.
     */
    private Task1Class _Task1;
    /**
     * Counts every data frame received. An ordinary F1 00 00 from the reader sets it back to 0,
     * and T1 disconnects once it reaches _MaxPackageCount.
     */
    private int _PackageCount = 0;//数据包的计数
    /**
     * T1 checks with >=, so the 61st data frame without an ordinary F1 in between triggers the
     * disconnect on T1's next tick.
     */
    private int _MaxPackageCount = 61;// 数据包的最大允许数量
    private int _Time1OutTime = 2000;//超时时间(2s)
    /**
     * Advanced by 100 on each T1 tick and printed in the timeout log; the disconnect decision does
     * not read it.
     */
    private int _Time1CurrTime = 0;
    /**
     * Cooperative stop flag. CloseTimer1 or CloseAllTimer raises it, and the next T1 tick cancels
     * the Timer on the timer's own thread. The T2, T4, T5 and T6 flags below work the same way.
     */
    private boolean _Timer1NeedStop;

    //T4：发现蓝牙丢包后，重发指令的定时器
    private Timer _Timer4;
    private Task4Class _Task4;
    /**
     * Used as the T4 period. Resends of the requested packet go out at about 0, 200 and 400 ms,
     * and the fourth tick, near 600 ms, disconnects.
     */
    private int _Timer4OutTime = 200;//超时时间(200ms)
    private int _Timer4CurrTime = 0;
    private boolean _Timer4NeedStop;

    /**
     * Retry limit shared by T4 and T5. Each disconnects on the tick whose count first exceeds 3,
     * that is, after three resends.
     */
    private int _ReSendCount = 3;//重发次数
    private int _ReSendCurrCount = 0;//已经重发的次数

    /**
     * Serves both directions of recovery. A reader F2 sets it to the packet the app must resend,
     * and the parser sets it to the packet the app is asking the reader for.
     */
    private int _CurrReSendPageNo = -1;//-1表示没有需要重发的包
    /**
     * Packet number echoed in a reader F1 acknowledgement. It is acted on only when it equals
     * _CurrReSendPageNo.
     */
    private int _CurrReSendPageNo_Res;//补包的指令中的补包包号

    //T5:发现接收完成数据包的时候，最后一包发出去了却没有收到应答的定时器
    private Timer _Timer5;
    private Task5Class _Task5;
    /**
     * Used as both T5's first delay and its period. The last packet is resent at about 200, 400
     * and 600 ms, and the link is dropped near 800 ms unless an F3 or F2 stops T5 first.
     */
    private int _Timer5OutTime = 200;//超时时间(200ms)
    private int _Timer5CurrTime = 0;
    private boolean _Timer5NeedStop;
    /**
     * Raised by StartTimer5 and cleared when T5 stops itself. The parser calls CloseTimer5 only
     * while it is true.
     */
    private boolean _IfTimer5Run = false;//判断T5是否已经启动
    private int _ReSendCurrCount5 = 0;//已经重发的次数

    //T2 收到第一包数据包后，超过2s收不到后续数据就断开连接
    private Timer _Timer2;
    private Task2Class _Task2;
    /**
     * T2 compares with >, so with 100 ms ticks it disconnects on the 21st tick without an incoming
     * frame, about 2.1 s of silence.
     */
    private int _Time2OutTime = 2000;//超时时间(2s)
    private int _Time2CurrTime = 0;
    private boolean _IfTimer2Run = false;
    private boolean _Timer2NeedStop;

    //T3 累计收到一定数量的包后发送F1临时响应
    private Timer _Timer3;
    private Task3Class _Task3;

    //T6 丢包时定时重发F2指令，重发超过3次则断开连接
    private Timer _Timer6;
    private Task6Class _Task6;
    /**
     * With 100 ms ticks and a > test, the first F2 goes out about 300 ms after StartTimer6, then
     * about every 400 ms.
     */
    private int _Time6OutTime = 300;//超时时间(300ms)
    private int _Time6CurrTime = 0;
    private boolean _Timer6NeedStop;
    /**
     * Keeps a second loss from restarting T6 and zeroing its F2 count while a recovery is running.
     * It is cleared by ResetTimer6 and when T6 stops.
     */
    private boolean _IfTimer6Run = false;

    /**
     * T1, T2, T4, T5 and T6 call disconnect on this when they give up.
     */
    public Peripheral _Peripheral = null;
    /**
     * Sends the F1, F2 and F3 frames and resends outgoing data. Its _CurrentDataList also acts as
     * a flag: it is nulled here once a reply is complete, and a null value makes the F2 handler
     * ignore the request.
     */
    public ETCRechargePlugin _ETCRechargePlugin = null;

    private boolean _IfReciveEndPackge = false;//是否接收完成数据包

    /**
     * Number the next packet must carry, minus one. After a first packet it is 1. Each later
     * packet bumps it before comparing with byte 2, and the bump is undone whenever the packet is
     * rejected.
     */
    private int _NoPerOneCMD = 0;//当前已按顺序收到的包数，用来判断收到的包号是否连续

    /**
     * F2 frames sent by T6 in the current loss, zeroed in StartTimer6. T6 disconnects once this
     * exceeds 3, so four F2 frames go out before the link is dropped.
     */
    private int _F2ReSendCount = 0;//F2重发总次数 如果超过3则断开连接

    /**
     * Every 20th data frame starts T3, which sends the temporary F1 00 00 acknowledgement.
     */
    private int _SendF1PackageCount = 20;//收到20个包就需要回复一个F1

    /**
     * Data frames since the last temporary acknowledgement. It is also zeroed when a first packet
     * arrives or a reply completes.
     */
    private int _T3PackageCount = 0;//累计接收到包的数量

    /**
     * While true, new first packets are dropped. It is cleared when the awaited resent packet is
     * accepted.
     */
    private boolean _IF_Protect_DataInCache = false;//当保护内存的时候遇到新的数据 应该抛弃 只有等重发的再次来了才可以操作

    //关闭所有超时定时器
    public void CloseAllTimer() {
        // Requests a stop of T1, T2, T4 and T6 and zeroes their counters; T3 and T5 are left as
        // they are. Each listed timer is cancelled by its own task on its next tick.
        try {
            ResetTimer1();
            _Timer1NeedStop = true;
            ResetTimer2();
            _Timer2NeedStop = true;
            ResetTimer4();
            _Timer4NeedStop = true;
            ResetTimer6();
            _Timer6NeedStop = true;
            System.out.println("_NoPerOneCMD 关闭了所有的定时器");
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("_NoPerOneCMD CloseAllTimer执行异常：" + ex.getMessage());
        }
    }

    /**
     * Replaces any earlier T1 with a new Timer and task that ticks every 100 ms starting now.
     * _PackageCount is not zeroed here, so frames counted before the restart still count toward
     * the limit of 61.
     */
    public void StartTimer1() {
        if (_Timer1 != null) {
            _Timer1.cancel();//旧定时器的线程也要结束
        }
        _Timer1 = new Timer();
        _Timer1NeedStop = false;
        if (_Task1 != null) {
            _Task1.cancel();
        }
        _Task1 = new Task1Class();
        _Timer1.schedule(_Task1, 0, 100);
    }

    /**
     * Runs on each ordinary F1 from the reader, which restarts the 61-frame window that T1
     * enforces.
     */
    private void ResetTimer1() {
        _PackageCount = 0;
        _Time1CurrTime = 0;
    }

    /**
     * Zeroes the counters and raises the stop flag; T1 itself stops on its next tick.
     */
    public void CloseTimer1() {
        ResetTimer1();
        _Timer1NeedStop = true;
    }

    //--------------------------------------T4
    public void StartTimer4() {
        // Starts resending at once: the first tick has no delay and resends _CurrReSendPageNo.
        // _ReSendCurrCount is not cleared here; it is zeroed by CloseTimer4, by CloseAllTimer and
        // on timeout.
        System.out.println("_NoPerOneCMD T4开启");
        if (_Timer4 != null) {
            _Timer4.cancel();//旧定时器的线程也要结束
        }
        _Timer4 = new Timer();
        _Timer4NeedStop = false;
        if (_Task4 != null) {
            _Task4.cancel();
        }
        _Task4 = new Task4Class();
        _Timer4.schedule(_Task4, 0, _Timer4OutTime);
    }

    private void ResetTimer4() {
        _ReSendCurrCount = 0;
    }

    public void CloseTimer4() {
        ResetTimer4();
        _Timer4NeedStop = true;
    }

    //--------------------------------------T5
    public void StartTimer5() {
        // A stop flag already raised when this runs means CloseTimer5 came first. The flag is
        // consumed and no timer is started, so a stop that overtakes the start still wins.
        if (_Timer5NeedStop == true) {
            _Timer5NeedStop = false;
            System.out.println("_NoPerOneCMD T5在启动时被停止");
        } else {
            _IfTimer5Run = true;
            if (_Timer5 != null) {
                _Timer5.cancel();//旧定时器的线程也要结束
            }
            _Timer5 = new Timer();
            _Timer5NeedStop = false;
            if (_Task5 != null) {
                _Task5.cancel();
                _Task5 = null;//释放任务
            }
            _Task5 = new Task5Class();
            // The first resend waits a full period, giving the reader 200 ms to answer the last
            // packet before it is sent again.
            _Timer5.schedule(_Task5, _Timer5OutTime, _Timer5OutTime);
        }
    }

    private void ResetTimer5() {
        _ReSendCurrCount5 = 0;
    }

    /**
     * Only zeroes the retry count and raises the flag. Either T5's next tick cancels it, or, if T5
     * was not running, the next StartTimer5 consumes the flag.
     */
    public void CloseTimer5() {
        ResetTimer5();
        _Timer5NeedStop = true;
    }

    //--------------------------------------T2
    public void StartTimer2() {
        // Started by the first packet of each reply. Every frame passed to ParseResponseCMD zeroes
        // _Time2CurrTime, so T2 fires only after a silence, not after a fixed time from the first
        // packet.
        if (_Timer2 != null) {
            _Timer2.cancel();//旧定时器的线程也要结束
        }
        _Timer2 = new Timer();
        _Timer2NeedStop = false;
        if (_Task2 != null) {
            _Task2.cancel();
        }
        _Task2 = new Task2Class();
        _Timer2.schedule(_Task2, 2, 100);
    }

    private void ResetTimer2() {
        _Time2CurrTime = 0;
    }

    /**
     * Called when T6 takes over loss recovery, so the silence timeout does not drop the link while
     * packets are being requested again.
     */
    private void CloseTimer2() {
        System.out.println("_NoPerOneCMD  CloseTimer2");
        ResetTimer2();
        _Timer2NeedStop = true;
    }

    //--------------------------------------T3
    public void StartTimer3() {
        // Runs the task about 2 ms later. The task cancels its own Timer after sending, so in
        // practice each call makes a single send.
        if (_Timer3 != null) {
            _Timer3.cancel();//旧定时器的线程也要结束
        }
        _Timer3 = new Timer();
        if (_Task3 != null) {
            _Task3.cancel();
        }
        _Task3 = new Task3Class();
        // The 10 s period is never reached in the normal path because Task3Class cancels the timer
        // on its first run.
        _Timer3.schedule(_Task3, 2, 10000);
    }

    //--------------------------------------T6
    public void StartTimer6() {
        // Opens a new F2 retry cycle. The first send happens when _Time6CurrTime passes 300, and
        // _IfTimer6Run stops the parser from calling this again until the cycle ends.
        if (_Timer6 != null) {
            _Timer6.cancel();//旧定时器的线程也要结束
        }
        _Timer6 = new Timer();
        _Timer6NeedStop = false;
        _IfTimer6Run = true;
        _F2ReSendCount = 0;//每次丢包重新计数
        if (_Task6 != null) {
            _Task6.cancel();
        }
        _Task6 = new Task6Class();
        _Timer6.schedule(_Task6, 0, 100);
    }

    /**
     * Clearing _IfTimer6Run here lets a later loss start a new T6 cycle at once.
     */
    private void ResetTimer6() {
        _Time6CurrTime = 0;
        _IfTimer6Run = false;//关闭后下一次丢包可以马上重新开启T6
    }

    private void CloseTimer6() {
        ResetTimer6();
        _Timer6NeedStop = true;
    }

    /**
     * Builds the reply object by concatenation and quotes every value, so step and state reach
     * JavaScript as strings such as "2" and "true". result and msg are inserted verbatim.
     */
    private String createJsonStr(boolean state, String result, String msg) {
        return "{\"step\":\"" + _CurrentStep + "\",\"state\":\"" + state + "\",\"result\":\"" + result + "\",\"errMsg\":\"" + msg + "\"}";
    }

    /**
     * Compares by content with Arrays.equals, not by reference. An empty list gives false.
     */
    private boolean HasSame(ArrayList<byte[]> list, byte[] target) {
        boolean result = false;
        for (int i = 0; i < list.size(); i++) {
            if (Arrays.equals(list.get(i), target)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * 解析每次应答指令（包含控制指令和每步动作指令）
     */
    public void ParseResponseCMD(byte[] data, CallbackContext readCallback) {
        // Handles one frame from the reader. Control frames adjust timers and resend state, while
        // data frames are checked for order and checksum and queued. After either, if the queue
        // holds the announced number of packets, the reply is acknowledged with F3, flattened,
        // decoded for _CurrentStep and sent through readCallback. Any exception is reported with
        // readCallback.error.
        try {
            System.out.println("_NoPerOneCMD APP收到数据：" + BytesToHexString(data));
            _IfReciveEndPackge = false;
            ResetTimer2();//复位T2，收到数据说明读卡器没问题
            // Frames shorter than five bytes skip all handling below and go straight to the
            // completion check at the end.
            if (data.length >= 5) {
                // 0xA0 in byte 0 marks a control frame; any other first byte is treated as a data
                // packet.
                if (data[0] == (byte) 0xa0) {
                    XLogger.logOut("APP收到数据：" + BytesToHexString(data));
                    // The checksum rule: the XOR of every byte except the last must equal the last
                    // byte, the same rule Get_CheckXor applies to outgoing frames.
                    List<Byte> checkedBytes = new ArrayList<Byte>();
                    for (int i = 0; i < data.length - 1; i++) {
                        checkedBytes.add(data[i]);
                    }
                    byte xor = Get_CheckXor(checkedBytes);
                    if (xor != data[data.length - 1]) {
                        System.out.println("_NoPerOneCMD 1 异或校验未通关（控制指令）");
                        return;
                    }
                    //控制指令
                    if (data[4] == (byte) 0xF1) {
                        // Bytes 5 and 6 both zero is the temporary form that GetLSResponseCMD also
                        // builds. It restarts T1's 61-frame window.
                        if (data[5] == 0 && data[6] == 0) {//普通F1
                            ResetTimer1();
                        } else {//补包回复
                            System.out.println("_NoPerOneCMD 收到重传回复=" + data[6]);
                            // Byte 6 carries the packet number the reader acknowledges after the
                            // app resent it.
                            _CurrReSendPageNo_Res = data[6];
                            if (_CurrReSendPageNo_Res == _CurrReSendPageNo) {//为了防止同一条补包指令发送了2次 读卡器给了2次应答
                                System.out.println("_NoPerOneCMD 重发后续包前" + _CurrReSendPageNo_Res);
                                // A matching acknowledgement restarts T1, ends T4's resending, and
                                // passes the acknowledged number to ReWriteDataAfter.
                                StartTimer1();
                                CloseTimer4();
                                _ETCRechargePlugin.ReWriteDataAfter(_CurrReSendPageNo_Res);
                            }
                        }
                    } else if (data[4] == (byte) 0xF2) {         //收到重传指令
                        // _CurrentDataList is nulled once a full reply has been assembled below,
                        // so an F2 arriving after that point is ignored.
                        if (_ETCRechargePlugin._CurrentDataList == null) {//如果已经进入逻辑了，就放弃该F2
                            System.out.println("_NoPerOneCMD 已经进入逻辑处理了，该F2指令屏蔽");
                            return;
                        }
                        System.out.println("收到重传指令");
                        // Byte 6 of an F2 is the packet the reader wants again. T4 resends it
                        // immediately and then every 200 ms until a matching F1 arrives or three
                        // tries are used.
                        _CurrReSendPageNo = data[6];//需要重发的包号
                        _ETCRechargePlugin._IfBreak = true;
                        CloseTimer1();//T1不停止应该会超时，会停止连接
                        if (_IfTimer5Run) {
                            CloseTimer5();//停止T5发F3
                        } else {
                            System.out.println("_NoPerOneCMD T5没有运行？");
                        }
                        StartTimer4();//开启重发定时器
                    } else if (data[4] == (byte) 0xF3) {//结束包
                        System.out.println("_NoPerOneCMD-- 收到结束包");
                        try {
                            if (_IfTimer5Run) {
                                CloseTimer5();//停止T5发F3
                            } else {
                                System.out.println("_NoPerOneCMD T5没有运行？");
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } else {
                    // Counted toward T1's limit; only an ordinary F1 from the reader brings it
                    // back to 0.
                    _PackageCount++;//蓝牙数据包计数
                    _T3PackageCount++;
                    // Example: the 20th, 40th and 60th data frames each start T3 and restart this
                    // count, unless a first packet or a completed reply zeroes it in between.
                    if (_T3PackageCount >= _SendF1PackageCount) {
                        _T3PackageCount = 0;
                        StartTimer3();//发送一个F1临时响应
                    }

                    // Checked before any sequencing, so an exact repeat of a packet from the reply
                    // just completed is answered with F3 and never enters the new reply's queue.
                    if (HasSame(_CMD_Last, data)) {
                        System.out.println("_NoPerOneCMD--该数据包已经接收完毕，开始处理了，我回你F3");
                        _ETCRechargePlugin.SendF3CMD();//读卡器重传整段数据时，APP需要再回复F3，否则读卡器会重新连接
                        return;
                    }

                    //首包
                    if ((data[1] & 0x80) != 0) {
                        // Bit 0x80 of byte 1 marks the first packet of a reply. While the protect
                        // flag is raised, a new first packet is dropped before its checksum is
                        // even checked.
                        if (_IF_Protect_DataInCache) {
                            System.out.println("_NoPerOneCMD--内存保护");
                            return;
                        }
                        System.out.println("_NoPerOneCMD--_CurrReSendPageNo=" + _CurrReSendPageNo);

                        if (!VerifyCMD(data)) {
                            System.out.println("_NoPerOneCMD--11--异或校验未通过(首包)");
                            return;
                        }
                        // A resent first packet answers the app's F2 for packet 1. T6 stops, the
                        // pending number returns to -1, and F1 with number 1 acknowledges it.
                        if (_CurrReSendPageNo == 1) {
                            CloseTimer6();
                            System.out.println("_NoPerOneCMD 回复F1前");
                            _CurrReSendPageNo = -1;
                            _IF_Protect_DataInCache = false;

                            _ETCRechargePlugin.SendResendResponseCMD((byte) 1);
                            System.out.println("_NoPerOneCMD 回复F1后");
                        }
                        String hex = "";
                        for (int i = 0; i < data.length; i++) {
                            hex += HexConvert.byte2Hex(data[i]) + " ";
                        }
                        System.out.println("_NoPerOneCMD 收到数据，第1包：" + hex + ",_CurrentStep=" + _CurrentStep);
                        XLogger.logOut("APP收到数据，第1包：" + hex);

                        //容错
                        _NoPerOneCMD = 0;
                        // A first packet always starts a new reply, discarding any partial reply
                        // still queued.
                        _T3PackageCount = 0;
                        _TotalPackageNum = 0;
                        _FIFO.clear();

                        _FIFO.offer(data);
                        // In a first packet, byte 2 is the total count; in later packets it is the
                        // packet's own number. A one-packet reply is complete at this point and is
                        // decoded at the end of this call.
                        _TotalPackageNum = data[2];//首包中取总包数
                        System.out.println("_NoPerOneCMD--_TotalPackageNum=" + _TotalPackageNum);

                        //开启首包超时定时器
                        StartTimer2();

                        // Now 1, so the next packet must carry number 2.
                        _NoPerOneCMD++;
                    }
                    //其他包
                    else {
                        // Provisionally the number this packet should carry.
                        _NoPerOneCMD++;
                        // An empty queue means no first packet was accepted for this reply. The
                        // code asks for packet 1 through T6 and stops T2 while recovering, without
                        // queueing this packet.
                        if (_FIFO.size() <= 0) {
                            _CurrReSendPageNo = 1;
                            System.out.println("_NoPerOneCMD--第一包数据已丢" + _CurrReSendPageNo);
                            _NoPerOneCMD--;
                            if (!_IfTimer6Run) {
                                System.out.println("_NoPerOneCMD--启动Timer6进行发送F2丢包指令" + _CurrReSendPageNo);
                                StartTimer6();
                                CloseTimer2();
                            }
                            return;
                        }
                        System.out.println("_NoPerOneCMD=" + _NoPerOneCMD + ",data[2]=" + data[2]);
                        // When _Debug_MissPackage is set, the first arrival of packet 4 is
                        // discarded once, guarded by _Debug_MissPackagePending, to exercise the
                        // loss path.
                        if (_Debug_MissPackage && data[2] == 4 && _Debug_MissPackagePending) {
                            _Debug_MissPackagePending = false;
                            System.out.println("_NoPerOneCMD 模拟丢失第4包数据");
                            _NoPerOneCMD--;
                            return;
                        }

                        // Example: after packet 2 is queued the counter is 2. Packet 4 arrives,
                        // the counter becomes 3, and since 4 > 3 an F2 asks for packet 3 and the
                        // counter goes back to 2. A number below the counter is a repeat and is
                        // dropped.
                        if (data[2] != _NoPerOneCMD) {
                            if (data[2] < _NoPerOneCMD) {
                                System.out.println("_NoPerOneCMD 又传来了一包" + data[2] + ",_CurrentStep=" + _CurrentStep);
                                _NoPerOneCMD--;
                                return;
                            }
                            System.out.println("_NoPerOneCMD--发送F2");
                            _CurrReSendPageNo = _NoPerOneCMD;//丢失的包号
                            System.out.println("_NoPerOneCMD--发送F2,_CurrReSendPageNo=" + _CurrReSendPageNo + ",_CurrentStep=" + _CurrentStep);
                            // This immediate F2 does not start T6. T6 runs only for a missing
                            // first packet and for checksum failures.
                            _ETCRechargePlugin.SendMissPackageCMD(HexConvert.int2Byte1(_CurrReSendPageNo));
                            _NoPerOneCMD--;
                            return;
                        }

                        // Checksum failure on an in-sequence packet: the counter is rolled back.
                        // Unless this is the last packet, T6 is started to ask for it; the
                        // _CurrReSendPageNo test asks only once per packet number.
                        if (!VerifyCMD(data)) {
                            System.out.println("_NoPerOneCMD--11--异或校验未通过");
                            _NoPerOneCMD--;
                            if (data[2] != _TotalPackageNum) {
                                if (_CurrReSendPageNo != data[2]) {
                                    _CurrReSendPageNo = data[2];
                                    if (!_IfTimer6Run) {
                                        System.out.println("_NoPerOneCMD--启动Timer6进行发送F2丢包指令" + _CurrReSendPageNo);
                                        StartTimer6();
                                        CloseTimer2();
                                    }
                                }
                            }
                            return;
                        }

                        // Accepted: the number equals the counter, so _NoPerOneCMD now equals the
                        // number of queued packets.
                        _FIFO.offer(data);
                        // If this packet answers the app's F2, T6 stops and an F1 with its number
                        // acknowledges it. The last packet gets no F1, because its arrival
                        // completes the reply and is answered with F3 below.
                        if (_CurrReSendPageNo == data[2]) {
                            CloseTimer6();
                            _CurrReSendPageNo = -1;
                            _IF_Protect_DataInCache = false;
                            if (data[2] != _TotalPackageNum) {//最后一包数据不需要这句话
                                System.out.println("_NoPerOneCMD 回复F1前" + _NoPerOneCMD);
                                _ETCRechargePlugin.SendResendResponseCMD(data[2]);
                                System.out.println("_NoPerOneCMD 回复F1后");
                            }
                        }

                        String hex = "";
                        for (int i = 0; i < data.length; i++) {
                            hex += HexConvert.byte2Hex(data[i]) + " ";
                        }
                        System.out.println("_NoPerOneCMD 收到数据，第" + data[2] + "包：" + hex + ",_CurrentStep=" + _CurrentStep);
                        XLogger.logOut("APP收到数据，第" + data[2] + "包：" + hex);
                    }
                }
            } else {
                Log.d(TAG, "包长度不对");
            }

            // Complete when the queue size equals the count from the first packet. While no reply
            // is in progress, both are 0 and the size test keeps this block from running.
            if (_FIFO.size() != 0 && _FIFO.size() == _TotalPackageNum) {
                _ETCRechargePlugin._CurrentDataList = null;//进入逻辑处理后屏蔽之后收到的F2指令
                //2.进行解析
                System.out.println("_NoPerOneCMD--进入逻辑处理,_CurrentStep=" + _CurrentStep);
                // F3 acknowledges the whole reply. Thread.sleep blocks the calling thread for the
                // 100 ms between the two sends.
                _ETCRechargePlugin.SendF3CMD();
                try {
                    Thread.sleep(100);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                _ETCRechargePlugin.SendF3CMD();//多发一次，防止返回的时候延时造成的非null
                // T1, T2, T4 and T6 are asked to stop, since the exchange for this reply is over.
                CloseAllTimer();
                _CMD_Last.clear();//将上次收完后的标记清除，以后收到的包都是新的数据了
                // Each packet contributes bytes 4 to length-2, dropping the 4-byte header (head,
                // flags, count or number, length) and the trailing XOR. Example: a 20-byte packet
                // adds its bytes 4 to 18, fifteen bytes.
                List<Byte> payload = new ArrayList<Byte>();
                while (true) {
                    byte[] packet = _FIFO.poll();
                    // Queue drained: the sequencing counters are reset so the next first packet
                    // starts cleanly.
                    if (packet == null) {
                        _NoPerOneCMD = 0;
                        _T3PackageCount = 0;
                        _TotalPackageNum = 0;
                        break;
                    }
                    // Kept so that an exact repeat of this packet can be answered with F3 through
                    // HasSame.
                    _CMD_Last.add(packet);
                    for (int i = 4; i < packet.length - 1; i++) {
                        payload.add(packet[i]);
                    }
                }

                // Payload byte 0 selects the kind of reply: 0x90 for an action command, 0x92 for
                // card data. Any other value sends no callback at all.
                if (payload.get(0) == (byte) 0x90) {//动作指令回复不做翻译
                    // Reset before createJsonStr runs, so an action reply always reports step "0".
                    _CurrentStep = 0;

                    // Byte 1 is the reader status. 0x00 means success; any other value is returned
                    // in errMsg as a hex status code.
                    if (payload.get(1) == (byte) 0x00) {
                        Notify(readCallback, createJsonStr(true, "", ""));
                    } else {
                        Notify(readCallback, createJsonStr(false, "", "状态码：" + HexConvert.byte2Hex(payload.get(1))));
                    }
                } else if (payload.get(0) == (byte) 0x92) {//数据做翻译
                    if (payload.get(1) == (byte) 0x00) {//只解析回复正确的数据

                        int lengthByte;
                        int lenBytesNum;
                        int standardLen;
                        // Byte 2 must be 0x10, the same value dataField writes after 0x82 in
                        // outgoing commands. Bytes 3 and 4 are the two length bytes after it and
                        // are not read.
                        if (payload.get(2) == (byte) 0x10) {
                            // Byte 5 must be 0x81, and byte 6 starts the length field of the card
                            // data that follows.
                            if (payload.get(5) == (byte) 0x81) {
                                // Length-field rule: a first byte up to 0x80 is the length itself
                                // and takes one byte. Above 0x80 it also tells how many bytes the
                                // field spans, so 0x81 gives lenBytesNum 2 and 0x82 gives 3.
                                lengthByte = byteToInt(payload.get(6));
                                standardLen = byteToInt((byte) 0x80);
                                if (lengthByte <= standardLen) {
                                    lenBytesNum = 1;
                                } else {
                                    lenBytesNum = lengthByte + 1 - standardLen;
                                }
                                //选择目录
                                if (_CurrentStep == 1 || _CurrentStep == 4) {
                                    // Steps 1 and 4 report only the status word, with result left
                                    // empty. GetResponseState refills the shared
                                    // _ResponseStateDesc, which is read straight after the call.
                                    boolean state = GetResponseState(payload, _ResponseStateDesc);
                                    String result = "";
                                    String msg = _ResponseStateDesc.toString();
                                    String json = "{\"step\":\"" + _CurrentStep + "\",\"state\":\"" + state + "\",\"result\":\"" + result + "\",\"errMsg\":\"" + msg + "\"}";
                                    XLogger.logOut("选择目录应答解析：" + json);
                                    Notify(readCallback, json);
                                }
                                //输入PIN码
                                else if (_CurrentStep == 5) {
                                    // The PIN step likewise reports only the status, with a fixed
                                    // result text and errMsg filled only on failure.
                                    XLogger.logOut("PIN码验证无需解析");
                                    boolean state = GetResponseState(payload, _ResponseStateDesc);
                                    Notify(readCallback, createJsonStr(state, "PIN码验证，无需解析", state ? "" : _ResponseStateDesc.toString()));
                                }
                                //获取卡片物理信息
                                //卡片网络号：16bit，物理卡号：64bit
                                else if (_CurrentStep == 2) {
                                    // result starts as the JSON literal "" and is spliced in
                                    // unquoted below, so a failed status gives an empty string
                                    // instead of an object.
                                    String cardNetNoStr;
                                    String cardStr;
                                    String result = "\"\"";

                                    boolean state = GetResponseState(payload, _ResponseStateDesc);
                                    if (state) {

                                        // nowIndex walks the payload. It starts at the outer
                                        // length field (6), skips that field to reach the inner
                                        // tag, reads the inner length from the next byte, then
                                        // steps past the inner length field to the first data
                                        // byte.
                                        int nowIndex = 6;
                                        //切换到区数据域
                                        nowIndex += lenBytesNum;//这里有一个总长度字段
                                        //N1
                                        byte cosLengthByte = payload.get(nowIndex + 1);
                                        lengthByte = byteToInt(cosLengthByte);
                                        standardLen = byteToInt((byte) 0x80);
                                        if (lengthByte <= standardLen) {
                                            lenBytesNum = 1;
                                        } else {
                                            lenBytesNum = lengthByte + 1 - standardLen;
                                        }
                                        nowIndex += lenBytesNum;//这里有一个总长度字段
                                        nowIndex++;

                                        // Example with one-byte lengths: outer length at 6, inner
                                        // tag at 7, inner length at 8, data from 9. After skipping
                                        // 10 bytes, the network number is at 19-20 and the card
                                        // number at 21-28.
                                        nowIndex += 10;
                                        int netLen = 2;
                                        // subList returns views into payload; both are turned into
                                        // hex strings before payload is dropped.
                                        List<Byte> cardNetNo = payload.subList(nowIndex, nowIndex + netLen);
                                        nowIndex += netLen;//长度字节

                                        cardNetNoStr = HexConvert.bytes2Hex(cardNetNo);

                                        //cardNo
                                        int realCardLen = 8;
                                        List<Byte> cardNo = payload.subList(nowIndex, nowIndex + realCardLen);
                                        nowIndex += realCardLen;//长度字节

                                        cardStr = HexConvert.bytes2Hex(cardNo);

                                        // Built as a JSON object and inserted without quotes
                                        // below, unlike the string results of steps 1, 4 and 7.
                                        result = "{\"cardNetNo\":\"" + cardNetNoStr + "\",\"cardNo\":\"" + cardStr + "\"}";
                                    }
                                    String msg = _ResponseStateDesc.toString();
                                    String json = "{\"step\":\"" + _CurrentStep + "\",\"state\":\"" + state + "\",\"result\":" + result + ",\"errMsg\":\"" + msg + "\"}";
                                    XLogger.logOut("获取卡片信息应答解析：" + json);
                                    Notify(readCallback, json);
                                }
                                //圈存初始化
                                else if (_CurrentStep == 6) {
                                    // Uses the same walk as the card-info step to reach the first
                                    // data byte.
                                    int nowIndex;
                                    String result = "\"\"";

                                    boolean state = GetResponseState(payload, _ResponseStateDesc);
                                    if (state) {
                                        nowIndex = 6;
                                        //切换到区数据域
                                        nowIndex += lenBytesNum;//这里有一个总长度字段
                                        //N1
                                        byte cosLengthByte = payload.get(nowIndex + 1);
                                        lengthByte = byteToInt(cosLengthByte);
                                        standardLen = byteToInt((byte) 0x80);
                                        if (lengthByte <= standardLen) {
                                            lenBytesNum = 1;
                                        } else {
                                            lenBytesNum = lengthByte + 1 - standardLen;
                                        }
                                        nowIndex += lenBytesNum;//这里有一个总长度字段
                                        nowIndex++;

                                        //余额
                                        List<Byte> oldYE = payload.subList(nowIndex, nowIndex + 4);
                                        // The balance arrives most significant byte first.
                                        // Reversing it into litEnd lets byte42int, which reads
                                        // little-endian, rebuild it. Example: 00 00 27 10 becomes
                                        // 10 27 00 00 and yields 10000.
                                        byte[] litEnd = new byte[4];
                                        litEnd[0] = oldYE.get(3);
                                        litEnd[1] = oldYE.get(2);
                                        litEnd[2] = oldYE.get(1);
                                        litEnd[3] = oldYE.get(0);
                                        // Reported as the raw integer, without the /100 formatting
                                        // the balance step applies.
                                        int oldMoney = byte42int(litEnd);
                                        nowIndex += 4;

                                        //联机交易序号 2byte
                                        List<Byte> onlineJYSN = payload.subList(nowIndex, nowIndex + 2);
                                        // Layout after the balance: 2-byte online sequence, 1-byte
                                        // key version, 1-byte key id, 4-byte random, 4-byte MAC1.
                                        // The version and id only advance nowIndex and do not
                                        // appear in the result.
                                        String onlineJYSNHex = HexConvert.bytes2Hex(new byte[]{
                                                onlineJYSN.get(0), onlineJYSN.get(1)
                                        });
                                        nowIndex += 2;

                                        byte keyVersion = payload.get(nowIndex);
                                        nowIndex++;//过程密钥版本号
                                        byte keyId = payload.get(nowIndex);
                                        nowIndex++;//密钥标识

                                        //随机数 4byte
                                        List<Byte> wRandom = payload.subList(nowIndex, nowIndex + 4);
                                        nowIndex += 4;
                                        String randomStr = HexConvert.bytes2Hex(wRandom);

                                        //MAC1 4byte
                                        List<Byte> mac1 = payload.subList(nowIndex, nowIndex + 4);
                                        String mac1Str = HexConvert.bytes2Hex(mac1);

                                        result = "{\"SysBeforeMoney\":\"" + oldMoney + "\",\"OnlineSN\":\"" + onlineJYSNHex + "\",\"Random\":\"" + randomStr + "\",\"MAC1\":\"" + mac1Str + "\"}";
                                    }

                                    String msg = _ResponseStateDesc.toString();
                                    String json = "{\"step\":\"" + _CurrentStep + "\",\"state\":\"" + state + "\",\"result\":" + result + ",\"errMsg\":\"" + msg + "\"}";
                                    XLogger.logOut("圈存初始化应答解析：" + json);
                                    Notify(readCallback, json);
                                }
                                //圈存
                                else if (_CurrentStep == 7) {
                                    // Only the 4 bytes right after the data start are reported, as
                                    // a hex string quoted in result.
                                    String tacStr = "";

                                    boolean state = GetResponseState(payload, _ResponseStateDesc);
                                    if (state) {

                                        // Same walk to the first data byte as steps 2 and 6,
                                        // including decoding of a multi-byte inner length.
                                        int nowIndex = 6;
                                        //切换到区数据域
                                        nowIndex += lenBytesNum;//这里有一个总长度字段
                                        //N1
                                        byte cosLengthByte = payload.get(nowIndex + 1);
                                        lengthByte = byteToInt(cosLengthByte);
                                        standardLen = byteToInt((byte) 0x80);
                                        if (lengthByte <= standardLen) {
                                            lenBytesNum = 1;
                                        } else {
                                            lenBytesNum = lengthByte + 1 - standardLen;
                                        }
                                        nowIndex += lenBytesNum;//这里有一个总长度字段
                                        nowIndex++;

                                        //TAC
                                        List<Byte> tac = payload.subList(nowIndex, nowIndex + 4);

                                        tacStr = HexConvert.bytes2Hex(tac);
                                        nowIndex += 4;
                                    }

                                    String msg = _ResponseStateDesc.toString();
                                    String json = "{\"step\":\"" + _CurrentStep + "\",\"state\":\"" + state + "\",\"result\":\"" + tacStr + "\",\"errMsg\":\"" + msg + "\"}";
                                    XLogger.logOut("圈存应答解析：" + json);
                                    Notify(readCallback, json);
                                }
                                //读余额
                                else if (_CurrentStep == 3 || _CurrentStep == 8) {
                                    // The balance is returned as a yuan string with two decimals,
                                    // or empty when the status is not 90 00.
                                    String ye = "";
                                    boolean state = GetResponseState(payload, _ResponseStateDesc);
                                    if (state) {
                                        //截取余额
                                        int nowIndex = 6;
                                        //切换到区数据域
                                        nowIndex += lenBytesNum;//这里有一个总长度字段
                                        // Unlike steps 2, 6 and 7, this path does not decode the
                                        // inner length. After the inner tag, nowIndex points at
                                        // the inner length byte and the balance is read from the
                                        // next four bytes, which fits a one-byte inner length.
                                        nowIndex++;//这里是数据域标识

                                        int balanceLen = 4;
                                        List<Byte> money = payload.subList(nowIndex + 1, nowIndex + 1 + balanceLen);
                                        // Collections.reverse on the subList view reverses those
                                        // bytes inside payload itself. listByte42int then reads
                                        // them little-endian. Example: 00 00 27 10 gives 10000
                                        // fen, formatted as 100.00.
                                        Collections.reverse(money);
                                        int moneyFen = listByte42int(money);
                                        ye = String.format("%.2f", moneyFen / 100.0);
                                    }
                                    XLogger.logOut("获取余额解析：" + createJsonStr(state, ye, _ResponseStateDesc.toString()));
                                    if (_CurrentStep == 8) {
                                        XLogger.logOut(state ? "写卡之后读余额" : "写卡之后，余额读取失败");
                                    }
                                    Notify(readCallback, createJsonStr(state, ye, _ResponseStateDesc.toString()));
                                }
                            } else {//非法指令
                                // Plain text, not JSON, is sent when byte 5 is not 0x81; the same
                                // happens below when byte 2 is not 0x10.
                                Notify(readCallback, "非法指令");
                            }
                        } else {//非用户卡指令
                            Notify(readCallback, "非用户卡指令");
                        }
                    } else {
                        System.out.println("_NoPerOneCMD--" + _CurrentStep);
                        // payload.get(1) is concatenated as a signed decimal Byte here, not as
                        // hex.
                        Notify(readCallback, createJsonStr(false, "响应状态码错误", "来自cos通道的数据，状态值不对:" + payload.get(1)));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Errors, including index failures on a short payload, go to readCallback.error,
            // which, unlike Notify, sets no keep-callback flag.
            readCallback.error("应答解析异常：" + e.toString());
        }
    }

    /**
     * Same rule as the control-frame check: the XOR of all bytes except the last must equal the
     * last byte. Null or empty input gives false.
     */
    private boolean VerifyCMD(byte[] data) {
        boolean valid = false;
        if (data != null && data.length > 0) {
            List<Byte> checkedBytes = new ArrayList<Byte>();
            for (int i = 0; i < data.length - 1; i++) {
                checkedBytes.add(data[i]);
            }
            byte xor = Get_CheckXor(checkedBytes);
            if (xor == data[data.length - 1]) {
                valid = true;
            }
            return valid;
        } else {
            return false;
        }
    }

    /**
     * Shared output of GetResponseState. Each call empties it first, so its text describes only
     * the most recent reply.
     */
    StringBuffer _ResponseStateDesc = new StringBuffer();

    /**
     * The status word is the last two payload bytes, since the checksum was already stripped while
     * flattening. The result is true only when they map to the 90 00 text. A payload under two
     * bytes throws inside, and false is returned with the message appended. A null outDesc gets a
     * new local buffer that the caller does not receive.
     */
    private boolean GetResponseState(List<Byte> payload, StringBuffer outDesc) {
        if (outDesc == null) {
            outDesc = new StringBuffer();
        } else {
            outDesc.setLength(0);
        }
        boolean state = false;
        try {
            List<Byte> stateCode = payload.subList(payload.size() - 2, payload.size());
            String desc = "正确执行";
            if (stateCode.size() > 1) {
                desc = getICResponseStateDesc(stateCode.get(0), stateCode.get(1));
            }
            outDesc.append(desc);
            // Success is decided by comparing text, so this literal and the 90 00 text in
            // getICResponseStateDesc must stay identical.
            if (desc.equals("正确执行")) {
                state = true;
            } else {
                state = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            outDesc.append("应答指令有误：" + e.getMessage());
        }
        return state;
    }

    /**
     * Maps a status word to a description. Pairs not listed give the unknown-error text followed
     * by both bytes in hex, joined by a dot.
     */
    private String getICResponseStateDesc(byte one, byte two) {
        String result = "未知错误" + HexConvert.byte2Hex(one) + "." + HexConvert.byte2Hex(two);
        if (one == (byte) 0x90 && two == (byte) 0x00) {
            result = "正确执行";
        } else if (one == (byte) 0x62 && two == (byte) 0x81) {
            result = "回送的数据可能错误";
        } else if (one == (byte) 0x62 && two == (byte) 0x83) {
            result = "选择文件无效，文件或密钥校验错误";
        } else if (one == (byte) 0x64 && two == (byte) 0x00) {
            result = "状态标志未改变";
        } else if (one == (byte) 0x65 && two == (byte) 0x81) {
            result = "写EEPROM不成功";
        } else if (one == (byte) 0x67 && two == (byte) 0x00) {
            result = "错误的长度";
        } else if (one == (byte) 0x69 && two == (byte) 0x00) {
            result = "CLA与线路保护要求不匹配";
        } else if (one == (byte) 0x90 && two == (byte) 0x01) {
            result = "无效的状态";
        } else if (one == (byte) 0x69 && two == (byte) 0x81) {
            result = "命令与文件结构不相容";
        } else if (one == (byte) 0x69 && two == (byte) 0x82) {
            result = "不满足安全状态";
        } else if (one == (byte) 0x69 && two == (byte) 0x83) {
            result = "密钥被锁死";
        } else if (one == (byte) 0x69 && two == (byte) 0x85) {
            result = "使用条件不满足";
        } else if (one == (byte) 0x69 && two == (byte) 0x87) {
            result = "无安全报文";
        } else if (one == (byte) 0x69 && two == (byte) 0x88) {
            result = "安全报文数据项不正确";
        } else if (one == (byte) 0x6A && two == (byte) 0x80) {
            result = "数据域参数错误";
        }
        return result;
    }

    /**
     * Sends an OK result with keepCallback set, so the same JavaScript callback can receive the
     * results of later steps too.
     */
    private void Notify(final CallbackContext readCallback, String value) {
        PluginResult result = new PluginResult(PluginResult.Status.OK, value);
        result.setKeepCallback(true);
        readCallback.sendPluginResult(result);
    }

    /**
     * Unsigned value from 0 to 255; for example (byte) 0x81 gives 129 rather than -127.
     */
    public int byteToInt(byte b) {
        return b & 0xFF;
    }

    //重启读卡器后需要调用初始化读卡器指令
    public byte[] InitDevice() {
        // Frame bytes 50 80 01 01 80 followed by their XOR, which for these five bytes is 0x50.
        // The log below prints the bytes as signed decimals.
        List<Byte> result = new ArrayList<Byte>();
        result.add((byte) 0x50);//头
        result.add((byte) 0x80);//方向
        result.add((byte) 0x01);//包号
        result.add((byte) 0x01);//命令长度 也就是数据域的长度
        result.add((byte) 0x80);//数据域
        result.add(Get_CheckXor(result));//异或校验

        String initCMD = "";
        for (int i = 0; i < result.size(); i++) {
            initCMD += result.get(i) + " ";
        }
        System.out.println("initCMD=" + initCMD);

        return listToArray(result);
    }

    /**
     * F2 control frame: a0 80 01 03 F2 00, the packet number, then the XOR. Byte 3 equals the
     * three bytes that follow it, and the number sits at byte 6, where the parser's F2 handler
     * also reads it.
     */
    public byte[] GetMissPackageCMD(byte packageNo) {
        ArrayList<Byte> list = new ArrayList<Byte>();
        list.add((byte) 0xa0);//头
        list.add((byte) 0x80);//rf读卡器
        list.add((byte) 0x01);//第一包
        list.add((byte) 0x03);//总包数

        list.add((byte) 0xF2);
        list.add((byte) 0x00);//数据域长度
        list.add(packageNo);

        list.add(Get_CheckXor(list));

        String hex = "";
        for (int i = 0; i < list.size(); i++) {
            hex += HexConvert.byte2Hex(list.get(i)) + " ";
        }
        System.out.println("_NoPerOneCMD F2=" + hex);
        return listToArray(list);
    }

    //补包
    public byte[] GetResendResponseCMD(byte packageNo) {
        // Same layout as the F2 frame but with F1. With packageNo 0 it is identical to
        // GetLSResponseCMD; any other number marks a resend acknowledgement.
        ArrayList<Byte> list = new ArrayList<Byte>();
        list.add((byte) 0xa0);//头
        list.add((byte) 0x80);//rf读卡器
        list.add((byte) 0x01);//第一包
        list.add((byte) 0x03);//总包数

        list.add((byte) 0xF1);
        list.add((byte) 0x00);//数据域长度
        list.add(packageNo);

        list.add(Get_CheckXor(list));

        String hex = "";
        for (int i = 0; i < list.size(); i++) {
            hex += HexConvert.byte2Hex(list.get(i)) + " ";
        }
        System.out.println("_NoPerOneCMD F1=" + hex);
        return listToArray(list);
    }

    //临时F1响应比较特殊 F1 00 00
    public byte[] GetLSResponseCMD() {
        // Bytes 5 and 6 are both zero, the pair the parser uses to tell this ordinary F1 from a
        // resend acknowledgement.
        ArrayList<Byte> list = new ArrayList<Byte>();
        list.add((byte) 0xa0);//头
        list.add((byte) 0x80);//rf读卡器
        list.add((byte) 0x01);//第一包
        list.add((byte) 0x03);//总包数

        list.add((byte) 0xF1);
        list.add((byte) 0x00);//数据域长度
        list.add((byte) 0x00);

        list.add(Get_CheckXor(list));
        return listToArray(list);
    }

    /**
     * Shorter than F1 and F2: byte 3 is 02 for F3 00, and no packet number follows.
     */
    public byte[] GetF3CMD() {
        ArrayList<Byte> list = new ArrayList<Byte>();
        list.add((byte) 0xa0);//头
        list.add((byte) 0x80);//rf读卡器
        list.add((byte) 0x01);//第一包
        list.add((byte) 0x02);//总包数

        list.add((byte) 0xF3);
        list.add((byte) 0x00);
        list.add(Get_CheckXor(list));
        return listToArray(list);
    }

    /**
     * Always a single 0x50 frame with no 15-byte paging. The balance TPDU gives a 13-byte data
     * field, which fits one page anyway.
     */
    public byte[] totalGetBalanceInitCMD() {
        List<Byte> tpdu = getBalance();
        List<Byte> cosData = cosData(tpdu);
        List<Byte> dataFiled = dataField(cosData);
        List<Byte> czDatas = cosChannel(dataFiled);
        return listToArray(czDatas);
    }

    /**
     * The select TPDU is 7 bytes, so cosData is 11 bytes and the data field 15. That gives
     * pageCount 1 with no remainder, sent as one frame starting 50 80 01 0F.
     */
    public List<byte[]> totalQCSelectFileCMD() {
        List<Byte> tpdu = QCSelectFile();
        List<Byte> cosData = cosData(tpdu);
        List<Byte> dataFiled = dataField(cosData);

        // Paging: the data field is cut into 15-byte pages, and only the last page may be shorter.
        // The first frame has flag 0x80 and the total page count in byte 2; later frames have flag
        // 0x00 and their own page number, counting from 2.
        int pageLen = 15;
        int pageCount = dataFiled.size() / pageLen;
        int yushu = dataFiled.size() % pageLen;
        List<byte[]> result = new ArrayList<byte[]>();
        if ((pageCount == 1 && yushu == 0)) {//只有一包数据
            List<Byte> czDatas = cosChannel(dataFiled);
            result.add(listToArray(czDatas));
        } else {//两包及以上
            if (yushu > 0) {
                pageCount++;
            }
            result.add(cosChannel((byte) 0x80, (byte) pageCount, dataFiled.subList(0, pageLen)));
            for (int i = 1; i < pageCount; i++) {
                int dataByteCount = pageLen;
                if (i == pageCount - 1 && yushu != 0) {
                    dataByteCount = yushu;
                } else {
                    dataByteCount = pageLen;
                }
                result.add(cosChannel((byte) 0x00, (byte) (i + 1), dataFiled.subList(i * pageLen, i * pageLen + dataByteCount)));
            }
        }
        return result;
    }

    /**
     * Seven bytes: 00, instruction A4, P1 00, P2 00, Lc 02 and the two data bytes 10 01.
     */
    private List<Byte> QCSelectFile() {
        ArrayList<Byte> list = new ArrayList<Byte>();

        list.add((byte) 0x00);//CLS
        list.add((byte) 0xA4);//INS
        list.add((byte) 0x00);
        list.add((byte) 0x00);
        list.add((byte) 0x02);
        list.add((byte) 0x10);
        list.add((byte) 0x01);

        return list;
    }

    /**
     * The 5-byte TPDU gives a 13-byte data field, so pageCount is 0 and the single-frame branch is
     * taken.
     */
    public List<byte[]> totalReadCardNoCMD() {
        List<Byte> tpdu = ReadCardNo();
        List<Byte> cosData = cosData(tpdu);
        List<Byte> dataFiled = dataField(cosData);


        int pageLen = 15;
        int pageCount = dataFiled.size() / pageLen;
        int yushu = dataFiled.size() % pageLen;
        List<byte[]> result = new ArrayList<byte[]>();
        if (pageCount == 1 && yushu == 0 || pageCount == 0) {//只有一包数据
            List<Byte> czDatas = cosChannel(dataFiled);
            result.add(listToArray(czDatas));
        } else {//两包及以上
            if (yushu > 0) {
                pageCount++;
            }
            result.add(cosChannel((byte) 0x80, (byte) pageCount, dataFiled.subList(0, pageLen)));
            for (int i = 1; i < pageCount; i++) {
                int dataByteCount = pageLen;
                if (i == pageCount - 1 && yushu != 0) {
                    dataByteCount = yushu;
                } else {
                    dataByteCount = pageLen;
                }
                result.add(cosChannel((byte) 0x00, (byte) (i + 1), dataFiled.subList(i * pageLen, i * pageLen + dataByteCount)));
            }
        }
        return result;
    }

    /**
     * Five bytes, instruction B0 with P1 95 and P2 00, ending in 0x2B; no data bytes follow.
     */
    private List<Byte> ReadCardNo() {
        ArrayList<Byte> list = new ArrayList<Byte>();
        list.add((byte) 0x00);//CLS
        list.add((byte) 0xB0);//INS
        list.add((byte) 0x95);//P1
        list.add((byte) 0x00);//P2
        list.add((byte) 0x2B);

        return list;
    }

    /**
     * The 11-byte PIN TPDU gives cosData of 15 and a data field of 19 bytes. That is pageCount 1
     * with remainder 4, so two frames are built: 15 bytes, then 4 bytes numbered 2.
     */
    public List<byte[]> totalQCVetifyPINCMD() {
        List<Byte> tpdu = QCVetifyPIN();
        List<Byte> cosData = cosData(tpdu);
        List<Byte> dataFiled = dataField(cosData);


        int pageLen = 15;
        int pageCount = dataFiled.size() / pageLen;
        int yushu = dataFiled.size() % pageLen;
        List<byte[]> result = new ArrayList<byte[]>();
        if (pageCount == 1 && yushu == 0 || pageCount == 0) {//只有一包数据
            List<Byte> czDatas = cosChannel(dataFiled);
            result.add(listToArray(czDatas));
        } else {//两包及以上
            if (yushu > 0) {
                pageCount++;
            }
            result.add(cosChannel((byte) 0x80, (byte) pageCount, dataFiled.subList(0, pageLen)));
            for (int i = 1; i < pageCount; i++) {
                int dataByteCount = pageLen;
                if (i == pageCount - 1 && yushu != 0) {
                    dataByteCount = yushu;
                } else {
                    dataByteCount = pageLen;
                }
                result.add(cosChannel((byte) 0x00, (byte) (i + 1), dataFiled.subList(i * pageLen, i * pageLen + dataByteCount)));
            }
        }
        return result;
    }

    /**
     * Lc 06 is followed by six fixed data bytes; the PIN is not a parameter of this method.
     */
    private List<Byte> QCVetifyPIN() {
        ArrayList<Byte> list = new ArrayList<Byte>();

        list.add((byte) 0x00);//CLS
        list.add((byte) 0x20);//INS
        list.add((byte) 0x00);//P1
        list.add((byte) 0x00);//P2
        list.add((byte) 0x06);//PIN加密后的长度
        list.add((byte) 0x31);
        list.add((byte) 0x32);
        list.add((byte) 0x33);
        list.add((byte) 0x34);
        list.add((byte) 0x35);
        list.add((byte) 0x36);

        return list;
    }

    /**
     * Example with a 6-byte terminal number: the TPDU is 17 bytes, cosData 21 and the data field
     * 25. Two frames result, with headers 50 80 02 0F and 50 00 02 0A.
     */
    public List<byte[]> totalQCInitCMD(int czMoney, String hexTermNo) {
        List<Byte> tpdu = QCInit(czMoney, hexTermNo);
        List<Byte> cosData = cosData(tpdu);
        List<Byte> dataFiled = dataField(cosData);

        int pageLen = 15;
        int pageCount = dataFiled.size() / pageLen;
        int yushu = dataFiled.size() % pageLen;
        List<byte[]> result = new ArrayList<byte[]>();
        if (pageCount == 1 && yushu == 0 || pageCount == 0) {//只有一包数据
            List<Byte> czDatas = cosChannel(dataFiled);
            result.add(listToArray(czDatas));
        } else {//两包及以上
            if (yushu > 0) {
                pageCount++;
            }
            result.add(cosChannel((byte) 0x80, (byte) pageCount, dataFiled.subList(0, pageLen)));
            for (int i = 1; i < pageCount; i++) {
                int dataByteCount = pageLen;
                if (i == pageCount - 1 && yushu != 0) {
                    dataByteCount = yushu;
                } else {
                    dataByteCount = pageLen;
                }
                result.add(cosChannel((byte) 0x00, (byte) (i + 1), dataFiled.subList(i * pageLen, i * pageLen + dataByteCount)));
            }
        }
        return result;
    }

    /**
     * Pages the same way as the other builders; the complete data field is logged in hex before
     * splitting.
     */
    public List<byte[]> totalQCCMD(String termDate, String termTime, String mac2) {
        List<Byte> tpdu = QC(termDate, termTime, mac2);
        List<Byte> cosData = cosData(tpdu);
        List<Byte> dataFiled = dataField(cosData);

        System.out.println("圈存数据域报文：" + HexConvert.bytes2Hex(dataFiled));
        int pageLen = 15;
        int pageCount = dataFiled.size() / pageLen;
        int yushu = dataFiled.size() % pageLen;
        List<byte[]> result = new ArrayList<byte[]>();
        if (pageCount == 1 && yushu == 0 || pageCount == 0) {//只有一包数据
            List<Byte> czDatas = cosChannel(dataFiled);
            result.add(listToArray(czDatas));
        } else {//两包及以上
            if (yushu > 0) {
                pageCount++;
            }
            result.add(cosChannel((byte) 0x80, (byte) pageCount, dataFiled.subList(0, pageLen)));
            for (int i = 1; i < pageCount; i++) {
                int dataByteCount = pageLen;
                if (i == pageCount - 1 && yushu != 0) {
                    dataByteCount = yushu;
                } else {
                    dataByteCount = pageLen;
                }
                result.add(cosChannel((byte) 0x00, (byte) (i + 1), dataFiled.subList(i * pageLen, i * pageLen + dataByteCount)));
            }
        }
        return result;
    }

    /**
     * 单包指令：给数据域加上头、长度和异或校验
     */
    private List<Byte> cosChannel(List<Byte> tlvCosData) {
        // Single-frame form: header 50 80 01, one length byte, the data, then the XOR of
        // everything before it. It returns a List, which callers convert with listToArray.
        ArrayList<Byte> list = new ArrayList<Byte>();
        list.add((byte) 0x50);//头
        list.add((byte) 0x80);//rf读卡器
        list.add((byte) 0x01);//第一包
        int dataLength = tlvCosData.size();
        // Hex-string round trip. For sizes below 256 the byte equals the size; for example 13
        // gives "d", then "0d", then 0x0D.
        byte lengthByte = Integer.decode("0x" + String.format("%2s", Integer.toHexString(dataLength)).replace(' ', '0')).byteValue();
        list.add(lengthByte);//数据长度
        list.addAll(tlvCosData);

        list.add(Get_CheckXor(list));

        String outCMD = "";
        for (int i = 0; i < list.size(); i++) {
            outCMD += HexConvert.byte2Hex(list.get(i)) + " ";
        }
        System.out.println("outCMD=" + outCMD);

        return list;
    }

    /**
     * 多包指令中的一包
     */
    private byte[] cosChannel(byte pageType, byte pageCountOrNo, List<Byte> tlvCosData) {
        // One page of a multi-frame command: 50, the flag, the count or page number, the length,
        // the data and the XOR, returned as an array. The log prints the bytes as signed decimals.
        ArrayList<Byte> list = new ArrayList<Byte>();
        list.add((byte) 0x50);//头

        list.add(pageType);//首包（80），后续包（00）
        list.add(pageCountOrNo);
        int dataLength = tlvCosData.size();
        byte lengthByte = Integer.decode("0x" + String.format("%2s", Integer.toHexString(dataLength)).replace(' ', '0')).byteValue();
        list.add(lengthByte);//数据长度
        list.addAll(tlvCosData);

        list.add(Get_CheckXor(list));//异或校验

        String outCMD = "";
        for (int i = 0; i < list.size(); i++) {
            outCMD += list.get(i) + " ";
        }
        System.out.println("outCMD=" + outCMD);

        return listToArray(list);
    }

    /**
     * 这里是数据域
     */
    private List<Byte> dataField(List<Byte> cosData) {
        // Prefixes 82 10 and a 2-byte length, low byte first; for example an 11-byte cosData gives
        // 82 10 0B 00.
        List<Byte> result = new ArrayList<Byte>();
        result.add((byte) 0x82);
        result.add((byte) 0x10);
        result.addAll(int22Bytes(cosData.size()));//长度2字节
        result.addAll(cosData);
        return result;
    }

    /**
     * Wraps the TPDU as 80, the N-length of the rest, 01, the N-length of the TPDU, then the TPDU.
     * Example for the 5-byte balance TPDU: 80 07 01 05 followed by the five bytes.
     */
    private List<Byte> cosData(List<Byte> tpdu) {
        ArrayList<Byte> list = new ArrayList<Byte>();
        list.add((byte) 0x80);//到cos的指令

        List<Byte> tlvValue = new ArrayList<Byte>();//中间的TLV值=长度+数据
        tlvValue.add((byte) 0x01);//对于cos，中间变量1，代表下面整行为TPDU
        List<Byte> tlvlen1 = getNLength(tpdu.size());//TPDU长度
        tlvValue.addAll(tlvlen1);
        tlvValue.addAll(tpdu);

        List<Byte> tlvTotalLen = getNLength(tlvValue.size());//中间的值长度（长度+数据字段）
        list.addAll(tlvTotalLen);
        list.addAll(tlvValue);

        return list;
    }

    /**
     * 得到N类型的长度（81xxxx）
     */
    private List<Byte> getNLength(int length) {
        // A length up to 128 becomes one byte holding the value itself, so 17 gives 0x11 and 128
        // gives 0x80. This matches the parser's rule that a first length byte of at most 0x80 is
        // the length.
        int standardLen = Integer.parseInt("80", 16);
        System.out.println("standardLen=" + standardLen);//128
        ArrayList<Byte> list = new ArrayList<Byte>();
        if (length <= standardLen) {
            list.add(hexStr2Bytes(String.format("%2s", Integer.toHexString(length)).replace(' ', '0'))[0]);
        } else {
            byte[] lengthBytes = hexStr2Bytes(Integer.toHexString(length));
            String lenHex = "0x" + (lengthBytes.length + standardLen);
            list.add(hexStr2Bytes(lenHex)[0]);
            for (int i = 0; i < lengthBytes.length; i++) {
                list.add(lengthBytes[i]);
            }
        }
        return list;
    }

    /**
     * byte list转 byte []
     */
    private byte[] listToArray(List<Byte> list) {
        byte[] result = new byte[list.size()];
        for (int i = 0; i < list.size(); i++) {
            result[i] = list.get(i);
        }
        return result;
    }

    /**
     * byte [] 转byte list
     */
    private List<Byte> arrayToList(byte[] list) {
        List<Byte> result = new ArrayList<Byte>();
        for (int i = 0; i < list.length; i++) {
            result.add(list[i]);
        }
        return result;
    }

    /**
     * 将16进制字符串形式转换为二进制形式
     */
    private byte[] hexStr2Bytes(String src) {
        // Spaces are removed and letters upper-cased before characters are read in pairs. "0A1B"
        // gives {0x0A, 0x1B}, and an odd final character is ignored.
        String s = src.trim().replace(" ", "").toUpperCase(Locale.US);
        int iLen = s.length() / 2;
        byte[] ret = new byte[iLen];

        for (int i = 0; i < iLen; i++) {
            int m = i * 2 + 1;
            int n = m + 1;
            // Each pair is parsed with Integer.decode, so a non-hex character throws
            // NumberFormatException.
            int intVal = Integer.decode("0x" + s.substring(i * 2, m) + s.substring(m, n));
            ret[i] = (byte) intVal;
        }
        return ret;
    }

    /**
     * 圈存初始化命令
     */
    private List<Byte> QCInit(int money, String hexTermNo) {
        // TPDU: 80 50 00 02 0B, then 01, the amount as 4 bytes most significant first, the
        // terminal number bytes, and a trailing 10. The fixed Lc of 0B counts 1 + 4 + 6 data
        // bytes, which fits a six-byte terminal number.
        ArrayList<Byte> list = new ArrayList<Byte>();
        list.add((byte) 0x80);//CLS
        list.add((byte) 0x50);//INS
        list.add((byte) 0x00);//P1
        list.add((byte) 0x02);//P2
        list.add((byte) 0x0B);//LC

        list.add((byte) 0x01);//type

        byte[] moneyBs = int2byte4(money);
        String output = "";
        // int2byte4 is little-endian, so walking it backwards writes the amount big-endian; 10000
        // (0x2710) is added as 00 00 27 10.
        for (int i = moneyBs.length - 1; i >= 0; i--) {
            list.add(moneyBs[i]);
            output += (HexConvert.byte2Hex(moneyBs[i]) + ",");
        }

        System.out.println("充值金额：" + output);
        byte[] termNoBs = HexConvert.hex2Bytes(hexTermNo);
        for (int i = 0; i < termNoBs.length; i++) {
            list.add(termNoBs[i]);
        }

        list.add((byte) 0x10);

        return list;
    }

    /**
     * 获取余额（读用户卡信息）
     *
     * @return
     */
    public List<Byte> getBalance() {
        // Five bytes 80 5C 00 02 04. totalGetBalanceInitCMD wraps them, and steps 3 and 8 read the
        // reply as a 4-byte balance.
        List<Byte> result = new ArrayList<Byte>();
        result.add((byte) 0x80);//读用户卡
        result.add((byte) 0x5c);//INS
        result.add((byte) 0x00);//P1
        result.add((byte) 0x02);//P2
        result.add((byte) 0x04);
        return result;
    }

    /**
     * 圈存命令
     */
    private List<Byte> QC(String termDate, String termTime, String mac2) {
        // Lc is fixed at 0B. termDate and termTime go through hexStr2Bytes, mac2 through
        // HexConvert.hex2Bytes, and 04 closes the TPDU. For example, a 4-byte date, 3-byte time
        // and 4-byte MAC2 fill the 11 bytes.
        ArrayList<Byte> list = new ArrayList<Byte>();
        list.add((byte) 0x80);//CLS
        list.add((byte) 0x52);//INS
        list.add((byte) 0x00);//P1
        list.add((byte) 0x00);//P2
        list.add((byte) 0x0B);//Lc

        byte[] termDateBs = hexStr2Bytes(termDate);
        byte[] termTimeBs = hexStr2Bytes(termTime);

        /**TERM_DATE: */
        for (int i = 0; i < termDateBs.length; i++) {
            list.add(termDateBs[i]);
        }

        /**TERM_TIME: */
        for (int i = 0; i < termTimeBs.length; i++) {
            list.add(termTimeBs[i]);
        }

        /** MAC2 */
        byte[] mac2Bs = HexConvert.hex2Bytes(mac2);
        for (int i = 0; i < mac2Bs.length; i++) {
            list.add(mac2Bs[i]);
        }

        list.add((byte) 0x04);
        return list;
    }


    /**
     * int 转byte[]
     * 这个方法是4个字节转换
     *
     * @param res
     * @return
     */
    private byte[] int2byte4(int res) {
        // Little-endian: 10000 (0x2710) gives {0x10, 0x27, 0x00, 0x00}. The unsigned shift keeps
        // the top byte clean for negative values.
        byte[] targets = new byte[4];

        targets[0] = (byte) (res & 0xff);// 最低位
        targets[1] = (byte) ((res >> 8) & 0xff);// 次低位
        targets[2] = (byte) ((res >> 16) & 0xff);// 次高位
        targets[3] = (byte) (res >>> 24);// 最高位,无符号右移。
        return targets;
    }

    /**
     * byte[] 转 int
     *
     * @param res
     * @return
     */
    public int byte42int(byte[] res) {
        // 一个byte数据左移24位变成0xaa000000，再右移8位变成0x00aa0000
        return (res[0] & 0xff) | ((res[1] << 8) & 0xff00) // | 表示按位或
                | ((res[2] << 24) >>> 8) | (res[3] << 24);
    }

    /**
     * Same little-endian assembly as byte42int, on a List that needs at least four elements. The
     * masks and the <<24 >>>8 pair keep sign bits of negative bytes out of higher positions.
     * Example: [0x10, 0x27, 0x00, 0x00] gives 10000.
     */
    public int listByte42int(List<Byte> res) {
        // 一个byte数据左移24位变成0xaa000000，再右移8位变成0x00aa0000
        return (res.get(0) & 0xff) | ((res.get(1) << 8) & 0xff00) // | 表示按位或
                | ((res.get(2) << 24) >>> 8) | (res.get(3) << 24);
    }


    //将2个字节以内的数字转为byte数组
    public List<Byte> int22Bytes(int data) {
        // Low byte first, then high; bits above 16 are dropped, so 300 gives 2C 01.
        List<Byte> bytes = new ArrayList<Byte>();
        bytes.add((byte) (data & 0xFF));
        bytes.add((byte) ((data & 0xFF00) >> 8));
        return bytes;
    }

    /**
     * XOR of every byte in order; an empty list throws from get(0). Example: 50 80 01 01 80 gives
     * 0x50.
     */
    public byte Get_CheckXor(List<Byte> bytes) {
        byte xor = bytes.get(0);
        for (int i = 1; i < bytes.size(); i++) {
            xor = (byte) (xor ^ bytes.get(i));
        }
        return xor;
    }

    //--------------------------------------------------------------------------

    public String BytesToHexString(byte[] data) {
        // Space-separated hex of each byte, used only for logging.
        String hex = "";
        for (int i = 0; i < data.length; i++) {
            hex += HexConvert.byte2Hex(data[i]) + " ";
        }
        return hex;
    }

    /// ----------------------------------------------------------------T1
    private boolean _Debug_MissPackagePending = true;

    /**
     * T1 tick every 100 ms. It stops when asked; otherwise it disconnects once _PackageCount
     * reaches 61 frames with no ordinary F1 in between.
     */
    class Task1Class extends TimerTask {

        public void run() {
            try {
                System.out.println("Timer1 启动");
                // The work runs while holding the CMDHelper monitor.
                synchronized (CMDHelper.this) {//与StartTimer1(在解析线程上持有同一把锁)互斥
                    Time1Work();
                }
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("_NoPerOneCMD T1执行异常：" + e.getMessage());
            }
        }

        private void Time1Work() {
            // Stop requests are honoured here, on the timer's own thread, rather than in
            // CloseTimer1.
            if (_Timer1NeedStop) {
                if (_Timer1 != null) {
                    _Timer1.cancel();
                }
                _Timer1 = null;
                System.out.println("Timer1 cancle");
            } else {
                _Time1CurrTime += 100;
                // On the limit, counters are zeroed and the timer is cancelled before the
                // disconnect, so no further tick can disconnect a second time.
                if (_PackageCount >= _MaxPackageCount) {
                    System.out.println("_NoPerOneCMD Timer1超时" + _Time1CurrTime + "," + _PackageCount);
                    ResetTimer1();
                    _Timer1.cancel();
                    _Timer1 = null;

                    _Peripheral.disconnect("T1超时");
                }
            }
        }
    }

    /**
     * T4 tick every 200 ms: resends the packet the reader asked for until the reader acknowledges
     * it or the retry limit is passed.
     */
    class Task4Class extends TimerTask {
        @Override
        public void run() {
            try {
                Time4Work();
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("_NoPerOneCMD T4执行异常：" + e.toString());
            }
        }

        /**
         * A stop request cancels the timer without touching the retry count, which CloseTimer4 has
         * already zeroed.
         */
        private void Time4Work() {
            if (_Timer4NeedStop) {
                if (_Timer4 != null) {
                    System.out.println("_NoPerOneCMD--T4 cancel前");
                    _Timer4.cancel();
                }
                _Timer4 = null;
                System.out.println("_NoPerOneCMD--T4已停止");
            } else {
                _ReSendCurrCount++;
                // Example: counts 1, 2 and 3 resend; count 4 exceeds _ReSendCount and disconnects,
                // about 600 ms after StartTimer4.
                if (_ReSendCurrCount > _ReSendCount) {
                    System.out.println("_NoPerOneCMD--T4超时");
                    ResetTimer4();
                    if (_Timer4 != null) {
                        _Timer4.cancel();
                    }
                    _Timer4 = null;
                    _Peripheral.disconnect("重发定时器超时");
                } else {
                    System.out.println("_NoPerOneCMD--重发：" + _CurrReSendPageNo);
                    _ETCRechargePlugin.ReWriteData(_CurrReSendPageNo);
                }
            }
        }
    }

    /**
     * T5 tick every 200 ms after a 200 ms delay: resends the final data until an F3 or F2 arrives
     * or the retry limit is passed.
     */
    class Task5Class extends TimerTask {
        @Override
        public void run() {
            try {
                Time5Work();
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("_NoPerOneCMD T5执行异常：" + e.getMessage());
            }
        }

        /**
         * _IfTimer5Run is cleared on both exits so the parser no longer tries to close T5.
         */
        public void Time5Work() {
            System.out.println("_NoPerOneCMD 进入T5");
            if (_Timer5NeedStop) {
                _Timer5NeedStop = false;//重置，必须外部设置否则不会停止
                System.out.println("_NoPerOneCMD 停止T5");
                if (_Timer5 != null) {
                    _Timer5.cancel();
                }
                _Timer5 = null;
                _IfTimer5Run = false;
            } else {
                {
                    _ReSendCurrCount5++;
                    // Example: ticks 1 to 3 call ReWriteFinallyData; tick 4 exceeds the limit and
                    // drops the link, about 800 ms after StartTimer5.
                    if (_ReSendCurrCount5 > _ReSendCount) {
                        ResetTimer5();
                        _Timer5.cancel();
                        _Timer5 = null;
                        _IfTimer5Run = false;
                        System.out.println("_NoPerOneCMD T5超时,关闭蓝牙连接");

                        _Peripheral.disconnect("T5超时");
                    } else {
                        System.out.println("_NoPerOneCMD T5重发最后一包数据前");
                        _ETCRechargePlugin.ReWriteFinallyData();//重发数据
                        System.out.println("_NoPerOneCMD T5重发最后一包数据后");
                    }
                }
            }
        }
    }

    /**
     * T2 tick every 100 ms: drops the link after a silence longer than 2 s while a reply is being
     * received.
     */
    class Task2Class extends TimerTask {
        @Override
        public void run() {
            try {
                Time2Work();
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("_NoPerOneCMD T2执行异常：" + e.getMessage());
            }
        }

        /**
         * _Time2CurrTime is shared with ParseResponseCMD, which zeroes it on each frame; the tick
         * only adds to it.
         */
        private void Time2Work() {
            if (_Timer2NeedStop) {
                _Timer2NeedStop = false;
                _Timer2.cancel();
                _Timer2 = null;
                System.out.println("_NoPerOneCMD T2 cancel");
            } else {
                _Time2CurrTime += 100;
                // Example: 21 ticks without a frame bring the count to 2100, above 2000, and the
                // link is dropped.
                if (_Time2CurrTime > _Time2OutTime) {
                    System.out.println("_NoPerOneCMD T2超时");
                    ResetTimer2();
                    if (_Timer2 != null) {
                        _Timer2.cancel();
                    }
                    _Timer2 = null;

                    _Peripheral.disconnect("长时间收不到读卡器数据");
                }
            }
        }
    }

    /**
     * Single-use task: sends the temporary F1 00 00 through the plugin, then cancels its own
     * Timer.
     */
    class Task3Class extends TimerTask {
        @Override
        public void run() {
            try {
                Time3Work();
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("_NoPerOneCMD T3执行异常：" + e.getMessage());
            }
        }

        /**
         * _Timer3 is cancelled after the send, so each StartTimer3 call results in one temporary
         * acknowledgement.
         */
        private void Time3Work() {
            System.out.println("_NoPerOneCMD 发送F1临时响应指令");
            _ETCRechargePlugin.SendLSResponseCMD();
            _Timer3.cancel();
            _Timer3 = null;
        }
    }

    /**
     * T6 tick every 100 ms: repeats the F2 request for _CurrReSendPageNo until the packet arrives
     * or the send limit is passed. The work runs while holding the CMDHelper monitor.
     */
    class Task6Class extends TimerTask {
        @Override
        public void run() {
            try {
                synchronized (CMDHelper.this) {//与StartTimer6互斥
                    Time6Work();
                }
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("_NoPerOneCMD T6执行异常：" + e.getMessage());
            }
        }

        /**
         * _CurrReSendPageNo is read at each send, so if the parser changes it, the next F2 asks
         * for the new number.
         */
        private void Time6Work() {
            // Stop path: also clears _IfTimer6Run, so the next loss can start a new cycle.
            if (_Timer6NeedStop) {
                _IfTimer6Run = false;
                _Timer6.cancel();
                _Timer6 = null;
            } else {
                _Time6CurrTime += 100;
                if (_Time6CurrTime > _Time6OutTime) {
                    System.out.println("_NoPerOneCMD T6超时 重发F2指令");
                    // Example: sends happen while _F2ReSendCount is 0 to 3; at the fifth timeout
                    // it is 4, and the link is dropped.
                    if (_F2ReSendCount > 3) {
                        ResetTimer6();
                        _IfTimer6Run = false;
                        if (_Timer6 != null) {
                            _Timer6.cancel();
                        }
                        _Timer6 = null;

                        _Peripheral.disconnect("T6超时");
                        System.out.println("_NoPerOneCMD--F2重发次数超过3次，断开蓝牙");
                    } else {
                        System.out.println("_NoPerOneCMD--发送F2,_CurrReSendPageNo=" + _CurrReSendPageNo);
                        _ETCRechargePlugin.SendMissPackageCMD(HexConvert.int2Byte1(_CurrReSendPageNo));
                        System.out.println("_NoPerOneCMD--发送了F2");
                        _F2ReSendCount++;
                        _Time6CurrTime = 0;//300ms后再发下一次
                    }
                }
            }
        }
    }
}
