package etc.obu.data;

/**
 * 蓝牙连接状态
 */
public enum ConnectStatus {
	/**
	 * Declaration order sets the ordinals; inserting or reordering values changes them.
	 */
	CONNECT_IDLE,		/* 空闲 */
	ADAPTER_NULL,		/* 无蓝牙适配器 */
	BT_DISABLE,			/* 蓝牙未打开 */
	SERVICE_INVALID,	/* 服务不可用 */
	SCANNING,			/* 正在搜索 */
	FOUND_DEVICE,		/* 搜索到设备 */
	NO_FIND_DEVICE,		/* 未搜索到设备 */
	SCAN_TIMEOUT,		/* 搜索结束 */
	CONNECT_ALREADY,	/* 已连接 */
	SERVICES_DISCOVERED,/* 已发现服务 */
	DISCONNECTED		/* 连接断开 */
}
