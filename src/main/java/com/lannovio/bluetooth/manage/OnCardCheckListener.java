package com.lannovio.bluetooth.manage;

/**
 * 卡片检测监听 status：1 插卡，0 拔卡，-1 检测失败
 */
public interface OnCardCheckListener {
	/**
	 * Called on a poller thread: first result, then only changes.
	 */
	void onCardCheck(int status);
}
