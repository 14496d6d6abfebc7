/*
 * Runs one BLE link to the reader and acts as its own GATT callback. connect starts connectGatt; a
 * connected state starts service discovery, discovery finds the characteristics and writes the
 * notify descriptor, and a successful descriptor write reports OnConnected to the plugin. write
 * sends one packet and blocks until onCharacteristicWrite releases _WriteDone or a second passes.
 * Notifications go through OnData to CMDHelper.ParseResponseCMD. disconnect closes the GATT once,
 * wakes any waiting writer and reports OnDisconnected; after that, write and OnData do nothing.
 */
package com.raldavel.cordova.ETCRechargePlugin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

//读卡器的BLE连接：连接、打开通知、逐包写入，收到的通知交给CMDHelper解析
public class Peripheral extends BluetoothGattCallback {
    /**
     * The standard Client Characteristic Configuration descriptor; writing it enables
     * notifications on the peripheral side.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final long WRITE_TIMEOUT = 1000;//等待写入回调的超时时间(ms)

    private final ETCRechargePlugin _ETCRechargePlugin;
    private final CMDHelper _CMDHelper;
    private final UUID _ServiceUuid;
    private final UUID _WriteUuid;
    private final UUID _NotifyUuid;
    /**
     * Set both in connect and on the callback thread, hence volatile.
     */
    private volatile BluetoothGatt _Gatt;
    private volatile BluetoothGattCharacteristic _WriteChar;
    /**
     * Starts with no permits; each write completion and each disconnect adds one.
     */
    private final Semaphore _WriteDone = new Semaphore(0);
    private final AtomicBoolean _Closed = new AtomicBoolean(false);

    public Peripheral(ETCRechargePlugin plugin, CMDHelper helper, UUID serviceUuid, UUID writeUuid, UUID notifyUuid) {
        _ETCRechargePlugin = plugin;
        _CMDHelper = helper;
        _ServiceUuid = serviceUuid;
        _WriteUuid = writeUuid;
        _NotifyUuid = notifyUuid;
    }

    public void connect(Context context, String address) {
        // autoConnect false makes a direct attempt; a malformed address makes getRemoteDevice
        // throw IllegalArgumentException.
        _Gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).connectGatt(context, false, this);
    }

    //写一包并等待写入回调（只在插件的发送线程调用）
    public void write(byte[] data) {
        BluetoothGattCharacteristic ch = _WriteChar;
        if (_Closed.get() || ch == null) {
            return;
        }
        // Drops a permit left by a late callback from an earlier timed-out write, which would
        // otherwise end this wait at once.
        _WriteDone.drainPermits();
        ch.setValue(data);
        if (_Gatt.writeCharacteristic(ch)) {
            try {
                // The tryAcquire result is ignored, so the method returns either way with no
                // signal to the caller; a false from writeCharacteristic skips the wait entirely.
                _WriteDone.tryAcquire(WRITE_TIMEOUT, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    //断开连接，只通知插件一次
    public void disconnect(String reason) {
        // Disconnect requests and the disconnected-state callback both arrive here, and only the
        // first gets past this point.
        if (!_Closed.compareAndSet(false, true)) {
            return;
        }
        BluetoothGatt gatt = _Gatt;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
        // Wakes a writer blocked in tryAcquire so it does not wait out the timeout.
        _WriteDone.release();
        _ETCRechargePlugin.OnDisconnected(this, reason);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        _Gatt = gatt;
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Any disconnected state, a failed connect included, carries its GATT status into the
            // reason.
            disconnect("蓝牙连接断开：" + status);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        BluetoothGattService service = gatt.getService(_ServiceUuid);
        BluetoothGattCharacteristic notify = service == null ? null : service.getCharacteristic(_NotifyUuid);
        BluetoothGattDescriptor cccd = notify == null ? null : notify.getDescriptor(CCCD);
        _WriteChar = service == null ? null : service.getCharacteristic(_WriteUuid);
        // A missing service, notify characteristic, CCCD or write characteristic ends the link.
        if (cccd == null || _WriteChar == null) {
            disconnect("未找到读卡器的服务或特征");
            return;
        }
        _WriteChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        // The local enable only routes notifications to this callback; the descriptor write below
        // turns them on in the reader.
        gatt.setCharacteristicNotification(notify, true);
        cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(cccd);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // OnConnected is reported only after notifications are on, so responses to the plugin's
        // first command are delivered.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            _ETCRechargePlugin.OnConnected(this);
        } else {
            disconnect("打开通知失败：" + status);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Releases on any status, so write does not tell failed writes from successful ones.
        _WriteDone.release();
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        OnData(characteristic.getValue());
    }

    //API 33+；不调super，否则上面的旧回调会再收到同一条通知
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        OnData(value);
    }

    private void OnData(byte[] value) {
        if (_Closed.get() || value == null) {
            return;
        }
        // Works on a copy of the array the callback handed in.
        byte[] data = value.clone();
        synchronized (_CMDHelper) {//回调可能来自不同线程，逐条解析
            _CMDHelper.ParseResponseCMD(data, _ETCRechargePlugin._ReadCallback);
        }
    }
}
