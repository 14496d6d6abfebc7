/*
 * Declares six callbacks: error with detail, transfer and connect timeouts, OBU responses by
 * channel, connect success and disconnect.
 */
package com.android.recharge;

/**
 * OBU事件回调，由应用实现
 */
public interface BluetoothObuCallback {

    void onError(String errMsg, String detail);

    void onTransferTimeout();

    void onReceiveObuCmd(String channel, String response);

    void onDisconnect();

    void onConnectTimeout();

    void onConnectSuccess();
}
