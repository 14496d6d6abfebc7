package com.lannovio.bluetooth.manage;

/**
 * 指示灯状态监听 status：0 空闲，1 点灯，-1 查询失败
 */
public interface OnObuFlashLedListener {
	/**
	 * Called twice per checkFlash, for ledNo 0 then 1, off the calling thread.
	 */
	void onFlashLed(int ledNo, int status);
}
