/*
 * An Android service, bound in-process, that scans for BLE devices, opens a GATT link and bridges
 * it to BleApi. Incoming notifications go into BleApi.ringWrite, and the connected BluetoothGatt
 * is handed over with BleApi.setHandle for sending. Calls run in order: initialize, then
 * startDiscovery or connect, then wait for ACTION_GATT_SERVICES_DISCOVERED, which follows the
 * connection, service discovery and a successful write of the notify descriptor. Each state change
 * goes out as a local broadcast named with the ACTION prefix. Card and tamper status come from
 * background Poller threads, and each teardown path stops them and clears the BleApi handle.
 */
package com.lannovio.bluetooth.manage;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import etc.obu.data.CardConsumeRecord;
import etc.obu.data.CardInformation;
import etc.obu.data.CardOwner;
import etc.obu.data.CardTransactionRecord;
import etc.obu.data.CreditForLoadResult;
import etc.obu.data.Device;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * 蓝牙服务：扫描、GATT连接与数据收发，状态通过LocalBroadcastManager广播给ServiceControl
 */
public class BlueToothService extends Service {

	/**
	 * Prefix of every broadcast action and of the extra key that holds an address, so receivers
	 * must match the full prefixed name.
	 */
	private static final String ACTION = "com.bluetooth.manage.";
	private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

	private final IBinder mBinder = new LocalBinder();
	private BluetoothAdapter mBluetoothAdapter = null;
	private volatile BluetoothGatt mBluetoothGatt = null;
	private String mLinkName = null;
	private String mLinkAddress = null;

	private String mScanName = null;
	private BluetoothLeScanner mScanner = null;
	private Timer mScanTimer = null;
	/**
	 * Keyed by address in discovery order; a repeated advertisement replaces the entry with the
	 * newer RSSI without moving it. Its lock also guards mScanner and mScanTimer.
	 */
	private final LinkedHashMap<String, Device> mScanList = new LinkedHashMap<String, Device>();

	private Poller mCardPoller = null;
	private Poller mTamperPoller = null;

	public class LocalBinder extends Binder {
		public BlueToothService getService() {
			return BlueToothService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		close();
		return super.onUnbind(intent);
	}

	/**
	 * Must succeed before scanning or connecting; both return false while the adapter is null.
	 */
	public boolean initialize() {
		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = manager == null ? null : manager.getAdapter();
		return mBluetoothAdapter != null;
	}

	private void broadcastUpdate(String action, String address) {
		Intent intent = new Intent(ACTION + action);
		if (address != null)
			intent.putExtra(ACTION + "EXTRA_DATA", address);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Expands a 16-bit id into the Bluetooth base UUID, e.g. FF01 gives
	 * 0000FF01-0000-1000-8000-00805F9B34FB.
	 */
	private static UUID uuid16(String id) {
		return UUID.fromString("0000" + id + "-0000-1000-8000-00805F9B34FB");
	}

	/* ---------------- 扫描 ---------------- */

	public void setScanDevice(String name) {
		// Null accepts every device; otherwise the name must match exactly, so unnamed devices are
		// skipped.
		mScanName = name;
	}

	private final ScanCallback mScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			// The advertised name wins; the device's cached name is only a fallback and may still
			// be null.
			String name = result.getScanRecord() == null ? null : result.getScanRecord().getDeviceName();
			if (name == null)
				name = result.getDevice().getName();
			if (mScanName != null && !mScanName.equals(name))
				return;
			String address = result.getDevice().getAddress();
			boolean first;
			synchronized (mScanList) {
				// A result that arrives after stopScan has cleared mScanner is dropped, so a
				// stopped scan cannot refill the list.
				if (mScanner == null)
					return;
				first = mScanList.isEmpty();
				mScanList.put(address, new Device(name, address, result.getRssi()));
			}
			// Only the first device found since the scan began triggers ACTION_FIND_DEVICE, which
			// carries its address.
			if (first)
				broadcastUpdate("ACTION_FIND_DEVICE", address);
		}
	};

	/**
	 * Stops any earlier scan and its timer, empties the list, and arms a daemon Timer that ends
	 * the scan after timeout milliseconds.
	 */
	public boolean startDiscovery(long timeout) {
		cancelDiscovery();
		BluetoothLeScanner scanner = mBluetoothAdapter == null ? null : mBluetoothAdapter.getBluetoothLeScanner();
		if (scanner == null)
			return false;
		synchronized (mScanList) {
			mScanList.clear();
			mScanner = scanner;
			// 超时在后台线程上触发，不依赖主线程Looper
			mScanTimer = new Timer(true);
			mScanTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// stopScan returns false when cancelDiscovery already ran, so ACTION_STOP_SCAN
					// goes out only when the timeout itself ends the scan.
					if (stopScan())
						broadcastUpdate("ACTION_STOP_SCAN", null);
				}
			}, timeout);
		}
		// 先广播开始扫描：扫描结果可能在startScan内就回调
		broadcastUpdate("ACTION_START_SCAN", null);
		try {
			scanner.startScan(mScanCallback);
		} catch (SecurityException e) {
			MyUtil.writeLog("startDiscovery: " + e.getMessage());
			// Undoes the timer and scanner set above; the caller then sees false, and no
			// ACTION_STOP_SCAN follows.
			cancelDiscovery();
			return false;
		}
		return true;
	}

	// 停止扫描并取消超时，返回之前是否在扫描
	private boolean stopScan() {
		BluetoothLeScanner scanner;
		// Taking and clearing mScanner under the lock lets only one of the timer and a caller win,
		// so stopScan on the scanner runs at most once per scan.
		synchronized (mScanList) {
			scanner = mScanner;
			mScanner = null;
			if (mScanTimer != null)
				mScanTimer.cancel();
			mScanTimer = null;
		}
		if (scanner == null)
			return false;
		try {
			scanner.stopScan(mScanCallback);
		} catch (Exception e) {
			MyUtil.writeLog("stopScan: " + e.getMessage());
		}
		return true;
	}

	public void cancelDiscovery() {
		stopScan();
	}

	public boolean getScanResult(List<Device> devList) {
		// Fills the caller's list with a copy taken under the lock and reports whether anything
		// was found.
		devList.clear();
		synchronized (mScanList) {
			devList.addAll(mScanList.values());
		}
		return !devList.isEmpty();
	}

	/* ---------------- 连接 ---------------- */

	public boolean connect(String address) {
		if (mBluetoothAdapter == null || address == null)
			return false;
		// checkBluetoothAddress accepts only uppercase hex, so lowercase input is normalised
		// first.
		address = address.toUpperCase();
		if (!BluetoothAdapter.checkBluetoothAddress(address))
			return false;
		// Any previous link is closed and detached from BleApi before the new one starts.
		BluetoothGatt old = mBluetoothGatt;
		if (old != null) {
			BleApi.setHandle(null);
			old.close();
		}
		try {
			BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
			Device found;
			synchronized (mScanList) {
				found = mScanList.get(address);
			}
			mLinkName = found != null ? found.getDeviceName() : device.getName();
			mLinkAddress = address;
			mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		} catch (SecurityException e) {
			MyUtil.writeLog("connect: " + e.getMessage());
			mBluetoothGatt = null;
		}
		// True only means connectGatt returned a handle; the link is ready once
		// ACTION_GATT_SERVICES_DISCOVERED is broadcast.
		return mBluetoothGatt != null;
	}

	/**
	 * Only requests a disconnect; closing the handle and the ACTION_GATT_DISCONNECTED broadcast
	 * happen later, in onConnectionStateChange.
	 */
	public void disconnect() {
		stopPollers();
		BluetoothGatt gatt = mBluetoothGatt;
		if (gatt != null)
			gatt.disconnect();
	}

	public void close() {
		stopScan();
		stopPollers();
		BleApi.setHandle(null);
		BluetoothGatt gatt = mBluetoothGatt;
		mBluetoothGatt = null;
		if (gatt != null)
			gatt.close();
	}

	public String getLinkDeviceName() {
		return mLinkName;
	}

	public String getLinkDeviceMacAddress() {
		return mLinkAddress;
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			MyUtil.writeLog("onConnectionStateChange: status=" + status + ", newState=" + newState);
			if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
				broadcastUpdate("ACTION_GATT_CONNECTED", null);
				gatt.discoverServices();
			} else if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
				stopPollers();
				BleApi.setHandle(null);
				gatt.close();
				// Only a callback for the current handle clears the field, so a late event from a
				// replaced link leaves the new one set.
				if (mBluetoothGatt == gatt)
					mBluetoothGatt = null;
				broadcastUpdate("ACTION_GATT_DISCONNECTED", null);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// Area flags 0 and 1 use service FF12, with FF01 to write and FF02 to notify; any
			// other area uses FEE7, FEC7 and FEC8.
			boolean ffUuids = BleApi.mAreaFlag == 0 || BleApi.mAreaFlag == 1;
			BluetoothGattService service = status == BluetoothGatt.GATT_SUCCESS ? gatt.getService(uuid16(ffUuids ? "FF12" : "FEE7")) : null;
			BluetoothGattCharacteristic write = service == null ? null : service.getCharacteristic(uuid16(ffUuids ? "FF01" : "FEC7"));
			BluetoothGattCharacteristic notify = service == null ? null : service.getCharacteristic(uuid16(ffUuids ? "FF02" : "FEC8"));
			BluetoothGattDescriptor cccd = notify == null ? null : notify.getDescriptor(CCCD);
			// Both the write characteristic and the notify descriptor are needed; if either is
			// missing, setup ends with DEVICE_DOES_NOT_SUPPORT_UART.
			if (write == null || cccd == null) {
				broadcastUpdate("DEVICE_DOES_NOT_SUPPORT_UART", null);
				return;
			}
			BleApi.setHandle(gatt);
			gatt.setCharacteristicNotification(notify, true);
			int prop = notify.getProperties();
			// Indication is chosen only when the characteristic lacks notify but has indicate;
			// every other case writes the notification value.
			if ((prop & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0 && (prop & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0)
				cccd.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
			else
				cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			// A false return means the write was never queued, so no onDescriptorWrite will
			// follow.
			if (!gatt.writeDescriptor(cccd))
				broadcastUpdate("DEVICE_DOES_NOT_SUPPORT_UART", null);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// Readiness is announced only after the descriptor write succeeds, so replies from the
			// device can already be received.
			if (status == BluetoothGatt.GATT_SUCCESS)
				broadcastUpdate("ACTION_GATT_SERVICES_DISCOVERED", null);
			else
				broadcastUpdate("DEVICE_DOES_NOT_SUPPORT_UART", null);
		}

		// API 33+：框架只调用此方法（不调super，避免同一通知再进旧回调）
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
			receive(value);
		}

		@Override
		@SuppressWarnings("deprecation")
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			receive(characteristic.getValue());
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// Only successful writes reach BleApi.SendDataSuccess; a failed write reports nothing.
			if (status == BluetoothGatt.GATT_SUCCESS)
				BleApi.SendDataSuccess();
		}
	};

	private void receive(byte[] value) {
		if (value == null)
			return;
		// Hands BleApi a copy, separate from the array the Bluetooth stack passed in; a nonzero
		// result is only logged.
		int ret = BleApi.ringWrite(value.clone());
		if (ret != 0)
			MyUtil.writeLog("ringWrite: broadcast command " + ret);
	}

	/* ---------------- 设备与卡片操作 ---------------- */

	public boolean shakeHands() {
		return BleApi.ObuConnect() != null;
	}

	/**
	 * Turns BleApi's status word into a return code: 0 and 0x9000 become -1, and any other word,
	 * such as 0x6A82, is returned as it is.
	 */
	private static int errStatus() {
		int sw = BleApi.getSwStatus();
		return (sw != 0 && sw != 0x9000) ? sw : -1;
	}

	public int getCardInformation(CardInformation card) {
		CpuCardInfo info = new CpuCardInfo();
		info.init();
		int status = BleApi.ReadCpuCard(info);
		if (status == 0)
			card.setCpuCardInfo(info);
		return status;
	}

	public int loadCreditGetMac1(int money, String terminalNo, String pinValue,
			String procType, String keyIndex, CreditForLoadResult result) {
		String resp = BleApi.loadCreditGetMac1(money, terminalNo, pinValue, procType, keyIndex);
		if (!result.parseFromString(resp))
			return errStatus();
		return 0;
	}

	public int loadCreditWriteCard(String mac2, CreditForLoadResult result) {
		String tac = BleApi.loadCreditWriteCard(mac2);
		if (tac == null || tac.length() == 0)
			return errStatus();
		result.creditSetTac(tac);
		return 0;
	}

	public int readCardTransactionRecord(String pinValue, int number, List<CardTransactionRecord> list) {
		return BleApi.readCardTransactionRecord(pinValue, number, list);
	}

	public int readCardConsumeRecord(int number, List<CardConsumeRecord> list) {
		return BleApi.readCardConsumeRecord(number, list);
	}

	public int readCardOwnerRecord(String pinValue, CardOwner result) {
		return BleApi.readCardOwnerRecord(pinValue, result);
	}

	/**
	 * 透传命令：区域0按天易协议(bSam为加密标志, opType为命令字)，其他区域以opType为帧首命令字
	 * @return >0:返回数据长度 <0:错误码
	 */
	public int transCommand(boolean bSam, byte opType, byte[] cmdData, int cmdLength, byte[] outData) {
		if (BleApi.mAreaFlag == 0)
			return TyProtocol.doCommand(bSam, opType, cmdData, cmdLength, outData);
		byte[] req = new byte[cmdLength + 1];
		req[0] = opType;
		System.arraycopy(cmdData, 0, req, 1, cmdLength);
		if (BleApi.mAreaFlag == 1 || BleApi.mAreaFlag == 3)
			return GzProtocol.doCommand(req, req.length, outData);
		if (BleApi.mAreaFlag == 2)
			return GdProtocol.doCommand(req, req.length, outData);
		return JxProtocol.doCommand(req, req.length, outData);
	}

	/* ---------------- 状态轮询 ---------------- */

	// 后台轮询线程：首次结果及之后的变化回调给监听者
	private abstract static class Poller extends Thread {
		volatile boolean bRun = true;
		private final int mInterval;

		Poller(int interval) {
			mInterval = interval;
		}

		abstract int poll();

		abstract void report(int status);

		@Override
		public void run() {
			// Starts at Integer.MIN_VALUE, so the first poll is reported unless it returns that
			// same value.
			int last = Integer.MIN_VALUE;
			while (bRun) {
				int status = poll();
				if (bRun && status != last) {
					last = status;
					report(status);
				}
				// Sleeps in 100 ms steps so a stop is seen within one step; the interval rounds up
				// to whole steps, e.g. 250 sleeps 300 ms, and 0 does not sleep at all.
				for (int t = 0; bRun && t < mInterval; t += 100)
					MyUtil.delayms(100);
			}
		}
	}

	/**
	 * Only clears the flags; each thread ends after its current poll and sleep step, and is not
	 * waited for.
	 */
	private synchronized void stopPollers() {
		if (mCardPoller != null)
			mCardPoller.bRun = false;
		if (mTamperPoller != null)
			mTamperPoller.bRun = false;
		mCardPoller = null;
		mTamperPoller = null;
	}

	/**
	 * Replaces any running card poller; isOpen false just stops it. The listener is called on the
	 * poller thread, and the tamper poller below works the same way with a fixed 1000 ms interval.
	 */
	public synchronized void checkCard(boolean isOpen, int interval, final OnCardCheckListener listener) {
		if (mCardPoller != null)
			mCardPoller.bRun = false;
		mCardPoller = null;
		if (!isOpen)
			return;
		mCardPoller = new Poller(interval) {
			int poll() {
				return BleApi.checkCpuCard();
			}

			void report(int status) {
				listener.onCardCheck(status);
			}
		};
		mCardPoller.start();
	}

	public synchronized void checkTamper(boolean isOpen, final OnObuActionListener listener) {
		if (mTamperPoller != null)
			mTamperPoller.bRun = false;
		mTamperPoller = null;
		if (!isOpen)
			return;
		mTamperPoller = new Poller(1000) {
			int poll() {
				return BleApi.getObuTamperStatus();
			}

			void report(int status) {
				listener.onObuAction(status);
			}
		};
		mTamperPoller.start();
	}

	// 查询一次LED 0和1的状态
	public void checkFlash(final OnObuFlashLedListener listener) {
		// Queries LED 0 and then LED 1 on a new thread, calling the listener there once per LED.
		new Thread() {
			@Override
			public void run() {
				for (int led = 0; led < 2; led++)
					listener.onFlashLed(led, BleApi.getObuLightStatus((byte) led));
			}
		}.start();
	}
}
