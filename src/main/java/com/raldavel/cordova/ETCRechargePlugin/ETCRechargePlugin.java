/*
 * A Cordova plugin that drives a Bluetooth card reader. execute turns an action into a step
 * number, asks the current CMDHelper for that step's frames, records the callback and step, and
 * queues the frames for sending. Connect builds a fresh CMDHelper and Peripheral pair for each
 * link; connection events go to the connect callback as kept results, and events from a replaced
 * Peripheral are ignored. Every write goes through the single-thread executor, so the resend and
 * reply helpers queue behind a running send instead of interleaving with it.
 */
package com.raldavel.cordova.ETCRechargePlugin;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ETCRechargePlugin extends CordovaPlugin {
    public volatile List<byte[]> _CurrentDataList = null;//正在发送的指令分包，收齐应答后CMDHelper置null
    public volatile boolean _IfBreak = false;//读卡器要求重发(F2)时中断发送
    volatile CallbackContext _ReadCallback = null;//当前指令的回调，CMDHelper把应答发给它
    private volatile CMDHelper _CMDHelper = null;
    private volatile Peripheral _Peripheral = null;//null表示未连接
    private CallbackContext _ConnectCallback = null;
    private final ExecutorService _TX = Executors.newSingleThreadExecutor();//写蓝牙的线程，一次一包

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        int step;
        switch (action) {
            case "connect":
                Connect(args, callbackContext);
                return true;
            case "disconnect":
                Peripheral peripheral = _Peripheral;
                if (peripheral != null) {
                    peripheral.disconnect("主动断开");
                }
                callbackContext.success();
                return true;
            case "initDevice":
                step = 0;
                break;
            case "selectFile":
                // A first argument of 4 gives step 4 and anything else gives step 1; both send the
                // same frames, and only CMDHelper._CurrentStep tells them apart.
                step = args.optInt(0, 1) == 4 ? 4 : 1;
                break;
            case "readCardNo":
                step = 2;
                break;
            case "getBalance":
                // The same pattern applies here: 8 gives step 8 and anything else gives step 3,
                // with shared frames.
                step = args.optInt(0, 3) == 8 ? 8 : 3;
                break;
            case "verifyPIN":
                step = 5;
                break;
            case "rechargeInit":
                step = 6;
                break;
            case "recharge":
                step = 7;
                break;
            default:
                return false;
        }
        // Checked only after the action is recognised, so unknown actions still return false.
        if (_Peripheral == null) {
            callbackContext.error("读卡器未连接");
            return true;
        }
        CMDHelper helper = _CMDHelper;
        List<byte[]> frames;
        if (step == 0) {
            frames = Collections.singletonList(helper.InitDevice());
        } else if (step == 1 || step == 4) {
            frames = helper.totalQCSelectFileCMD();
        } else if (step == 2) {
            frames = helper.totalReadCardNoCMD();
        } else if (step == 3 || step == 8) {
            frames = Collections.singletonList(helper.totalGetBalanceInitCMD());
        } else if (step == 5) {
            frames = helper.totalQCVetifyPINCMD();
        } else if (step == 6) {
            frames = helper.totalQCInitCMD(args.getInt(0), args.getString(1));
        } else {
            frames = helper.totalQCCMD(args.getString(0), args.getString(1), args.getString(2));
        }
        synchronized (helper) {//新指令的应答与上条相同时不算重复
            helper._CMD_Last.clear();
        }
        // The callback, step and frame list must all be set before WriteFrames, because the send
        // task reads _CurrentDataList when it runs.
        _ReadCallback = callbackContext;
        CMDHelper._CurrentStep = step;
        _CurrentDataList = frames;
        WriteFrames(0);
        return true;
    }

    //页面重新加载：断开读卡器，新页面可以重新连接
    @Override
    public void onReset() {
        Peripheral peripheral = _Peripheral;
        if (peripheral != null) {
            peripheral.disconnect("页面重新加载");
        }
    }

    //插件销毁：断开读卡器，停止发送线程
    @Override
    public void onDestroy() {
        Peripheral peripheral = _Peripheral;
        if (peripheral != null) {
            peripheral.disconnect("插件销毁");
        }
        _TX.shutdownNow();
    }

    //每次连接新建CMDHelper和Peripheral
    private synchronized void Connect(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // The arguments are the address, service UUID, write UUID and notify UUID, in that order.
        String address = args.getString(0);
        UUID service = UUID.fromString(args.getString(1));
        UUID write = UUID.fromString(args.getString(2));
        UUID notify = UUID.fromString(args.getString(3));
        if (_Peripheral != null) {
            _Peripheral.disconnect("重新连接");
        }
        CMDHelper helper = new CMDHelper();
        Peripheral peripheral = new Peripheral(this, helper, service, write, notify);
        helper._Peripheral = peripheral;
        helper._ETCRechargePlugin = this;
        _CMDHelper = helper;
        _Peripheral = peripheral;
        _ConnectCallback = callbackContext;
        _ReadCallback = callbackContext;
        try {
            peripheral.connect(cordova.getContext(), address);
        } catch (RuntimeException e) {//地址无效或没有蓝牙
            peripheral.disconnect(e.toString());
        }
    }

    /**
     * Ignores a late connect event from a Peripheral that has since been replaced.
     */
    synchronized void OnConnected(Peripheral peripheral) {
        if (peripheral == _Peripheral) {
            SendEvent("connected", null);
        }
    }

    //Peripheral断开后调用一次：停定时器，未应答的指令报错，通知JS
    synchronized void OnDisconnected(Peripheral peripheral, String reason) {
        if (peripheral != _Peripheral) {
            return;
        }
        // Cleared first, so execute reports not connected from now on and later events from this
        // Peripheral are ignored.
        _Peripheral = null;
        _CMDHelper.CloseAllTimer();
        _CMDHelper.CloseTimer5();//CloseAllTimer不停T5
        // Only a command still waiting for its reply gets the error.
        if (_CurrentDataList != null) {
            _CurrentDataList = null;
            _ReadCallback.error(reason);
        }
        SendEvent("disconnected", reason);
    }

    private void SendEvent(String event, String reason) {
        Map<String, String> json = new HashMap<String, String>();
        json.put("event", event);
        if (reason != null) {
            json.put("reason", reason);
        }
        PluginResult result = new PluginResult(PluginResult.Status.OK, new JSONObject(json));
        // Kept so the same connect callback can receive every later event, e.g. {event:
        // disconnected, reason: ...}.
        result.setKeepCallback(true);
        _ConnectCallback.sendPluginResult(result);
    }

    //在发送线程上从下标from开始逐包发送：F2时中断，最后一包发出前开启T5
    private void WriteFrames(final int from) {
        // The Peripheral and helper are captured now, so the task keeps writing to the link it was
        // queued for.
        final Peripheral peripheral = _Peripheral;
        final CMDHelper helper = _CMDHelper;
        if (peripheral == null) {
            return;
        }
        _TX.execute(new Runnable() {
            @Override
            public void run() {
                // Reset at the start of each run, so an F2 from an earlier send does not stop this
                // one.
                _IfBreak = false;
                List<byte[]> list = _CurrentDataList;
                // The list is read once per run, so a newer command replaces it only for later
                // runs.
                for (int i = from; list != null && i < list.size() && !_IfBreak; i++) {
                    if (i == list.size() - 1) {
                        helper.StartTimer5();
                    }
                    peripheral.write(list.get(i));
                }
            }
        });
    }

    /**
     * Queues one frame for the Peripheral seen at queue time; nothing is queued when none is
     * connected.
     */
    private void Write(final byte[] data) {
        final Peripheral peripheral = _Peripheral;
        if (peripheral != null) {
            _TX.execute(new Runnable() {
                @Override
                public void run() {
                    peripheral.write(data);
                }
            });
        }
    }

    //T4：重发第pageNo包
    public void ReWriteData(int pageNo) {
        // pageNo is 1-based, so pageNo 3 resends list index 2; numbers outside 1 to the list size
        // are ignored.
        List<byte[]> list = _CurrentDataList;
        if (list != null && pageNo >= 1 && pageNo <= list.size()) {
            Write(list.get(pageNo - 1));
        }
    }

    //读卡器确认收到补发的第pageNo包(F1)，继续发后面的包
    public void ReWriteDataAfter(int pageNo) {
        // Passing the 1-based pageNo as a start index resumes at the next frame: after page 2 is
        // confirmed, sending starts with the third.
        WriteFrames(pageNo);
    }

    //T5：重发最后一包
    public void ReWriteFinallyData() {
        List<byte[]> list = _CurrentDataList;
        if (list != null) {
            Write(list.get(list.size() - 1));
        }
    }

    public void SendF3CMD() {
        Write(_CMDHelper.GetF3CMD());
    }

    public void SendMissPackageCMD(byte packageNo) {
        Write(_CMDHelper.GetMissPackageCMD(packageNo));
    }

    public void SendResendResponseCMD(byte packageNo) {
        Write(_CMDHelper.GetResendResponseCMD(packageNo));
    }

    public void SendLSResponseCMD() {
        Write(_CMDHelper.GetLSResponseCMD());
    }
}
