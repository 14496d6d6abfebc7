package com.lannovio.bluetooth.manage;

/**
 * OBU防拆状态监听 status：0 未拆卸，1 已拆卸，-1 查询失败
 */
public interface OnObuActionListener {
	/**
	 * Polled about once a second; called only when the status changes.
	 */
	void onObuAction(int status);
}
