/*
 * Gives a blocking, status-returning API over a bound Bluetooth service for scanning, connecting
 * to and exchanging commands with an OBU device. openService binds the service and registers a
 * local broadcast receiver, and the receiver turns each service broadcast into a value of the
 * shared volatile mConnectStatus and into callback events. The connect methods poll that field
 * with short sleeps until a connected, failed or timed-out state appears, then run a handshake and
 * read the ESAM variant into mEsamFlag. Every device operation first passes isBleCanUse and
 * isConnected, then delegates to static BleApi helpers, to the ESAM variant classes chosen by
 * mEsamFlag, or to the service. Failure reasons are written to the shared BleApi.gRetStatus, so
 * callers read it right after a false or null result.
 */
package com.android.recharge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.lannovio.bluetooth.manage.BleApi;
import com.lannovio.bluetooth.manage.BlueToothService;
import com.lannovio.bluetooth.manage.ConfigFile;
import com.lannovio.bluetooth.manage.MyUtil;
import com.lannovio.bluetooth.manage.OnCardCheckListener;
import com.lannovio.bluetooth.manage.OnObuActionListener;
import com.lannovio.bluetooth.manage.OnObuFlashLedListener;
import com.lannovio.bluetooth.manage.ProtoBufProtocol;
import com.lannovio.bluetooth.manage.TyProtocol;
import com.lannovio.bluetooth.manage.cvchip;
import com.lannovio.bluetooth.manage.fm15160;
import com.lannovio.bluetooth.manage.pki;

import etc.obu.data.CardConsumeRecord;
import etc.obu.data.CardInformation;
import etc.obu.data.CardOwner;
import etc.obu.data.CardTransactionRecord;
import etc.obu.data.ConnectStatus;
import etc.obu.data.CreditForLoadResult;
import etc.obu.data.Device;
import etc.obu.data.DeviceInformation;
import etc.obu.data.FunctionStatus;
import etc.obu.data.ObuInfoBasic;
import etc.obu.data.ReturnStatus;
import etc.obu.util.XDebug;

import java.util.ArrayList;
import java.util.List;

/**
 * The connect, scan and disconnect methods block the calling thread through Thread.sleep polling.
 * For example, connectDevice() can take the whole scan time, then up to 15 s for services, a fixed
 * 1.5 s pause and up to 2 s more for protocol readiness.
 */
public class ServiceControl {

    protected String TAG = "ServiceControl";

    private Context mContext = null;
    private BlueToothService mService = null;
    private BluetoothAdapter mBtAdapter = null;
    private boolean mServiceRegistered = false;
    /**
     * Written by the broadcast receiver and read by the polling loops on the caller's thread;
     * volatile makes each receiver write visible to those loops without locking.
     */
    private volatile ConnectStatus mConnectStatus = ConnectStatus.CONNECT_IDLE;
    /**
     * Holds the address carried in the extra of the find-device broadcast.
     */
    private String mFindDeviceAddress = null;
    /**
     * Scan length in milliseconds used by connectDevice(); setTimeOutSecond keeps it between 2000
     * and 60000, and the default is 20000.
     */
    private int mScanTimeout = 20000;
    /**
     * Set by getEsamFlag after each successful connect; keeps its previous value, 0 at first, when
     * the ESAM reset returns a negative status.
     */
    private int mEsamFlag=0; //fm15160==0;pki==1;otherwise cvchip
    /**
     * Set when connectObu has a connect request accepted. The receiver clears it on
     * services-discovered or disconnect, and only a disconnect that finds it set raises
     * onConnectTimeout.
     */
    private boolean bReqConnect = false;

    /**
     * May be null. Set only by the two-argument openService, and receives command responses and
     * connection events from the receiver.
     */
    private BluetoothObuCallback mBluetoothObuCallback = null;

    /**
     * The callback is stored before binding, so every event after binding can reach it; it stays
     * set even when binding fails.
     */
    public boolean openService(Context context, BluetoothObuCallback bluetoothObuCallback) {
        this.mBluetoothObuCallback = bluetoothObuCallback;
        return openService(context);
    }


    /**
     * Maps the channel name to a slot: "ICC_CHANNEL" is 0, "SE_CHANNEL" is 1 and "ESAM_CHANNEL" is
     * 2. A null or any other name sets PARA_INVALID and returns false. The response goes to the
     * callback; the return value reports only success.
     */
    public boolean sendObuCmd(String channel, String apdu) {

        boolean ret = false;
        byte slot = 0;     //0-ICC   1-SE  2-ESAM

        // 判断参数
        if (channel == null) {
            BleApi.gRetStatus.setStatus(ReturnStatus.PARA_INVALID, 0);
            return ret;
        } else if (channel.equals("ICC_CHANNEL")) {
            slot = 0;
        } else if (channel.equals("SE_CHANNEL")) {
            slot = 1;
        } else if (channel.equals("ESAM_CHANNEL")) {
            slot = 2;
        } else {
            BleApi.gRetStatus.setStatus(ReturnStatus.PARA_INVALID, 0);
            return ret;
        }

        // Each gate failure sets its own reason in gRetStatus and leaves ret false.
        if (isBleCanUse()) {
            if (isConnected()) {

                String response = null;
                if (apdu == null) {
                    // A null apdu means a module reset of that slot; any non-null reply counts as
                    // success and becomes the response passed to the callback.
                    response = BleApi.ModuleResetWithResp(slot);
                    if (response != null) {
                        ret = true;
                    }

                } else {
                    // cosCommand takes a one-element array, and on status 0 the response is read
                    // back from that same element.
                    String[] ppcmd = new String[1];
                    ppcmd[0] = apdu;
                    boolean bEsam = false;

                    // Slots 1 and 2 both travel as bEsam true, so at this point the SE and ESAM
                    // channels take the same path; only slot 0 takes the card path.
                    if (slot != 0) {
                        bEsam = true;
                    }
                    int status = BleApi.cosCommand(bEsam, 1, ppcmd);
                    if (status == 0) {
                        response = ppcmd[0];
                        ret = true;
                    }
                }

                // The callback fires only on success; a failed command is reported by the false
                // return alone.
                if (ret) {
                    if (mBluetoothObuCallback != null) {
                        mBluetoothObuCallback.onReceiveObuCmd(channel, response);
                    }
                }
            }
        }

        return ret;
    }


    /**
     * Returns as soon as the service accepts the connect request and does not wait for the link.
     * The outcome arrives later through the receiver as onConnectSuccess, or as onDisconnect
     * followed by onConnectTimeout. Unlike connectDevice, this method runs no handshake and does
     * not refresh mEsamFlag.
     */
    public boolean connectObu(BluetoothDevice bluetoothDevice, int timeOut) {

        boolean ret = false;
        if (isBleCanUse()) {

            // A false result from the service is reported as NO_FIND_DEVICE, and bReqConnect stays
            // false so no timeout event follows.
            if (!mService.connect(bluetoothDevice.getAddress())) {
                BleApi.gRetStatus.setStatus(ReturnStatus.NO_FIND_DEVICE, 0);
            } else {
                bReqConnect = true;
                ret = true;
            }

        }//end isBleCanUse()

        return ret;
    }


    private void logOut(String msg) {
        XDebug.log_i(TAG, msg);
    }

    private void logErr(String msg) {
        XDebug.log_e(TAG, msg);
    }

    public ConnectStatus getConnectStatus() {
        return mConnectStatus;
    }

    /**
     * Binding is asynchronous: mService stays null until onServiceConnected runs, so every gated
     * call fails with SERVICE_INVALID until then. A second call while already bound returns false
     * with REPEAT_ERROR. Any exception is printed and turned into false.
     */
    public boolean openService(Context context) {

        try {

            //打开服务按钮
            logOut("openService");

            mContext = context;
            // A missing adapter stops the method before binding and sets both the return status
            // and the connection state.
            mBtAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBtAdapter == null) {
                BleApi.gRetStatus.setStatus(ReturnStatus.BLE_INVALID, 0);
                mConnectStatus = ConnectStatus.ADAPTER_NULL;
                return false;
            }

            if (mServiceRegistered) {
                BleApi.gRetStatus.setStatus(ReturnStatus.REPEAT_ERROR, 0);
                return false;
            }

            mServiceRegistered = false;
            Intent bindIntent = new Intent(mContext, BlueToothService.class);
            boolean ret = mContext.bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
            if (ret) {
                mServiceRegistered = true;
                // The receiver is registered only after a successful bind and through
                // LocalBroadcastManager, so it hears only broadcasts sent in-process through that
                // same manager.
                LocalBroadcastManager.getInstance(mContext).registerReceiver(BleStatusChangeReceiver, makeGattUpdateIntentFilter());
            } else {
                mServiceRegistered = false;
                mConnectStatus = ConnectStatus.SERVICE_INVALID;
                BleApi.gRetStatus.setStatus(ReturnStatus.SERVICE_INVALID, 0);
            }
            // Runs whether or not binding succeeded.
            ConfigFile.setBondDeviceArea(2);
            return ret;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * The order is: drop the link, stop listening, unbind, then stop the service and clear the
     * reference. mService is cleared here, not left to onServiceDisconnected, so later gated calls
     * fail with SERVICE_INVALID. An exception part-way is printed and skips the remaining steps.
     */
    public void closeService() {

        try {
            //关闭服务按钮
            logOut("closeService");

            if (mService != null) {
                mService.disconnect();
                mService.close();
            }
            unregisterUartReceiver();
            if (mServiceRegistered) {
                mContext.unbindService(mServiceConnection);
                mServiceRegistered = false;
            }

            if (mService != null) {
                mService.stopSelf();
                mService = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Takes seconds and stores milliseconds; anything outside 2 to 60 becomes 20. For example, 5
     * gives 5000, and both 0 and 61 give 20000. Only connectDevice() reads the result;
     * getScanResult takes its own duration.
     */
    public void setTimeOutSecond(int scanTimeOutsecond) {
        if (scanTimeOutsecond < 2 || scanTimeOutsecond > 60) {
            scanTimeOutsecond = 20;
        }
        mScanTimeout = scanTimeOutsecond * 1000;
    }


    /**
     * Sets OTHER_ERROR first so a stale reason from an earlier call does not remain, then
     * overwrites it with the specific cause. On success OTHER_ERROR is left in place. A failure
     * also overwrites mConnectStatus, for example with BT_DISABLE, which then makes isConnected
     * fail too. The adapter is fetched fresh on each call instead of using mBtAdapter.
     */
    private boolean isBleCanUse() {
        boolean ret = false;
        BleApi.gRetStatus.setStatus(ReturnStatus.OTHER_ERROR, 0);
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter == null) {
            mConnectStatus = ConnectStatus.ADAPTER_NULL;
            BleApi.gRetStatus.setStatus(ReturnStatus.BLE_INVALID, 0);
        } else if (!btAdapter.isEnabled()) {
            mConnectStatus = ConnectStatus.BT_DISABLE;
            BleApi.gRetStatus.setStatus(ReturnStatus.BT_DISABLE, 0);
        } else {
            if (mService == null) {
                BleApi.gRetStatus.setStatus(ReturnStatus.SERVICE_INVALID, 0);
                mConnectStatus = ConnectStatus.SERVICE_INVALID;
            } else {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Hands the name to the service before the scan-and-connect sequence of connectDevice().
     */
    public FunctionStatus connectDevice(String devName) {
        boolean ret = isBleCanUse();
        if (!ret) {
            return FunctionStatus.BLE_INVALID;
        }
        mService.setScanDevice(devName);
        return connectDevice();
    }

    /**
     * Sequence: start a scan, poll every 500 ms until the receiver reports a find or the end of
     * the scan, read the results, then connect to the first device. Next it waits for services,
     * pauses, waits for protocol readiness when the area flag needs it, shakes hands and reads the
     * ESAM variant.
     */
    public FunctionStatus connectDevice() {
        MyUtil.writeLog("connectDevice:start");

        //搜索配件/连接配件按钮
        boolean ret = isBleCanUse();
        if (!ret) {
            return FunctionStatus.BLE_INVALID;
        }

        if (!mService.startDiscovery(mScanTimeout))  //启动扫描
        {
            return FunctionStatus.BLE_INVALID;
        }

        // This loop has no deadline of its own. It exits only when the receiver writes
        // FOUND_DEVICE or SCAN_TIMEOUT, so it relies on the service ending the scan after
        // mScanTimeout.
        while (true) {
            delayms(500);
            if (mConnectStatus == ConnectStatus.FOUND_DEVICE) //搜索到设备
            {
                // Scanning stops at the first find, so the list read below holds only what was
                // seen up to that moment.
                mService.cancelDiscovery();
                break;
            }
            if (mConnectStatus == ConnectStatus.SCAN_TIMEOUT) {
                break;
            }
        }

        List<Device> devList = new ArrayList<Device>();
        ret = mService.getScanResult(devList);
        if (!ret) {
            BleApi.gRetStatus.setStatus(ReturnStatus.NO_FIND_DEVICE, 0);
            MyUtil.writeLog("connectDevice: 没有搜索到设备");
            return FunctionStatus.NO_FIND_DEVICE;
        }

        MyUtil.writeLog("connectDevice: find device num = " + devList.size());
        if (devList.size() == 0) {
            MyUtil.writeLog("don't find device");
        }

        for (Device element : devList) {
            MyUtil.writeLog("devName: " + element.getDeviceName());
            MyUtil.writeLog("devAddress: " + element.getAddress());
            MyUtil.writeLog("rssi: " + element.getRssi());
        }

        // getScanResult can return true with an empty list. That case returns NO_FIND_DEVICE with
        // gRetStatus still OTHER_ERROR from isBleCanUse.
        if (devList.size() == 0) {
            return FunctionStatus.NO_FIND_DEVICE;
        }

        // The first entry is taken as the service ordered the list; RSSI is only logged here, not
        // compared.
        Device device = devList.get(0);
        MyUtil.writeLog("connectDevice: link address = " + device.getAddress());
        if (!mService.connect(device.getAddress()))
        {
            BleApi.gRetStatus.setStatus(ReturnStatus.NO_FIND_DEVICE, 0);
            return FunctionStatus.NO_FIND_DEVICE;
        }
        long start = System.currentTimeMillis();
        // Resetting to CONNECT_IDLE after the connect request keeps a stale SERVICES_DISCOVERED or
        // DISCONNECTED from an earlier link from ending the wait at once.
        mConnectStatus = ConnectStatus.CONNECT_IDLE;
        // Polls every 50 ms. SERVICES_DISCOVERED succeeds, and DISCONNECTED returns TIMEOUT. Past
        // 15000 ms it also returns TIMEOUT, first dropping a link that reached CONNECT_ALREADY and
        // pausing 500 ms. For example, a link up at 2 s with no services by 15 s is disconnected,
        // and CONNECT_TIMEOUT is set.
        while (true) {
            if (mConnectStatus == ConnectStatus.SERVICES_DISCOVERED) //连接成功
            {
                break;
            }
            delayms(50);
            if ((System.currentTimeMillis() - start) > 15000) {
                MyUtil.writeLog("connectDevice: wait SERVICES_DISCOVERED timeout");
                if (mConnectStatus == ConnectStatus.CONNECT_ALREADY) {
                    mService.disconnect();
                    delayms(500);
                }
                BleApi.gRetStatus.setStatus(ReturnStatus.CONNECT_TIMEOUT, 0);
                return FunctionStatus.TIMEOUT;
            }
            if (mConnectStatus == ConnectStatus.DISCONNECTED) //连接断开
            {
                MyUtil.writeLog("connectDevice: receive DISCONNECTED");
                BleApi.gRetStatus.setStatus(ReturnStatus.CONNECT_TIMEOUT, 0);
                return FunctionStatus.TIMEOUT;
            }
        }
        // A fixed 1.5 s pause after services are discovered and before any protocol traffic.
        delayms(1500);
        // Only area flags 2 and 4 wait, polling every 100 ms, for ProtoBufProtocol to accept data.
        // Past 2000 ms, or on a disconnect, the link is dropped and TIMEOUT returned without
        // setting gRetStatus here. Other flag values skip this wait.
        if (BleApi.mAreaFlag == 2 || BleApi.mAreaFlag == 4) {
            start = System.currentTimeMillis();
            while (!ProtoBufProtocol.canSendData()) {
                long time = System.currentTimeMillis() - start;
                if (time > 2000 || mConnectStatus == ConnectStatus.DISCONNECTED) {
                    mService.disconnect();
                    delayms(500);
                    return FunctionStatus.TIMEOUT;
                }
                delayms(100);
            }
        }
        // The handshake result is not checked, and SUCCESS is returned either way. getEsamFlag
        // must follow a completed connect because the key and certificate methods below pick their
        // variant from mEsamFlag.
        mService.shakeHands(); //握手
        getEsamFlag();
        return FunctionStatus.SUCCESS;
    }


    /**
     * Skips scanning and connects straight to a MAC that MyUtil.judgeMac must accept first. From
     * the connect request on, it follows the same wait, pause, readiness, handshake and ESAM steps
     * as connectDevice().
     */
    public FunctionStatus connectDevice(String pszObuId, String pszObuMac) {

        MyUtil.writeLog("connectDevice:start");
        //判断mac地址
        boolean ret = MyUtil.judgeMac(pszObuMac);
        if (!ret) {
            BleApi.gRetStatus.setStatus(ReturnStatus.PARA_INVALID, 0);
            return FunctionStatus.PARA_INVALID;
        }

        if (!isBleCanUse()) {
            return FunctionStatus.BLE_INVALID;
        }

        // A refused connect returns NO_FIND_DEVICE; gRetStatus is not set here, so it still holds
        // OTHER_ERROR.
        if (!mService.connect(pszObuMac))
        {
            return FunctionStatus.NO_FIND_DEVICE;
        }

        long start = System.currentTimeMillis();
        mConnectStatus = ConnectStatus.CONNECT_IDLE;
        while (true) {
            if (mConnectStatus == ConnectStatus.SERVICES_DISCOVERED) //连接成功
            {
                break;
            }
            delayms(50);
            if ((System.currentTimeMillis() - start) > 15000) {
                MyUtil.writeLog("connectDevice: wait SERVICES_DISCOVERED timeout");
                if (mConnectStatus == ConnectStatus.CONNECT_ALREADY) {
                    mService.disconnect();
                    delayms(500);
                }
                BleApi.gRetStatus.setStatus(ReturnStatus.CONNECT_TIMEOUT, 0);
                return FunctionStatus.TIMEOUT;
            }
            if (mConnectStatus == ConnectStatus.DISCONNECTED) //连接断开
            {
                MyUtil.writeLog("connectDevice: receive DISCONNECTED");
                BleApi.gRetStatus.setStatus(ReturnStatus.CONNECT_TIMEOUT, 0);
                return FunctionStatus.TIMEOUT;
            }
        }
        delayms(1500);
        if (BleApi.mAreaFlag == 2 || BleApi.mAreaFlag == 4) {
            start = System.currentTimeMillis();
            while (!ProtoBufProtocol.canSendData()) {
                long time = System.currentTimeMillis() - start;
                if (time > 2000 || mConnectStatus == ConnectStatus.DISCONNECTED) {
                    mService.disconnect();
                    delayms(500);
                    return FunctionStatus.TIMEOUT;
                }
                delayms(100);
            }
        }

        mService.shakeHands(); //握手
        getEsamFlag();
        return FunctionStatus.SUCCESS;
    }


    /**
     * Clamps millTime to 2000–60000 ms and uses 20000 otherwise; for example, 1000 becomes 20000.
     * Unlike connectDevice() it ignores mScanTimeout and does not poll the status. It always
     * sleeps the full time before cancelling, even after early finds. true can come with an empty
     * list.
     */
    public boolean getScanResult(List<Device> devList, long millTime) {

        boolean ret = false;

        if (!isBleCanUse()) {
            return false;
        }

        if (millTime < 2000 || millTime > 60000)   //2-60秒
        {
            millTime = 20000;   //默认20秒
        }

        if (!mService.startDiscovery(millTime))  //启动扫描
        {
            return false;
        }

        //Function 3 等待一段时间
        delayms(millTime);
        mService.cancelDiscovery();

        //Function 4 获取搜索结果;
        ret = mService.getScanResult(devList);
        if (!ret) {
            BleApi.gRetStatus.setStatus(ReturnStatus.NO_FIND_DEVICE, 0);
            MyUtil.writeLog("没有搜索到设备");
        } else {
            MyUtil.writeLog("find device num = " + devList.size());
            if (devList.size() == 0) {
                MyUtil.writeLog("don't find device");
            } else {
                for (Device dev : devList) {
                    MyUtil.writeLog("devName: " + dev.getDeviceName());
                    MyUtil.writeLog("devAddress: " + dev.getAddress());
                    MyUtil.writeLog("rssi: " + dev.getRssi());
                }
            }
        }
        return ret;
    }


    /**
     * Both CONNECT_ALREADY, which means the link is up but services may not be discovered yet, and
     * SERVICES_DISCOVERED count as connected. Any other state, including ones set by a failed
     * isBleCanUse, sets DISCONNECTED in gRetStatus.
     */
    private boolean isConnected() {     //判断连接状态
        boolean ret = false;
        if (mConnectStatus == ConnectStatus.SERVICES_DISCOVERED || mConnectStatus == ConnectStatus.CONNECT_ALREADY) {

        } else {
            BleApi.gRetStatus.setStatus(ReturnStatus.DISCONNECTED, 0);
            return ret;
        }
        ret = true;
        return ret;
    }


    /**
     * Returns null when either gate fails. Otherwise the name and address come from the service,
     * and the other fields come from successive device reads, stored as returned.
     */
    public DeviceInformation getDeviceInformation() {
        DeviceInformation DeviceInfo = null;
        //读配件信息
        boolean ret = isBleCanUse();
        if (!ret) {
            return DeviceInfo;
        }
        ret = isConnected();
        if (!ret) {
            return DeviceInfo;
        }

        String readStr;
        int iValue;

        DeviceInfo = new DeviceInformation();
        DeviceInfo.DevName = mService.getLinkDeviceName();
        DeviceInfo.DevAddress = mService.getLinkDeviceMacAddress();

        readStr = BleApi.readVerId();
        DeviceInfo.VerId = readStr;     //sVerId

        readStr = BleApi.readVersion();
        DeviceInfo.Version = readStr;   //sVerInfo

        // Any level above 15 counts as normal: 16 gives "电量正常", while 15 or less gives "低电".
        iValue = BleApi.getElectricity();
        if (iValue > 15) {
            readStr = "电量正常";
        } else {
            readStr = "低电";
        }
        DeviceInfo.Battery = readStr; //电池电量

        readStr = BleApi.readSn();
        DeviceInfo.Sn = readStr;

        return DeviceInfo;
    }

    /**
     * A non-negative reset status becomes the variant selector; for example, 1 routes later key
     * operations to pki, and 5 routes them to cvchip. A negative status keeps the earlier value.
     */
    private void getEsamFlag(){
        int status = BleApi.EsamReset();
        if(status>=0)
            mEsamFlag=status;
        MyUtil.writeLog("mEsamFlag = "+mEsamFlag);
    }

    /**
     * Returns null when either gate fails; otherwise it passes the random string to the device and
     * returns its answer unchanged.
     */
    public String getAuthMd5(String rand) {
        String md5 = null;
        boolean ret = isBleCanUse();
        if (!ret) {
            return md5;
        }
        ret = isConnected();
        if (!ret) {
            return md5;
        }

        md5 = BleApi.getAuthMd5(rand);

        return md5;
    }

    /**
     * Raises the first BleApi parameter from 2000 to 6000 while the key is generated, then writes
     * back the fixed pair 2000, 30 and not the values that were set before. The restore is not in
     * a finally block, so it runs only when the dispatch returns normally.
     */
    public boolean GenRsaKey(int keylen) {
        boolean ret = isBleCanUse();
        if (!ret) {
            return false;
        }
        ret = isConnected();
        if (!ret) {
            return false;
        }

        int[] params = {6000, 30};
        BleApi.setParameter(params);
        if(mEsamFlag==0){
            ret = fm15160.GenRSAKey(keylen);
        }else if(mEsamFlag==1){
            ret = pki.GenRSAKey(keylen);
        }else{
            ret=cvchip.GenRSAKey(keylen);
        }
        params[0] = 2000;
        params[1] = 30;
        BleApi.setParameter(params);

        return ret;
    }

    /**
     * Like the other key and certificate methods below, it checks both gates and then dispatches
     * on mEsamFlag. An int result of 0 maps to true and any other value to false. The pki and
     * cvchip calls take an extra false argument that the fm15160 call does not.
     */
    public boolean SaveCert(String DevCertId) {

        int ret;
        boolean bRet = isBleCanUse();
        if (!bRet) {
            return false;
        }
        bRet = isConnected();
        if (!bRet) {
            return false;
        }

        if(mEsamFlag==0){
            ret = fm15160.SaveCert(27, DevCertId);
        }else if(mEsamFlag==1){
            ret = pki.SaveCert(27, DevCertId, false);
        }else{
            ret = cvchip.SaveCert(27, DevCertId, false);
        }
        if (ret != 0) {
            return false;
        }
        return true;
    }

    /**
     * Returns null on a gate failure; otherwise it returns whatever the selected variant returns
     * for the constant 27.
     */
    public String GetCert() {
        String retStr;

        boolean ret = isBleCanUse();
        if (!ret) {
            return null;
        }
        ret = isConnected();
        if (!ret) {
            return null;
        }

        if(mEsamFlag==0){
            retStr = fm15160.GetDevCertID(27);
        }else if(mEsamFlag==1){
            retStr = pki.GetDevCertID(27);
        }else{
            retStr = cvchip.GetDevCertID(27);
        }

        return retStr;
    }


    /**
     * Same dispatch pattern with the constant 18; the variant's string is returned as is.
     */
    public String GetDevPubkey() {
        String Pubkey;

        boolean ret = isBleCanUse();
        if (!ret) {
            return null;
        }
        ret = isConnected();
        if (!ret) {
            return null;
        }

        if(mEsamFlag==0){
            Pubkey = fm15160.GetDevPubkey(18);
        }else if(mEsamFlag==1){
            Pubkey = pki.GetDevPubkey(18);
        }else{
            Pubkey = cvchip.GetDevPubkey(18);
        }

        return Pubkey;
    }


    /**
     * Gate failure gives null; otherwise the selected variant's encrypted string is returned
     * unchanged.
     */
    public String PubkeyEncypt(String srcData) {
        String EncodeData;

        boolean ret = isBleCanUse();
        if (!ret) {
            return null;
        }
        ret = isConnected();
        if (!ret) {
            return null;
        }

        if(mEsamFlag==0){
            EncodeData = fm15160.PubkeyEncypt(srcData);
        }else if(mEsamFlag==1){
            EncodeData = pki.PubkeyEncypt(srcData);
        }else{
            EncodeData = cvchip.PubkeyEncypt(srcData);
        }

        return EncodeData;
    }

    /**
     * Same pattern as PubkeyEncypt, but the input goes to the selected variant's private-key
     * decrypt.
     */
    public String PrikeyDecypt(String DecodeData) {
        String PrikeyData;

        boolean ret = isBleCanUse();
        if (!ret) {
            return null;
        }
        ret = isConnected();
        if (!ret) {
            return null;
        }
        if(mEsamFlag==0){
            PrikeyData = fm15160.PrikeyDecypt(DecodeData);
        }else if(mEsamFlag==1){
            PrikeyData = pki.PrikeyDecypt(DecodeData);
        }else{
            PrikeyData = cvchip.PrikeyDecypt(DecodeData);
        }

        return PrikeyData;
    }


    /**
     * Same pattern; the signature string comes from the selected variant.
     */
    public String PrikeySign(String SrcData) {
        String SignData;
        boolean ret = isBleCanUse();
        if (!ret) {
            return null;
        }
        ret = isConnected();
        if (!ret) {
            return null;
        }

        if(mEsamFlag==0){
            SignData = fm15160.PrikeySign(SrcData);
        }else if(mEsamFlag==1){
            SignData = pki.PrikeySign(SrcData);
        }else{
            SignData = cvchip.PrikeySign(SrcData);
        }

        return SignData;
    }

    /**
     * The variant returns an int, and only 0 counts as a valid signature.
     */
    public boolean PubkeyVerify(String SrcData, String SignData) {
        int ret;
        //公钥验签
        boolean bRet = isBleCanUse();
        if (!bRet) {
            return false;
        }
        bRet = isConnected();
        if (!bRet) {
            return false;
        }

        if(mEsamFlag==0){
            ret = fm15160.PubkeyVerify(SrcData, SignData);
        }else if(mEsamFlag==1){
            ret = pki.PubkeyVerify(SrcData, SignData);
        }else{
            ret = cvchip.PubkeyVerify(SrcData, SignData);
        }
        if (ret != 0) {
            return false;
        }
        return true;
    }

    /**
     * The variant's int result is mapped to a boolean, with 0 meaning success.
     */
    public boolean CreateFile() {
        int ret;
        boolean bRet = isBleCanUse();
        if (!bRet) {
            return false;
        }
        bRet = isConnected();
        if (!bRet) {
            return false;
        }

        if(mEsamFlag==0){
            ret = fm15160.CreateFile();
        }else if(mEsamFlag==1){
            ret = pki.CreateFile();
        }else{
            ret = cvchip.CreateFile();
        }
        if (ret != 0) {
            return false;
        }
        return true;
    }


    /**
     * Passes the number to the device unchanged and returns its boolean result.
     */
    public boolean writeSn(String devicenumber){
        boolean bRet = isBleCanUse();
        if (!bRet) {
            return false;
        }
        bRet = isConnected();
        if (!bRet) {
            return false;
        }

        bRet=BleApi.writeSn(devicenumber);
        return bRet;
    }

    /**
     * Calls the device selection only; mEsamFlag is not changed here and still reflects the last
     * connect.
     */
    public boolean selectEsamNo(byte EsamNo){
        boolean bRet = isBleCanUse();
        if (!bRet) {
            return false;
        }
        bRet = isConnected();
        if (!bRet) {
            return false;
        }

        bRet=BleApi.selectEsam(EsamNo);

        return bRet;
    }

    /**
     * In mode 0 with any area flag other than 0, nothing is sent and true is returned, because ret
     * still holds the passed isConnected result. Any mode other than 0 or 1 returns false.
     */
    public boolean doShakeHands(byte mode){

        boolean ret = isBleCanUse();
        if (!ret) {
            return false;
        }
        ret = isConnected();
        if (!ret) {
            return false;
        }

        // mode 0: handshake only when the area flag is 0; mode 1: OBU disconnect
        if(mode==0){
            if(BleApi.mAreaFlag==0){
                ret=TyProtocol.doShakeHands((byte)0x00);
            }
        }else if(mode==1){
            ret=BleApi.ObuDisconnect();
        }else {
            return false;
        }
        return ret;
    }

    /**
     * true sends the command through proCommand and false through samCommand; a gate failure gives
     * null.
     */
    public String cosCommand(boolean iscpu, String sCommand) {
        String response;
        boolean bRet = isBleCanUse();
        if (!bRet) {
            return null;
        }
        bRet = isConnected();
        if (!bRet) {
            return null;
        }

        if (iscpu) {
            response = BleApi.proCommand(sCommand);

        } else {
            response = BleApi.samCommand(sCommand);
        }

        return response;
    }


    /**
     * The slot goes straight to BleApi with no range check. Unlike sendObuCmd, no callback fires
     * and gRetStatus gets no parameter error.
     */
    public String cosCommand(byte slot, String sCommand) {
        boolean bRet = isBleCanUse();
        if (!bRet) {
            return null;
        }
        bRet = isConnected();
        if (!bRet) {
            return null;
        }

        return BleApi.cosCommand(slot, sCommand);
    }


    /**
     * Returns only the reset's boolean; sendObuCmd with a null apdu uses ModuleResetWithResp to
     * also get the reply.
     */
    public boolean ModuleReset(byte slot) {
        boolean ret = isBleCanUse();
        if (!ret) {
            return false;
        }
        ret = isConnected();
        if (!ret) {
            return false;
        }

        ret = BleApi.ModuleReset(slot);

        return ret;
    }


    /**
     * Arguments pass to BleApi unchanged after the two gates.
     */
    public boolean flashLight(byte ledNo, byte count, int interval) {

        boolean ret = isBleCanUse();
        if (!ret) {
            return false;
        }
        ret = isConnected();
        if (!ret) {
            return false;
        }

        ret = BleApi.flashLight(ledNo, count, interval);

        return ret;

    }

    /**
     * -1 signals a gate failure; otherwise the tamper status from BleApi is returned unchanged.
     */
    public int QryObuState() {
        int iObuStatus = -1;
        boolean ret = isBleCanUse();
        if (!ret) {
            return iObuStatus;
        }
        ret = isConnected();
        if (!ret) {
            return iObuStatus;
        }

        iObuStatus = BleApi.getObuTamperStatus();
        return iObuStatus;
    }

    /**
     * Parses the hex string at fixed character offsets: characters 18–19 are one byte, 20–35 are
     * eight bytes, and 52–53 are the flag byte. Bit 0x02 of that flag sets state: for example,
     * "03" gives 0x03 & 0x02 = 2, so state is 1, and "01" gives state 0. A string shorter than 54
     * characters makes substring throw. sysInfo must be non-null.
     */
    public boolean QryReaderInfo(ObuInfoBasic sysInfo) {
        byte[] flagBytes;
        String xsFlag;
        String xsSysInfo;
        boolean bRet = isBleCanUse();
        if (!bRet) {
            return false;
        }
        bRet = isConnected();
        if (!bRet) {
            return false;
        }

        xsSysInfo = BleApi.getObuSysInfo();
        if (xsSysInfo != null) {
            sysInfo.verno = xsSysInfo.substring(18, 20);//ver_len+ver_data(1)
            sysInfo.vernolen = 1;
            sysInfo.agreeno = xsSysInfo.substring(20, 36);//coreid_len+coreid_data(8)
            sysInfo.agreelen = 8;
            xsFlag = xsSysInfo.substring(52, 54);
            flagBytes = MyUtil.hexToBin(xsFlag);
            if ((flagBytes[0] & 0x02) != 0) {
                sysInfo.state = 1;
            } else {
                sysInfo.state = 0;
            }
        } else {
            return false;
        }
        return true;
    }


    /**
     * The service fills card and returns an int status, where only 0 counts as success; the card
     * service methods below use the same convention.
     */
    public boolean getCardInformation(CardInformation card){

        int status;

        boolean bRet = isBleCanUse();
        if(!bRet)
            return false;
        bRet = isConnected();
        if(!bRet)
            return false;

        status=mService.getCardInformation(card);
        if(status!=0)
            return false;

        return true;
    }

    /**
     * Every argument and the result object pass to the service unchanged; a non-zero status
     * becomes false.
     */
    public boolean loadCreditGetMac1(int money,String terminalNo,String pinValue,String procType,String keyIndex,CreditForLoadResult result){

        int status;
        boolean bRet = isBleCanUse();
        if(!bRet)
            return false;
        bRet = isConnected();
        if(!bRet)
            return false;

        status=mService.loadCreditGetMac1(money,terminalNo,pinValue,procType,keyIndex,result);

        if(status!=0)
            return false;

        return true;
    }

    /**
     * Passes mac2 and the result object to the service; a status of 0 becomes true.
     */
    public boolean loadCreditWriteCard(String mac2,CreditForLoadResult result){

        int status;

        boolean bRet = isBleCanUse();
        if(!bRet)
            return false;
        bRet = isConnected();
        if(!bRet)
            return false;

        status=mService.loadCreditWriteCard(mac2,result);
        if(status!=0)
            return false;
        return true;
    }

    /**
     * The service fills list for the given PIN and record count, and a non-zero status becomes
     * false.
     */
    public boolean readCardTransactionRecord(String pinValue,int number,List<CardTransactionRecord> list){

        int status;
        boolean bRet = isBleCanUse();
        if(!bRet)
            return false;
        bRet = isConnected();
        if(!bRet)
            return false;

        status=mService.readCardTransactionRecord(pinValue,number,list);
        if(status!=0)
            return false;
        return true;
    }

    /**
     * Same pattern without a PIN; the service adds the records to list.
     */
    public boolean readCardConsumeRecord(int number,List<CardConsumeRecord> list){

        int status;

        boolean bRet = isBleCanUse();
        if(!bRet)
            return false;
        bRet = isConnected();
        if(!bRet)
            return false;

        status=mService.readCardConsumeRecord(number,list);
        if(status!=0)
            return false;
        return true;
    }

    /**
     * The service fills result; only a status of 0 returns true.
     */
    public boolean readCardOwnerRecord(String pinValue,CardOwner result){

        int status;

        boolean bRet = isBleCanUse();
        if(!bRet)
            return false;
        bRet = isConnected();
        if(!bRet)
            return false;

        status=mService.readCardOwnerRecord(pinValue,result);
        if(status!=0)
            return false;
        return true;
    }


    /**
     * -1 signals a gate failure; otherwise the service's int result is returned, and outData is
     * handed to the service untouched here.
     */
    public int transCommand(boolean bSam,byte opType,byte[]CmdData,int CmdLength,byte[]outData){
        int ret;
        boolean bRet = isBleCanUse();
        if (!bRet) {
            return -1;
        }
        bRet = isConnected();
        if (!bRet) {
            return -1;
        }
        ret=mService.transCommand(bSam,opType,CmdData,CmdLength,outData);
        return ret;
    }

    /**
     * Requests a disconnect, then polls every 50 ms for DISCONNECTED for up to 3000 ms, pausing a
     * further 500 ms once it arrives. For example, a disconnect broadcast at 1.2 s returns after
     * about 1.7 s. A timeout returns silently. It skips isBleCanUse, so gRetStatus is left
     * untouched.
     */
    public void disconnectDevice() {    //断开连接

        if (mService != null) {
            mService.disconnect();
            long start = System.currentTimeMillis();
            while (true) {
                if (mConnectStatus == ConnectStatus.DISCONNECTED) {
                    delayms(500);
                    break;
                }
                delayms(50);
                if ((System.currentTimeMillis() - start) > 3000) {
                    break;
                }
            }
        }
    }

    /**
     * true means only that the request reached the service; later results go to the listener.
     */
    public boolean checkCard(boolean isOpen, int interval, OnCardCheckListener listener) {

        boolean bRet = isBleCanUse();
        if (!bRet) {
            return false;
        }
        bRet = isConnected();
        if (!bRet) {
            return false;
        }

        mService.checkCard(isOpen, interval, listener);
        return true;
    }

    /**
     * As with checkCard, the listener is handed to the service and true reports only that the
     * request was made.
     */
    public boolean checkTamper(boolean isOpen, OnObuActionListener listener) {

        boolean bRet = isBleCanUse();
        if (!bRet) {
            return false;
        }
        bRet = isConnected();
        if (!bRet) {
            return false;
        }

        mService.checkTamper(isOpen, listener);
        return true;
    }

    /**
     * Registers the listener with the service after the two gates.
     */
    public boolean checkFlash(OnObuFlashLedListener listener) {

        boolean bRet = isBleCanUse();
        if (!bRet) {
            return false;
        }
        bRet = isConnected();
        if (!bRet) {
            return false;
        }

        mService.checkFlash(listener);
        return true;
    }

    // Handles various events fired by the Service.
    // ACTION_GATT_CONNECTED: connected to a GATT server.
    // ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
    // ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
    private final BroadcastReceiver BleStatusChangeReceiver = new BroadcastReceiver() {

        // Actions are compared one by one, and each sets mConnectStatus. LocalBroadcastManager
        // delivers on the main thread, so these writes come from a thread other than the one
        // running the blocking connect loops.
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (action.equals("com.bluetooth.manage.ACTION_GATT_CONNECTED")) {
                Log.d(TAG, "ACTION_GATT_CONNECTED");
                MyUtil.writeLog("ACTION_GATT_CONNECTED");
                // CONNECT_ALREADY lets isConnected pass, and it is the state the 15 s connect
                // timeout checks before forcing a disconnect.
                mConnectStatus = ConnectStatus.CONNECT_ALREADY;
            }

            if (action.equals("com.bluetooth.manage.ACTION_GATT_DISCONNECTED")) {
                Log.d(TAG, "ACTION_GATT_DISCONNECTED");
                MyUtil.writeLog("ACTION_GATT_DISCONNECTED");
                // onDisconnect fires for every disconnect. onConnectTimeout fires as well only
                // when a connectObu request was still pending, which means the link dropped before
                // services were discovered.
                mConnectStatus = ConnectStatus.DISCONNECTED;

                if (mBluetoothObuCallback != null) {
                    mBluetoothObuCallback.onDisconnect();
                }

                if (bReqConnect) {
                    //通知 连接失败
                    if (mBluetoothObuCallback != null) {
                        mBluetoothObuCallback.onConnectTimeout();
                    }
                    bReqConnect = false;
                }

            }

            if (action.equals("com.bluetooth.manage.ACTION_GATT_SERVICES_DISCOVERED")) {
                Log.d(TAG, "ACTION_GATT_SERVICES_DISCOVERED");
                MyUtil.writeLog("ACTION_GATT_SERVICES_DISCOVERED");
                // onConnectSuccess fires on every services-discovered broadcast, including links
                // opened by connectDevice. Clearing bReqConnect keeps a later disconnect from
                // being reported as a connect timeout.
                mConnectStatus = ConnectStatus.SERVICES_DISCOVERED;

                if (mBluetoothObuCallback != null) {
                    mBluetoothObuCallback.onConnectSuccess();
                }

                if (bReqConnect) {
                    //通知连接 连接成功
                    bReqConnect = false;
                }
            }

            if (action.equals("com.bluetooth.manage.DEVICE_DOES_NOT_SUPPORT_UART")) {
                Log.d(TAG, "DEVICE_DOES_NOT_SUPPORT_UART");
                MyUtil.writeLog("DEVICE_DOES_NOT_SUPPORT_UART");
                // A polling connect loop does not treat this state as an exit; it ends at the 15 s
                // limit or on a later DISCONNECTED.
                mConnectStatus = ConnectStatus.SERVICE_INVALID;
                mService.disconnect();
            }

            if (action.equals("com.bluetooth.manage.ACTION_NOT_FIND_DEVICE")) {
                Log.d(TAG, "ACTION_NOT_FIND_DEVICE");
                MyUtil.writeLog("ACTION_NOT_FIND_DEVICE");
                // The scan loop in connectDevice() does not exit on this state; it waits only for
                // FOUND_DEVICE or SCAN_TIMEOUT.
                mConnectStatus = ConnectStatus.NO_FIND_DEVICE;
            }

            if (action.equals("com.bluetooth.manage.ACTION_FIND_DEVICE")) {
                // This state ends the scan wait in connectDevice(), which then cancels the scan.
                mConnectStatus = ConnectStatus.FOUND_DEVICE;
                mFindDeviceAddress = intent.getStringExtra("com.bluetooth.manage.EXTRA_DATA");
                Log.d(TAG, "... onActivityResultdevice.address==" + mFindDeviceAddress);
            }

            if (action.equals("com.bluetooth.manage.ACTION_START_SCAN")) {
                Log.d(TAG, "ACTION_START_SCAN");
                MyUtil.writeLog("ACTION_START_SCAN");
                mConnectStatus = ConnectStatus.SCANNING;
            }

            if (action.equals("com.bluetooth.manage.ACTION_STOP_SCAN")) {
                Log.d(TAG, "ACTION_STOP_SCAN");
                // SCAN_TIMEOUT ends the scan wait in connectDevice(). The results fetched here are
                // only logged and not stored.
                mConnectStatus = ConnectStatus.SCAN_TIMEOUT;

                List<Device> devList = new ArrayList<Device>();
                boolean ret = mService.getScanResult(devList);
                if (!ret) {
                    MyUtil.writeLog("ACTION_STOP_SCAN: 没有搜索到设备");
                } else {
                    MyUtil.writeLog("ACTION_STOP_SCAN: find device num = " + devList.size());
                    if (devList.size() == 0) {
                        MyUtil.writeLog("don't find device");
                    } else {

                        for (Device dev : devList) {
                            Log.i(TAG, "devName: " + dev.getDeviceName());
                            Log.i(TAG, "devAddress: " + dev.getAddress());
                            Log.i(TAG, "rssi: " + dev.getRssi());
                        }
                    }
                }
            }
        }
    };

    //UART service connected/disconnected
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        // Runs on the main thread some time after bindService returns. The cast to LocalBinder
        // works only for an in-process binding. mService is assigned before initialize, so it
        // stays set even when initialization fails.
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            mService = ((BlueToothService.LocalBinder) rawBinder).getService();
            Log.e("mServiceConnection", "onServiceConnected mService= " + mService);
            if (!mService.initialize()) {
                Log.i("mServiceConnection", "Unable to initialize Bluetooth");
            }
        }

        public void onServiceDisconnected(ComponentName classname) {
            // Clearing the reference makes every gated call report SERVICE_INVALID until a new
            // binding connects.
            mService = null;
        }
    };

    /**
     * These eight actions must match the strings compared in onReceive; a new action has to be
     * added in both places to take effect.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bluetooth.manage.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.bluetooth.manage.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.bluetooth.manage.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.bluetooth.manage.DEVICE_DOES_NOT_SUPPORT_UART");
        intentFilter.addAction("com.bluetooth.manage.ACTION_NOT_FIND_DEVICE");
        intentFilter.addAction("com.bluetooth.manage.ACTION_FIND_DEVICE");
        intentFilter.addAction("com.bluetooth.manage.ACTION_START_SCAN");
        intentFilter.addAction("com.bluetooth.manage.ACTION_STOP_SCAN");
        return intentFilter;
    }

    private void unregisterUartReceiver() {
        try {
            // The null check covers closeService called before any openService. Any exception is
            // printed and ignored so closeService goes on to unbind.
            if (mContext != null) {
                LocalBroadcastManager.getInstance(mContext).unregisterReceiver(BleStatusChangeReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }


    /**
     * Catching InterruptedException clears the thread's interrupt status, and it is not set again,
     * so an interrupt cuts one sleep short but the polling loops keep running.
     */
    private void delayms(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

}
