package etc.obu.data;

/**
 * 连接函数的执行结果
 */
public enum FunctionStatus {
	SUCCESS,		/* 成功 */
	FAIL,			/* 失败 */
	/**
	 * This is a separate constant from ConnectStatus.NO_FIND_DEVICE; the two never compare equal.
	 */
	NO_FIND_DEVICE,	/* 未找到设备 */
	BLE_INVALID,	/* 蓝牙不可用 */
	PARA_INVALID,	/* 参数无效 */
	TIMEOUT			/* 超时 */
}
