/*
 * Holds the outcome of a Bluetooth command as a status category plus a device error code, set
 * together by setStatus and read back through getStatus or getErrString. For acknowledgement and
 * COS reply errors, setStatus folds their success codes into SUCCESS, and getStatus returns the
 * raw device code for the remaining failures.
 */
package etc.obu.data;

/**
 * 定义蓝牙回复执行状态
 */
public class ReturnStatus {
	public static final int SUCCESS = 0;	/* 操作成功 */
	public static final int FAIL = 0x010000;/* 操作失败 */
	public static final int BLE_INVALID = 0x010001;/* 无蓝牙功能 */
	public static final int RECV_TIMEOUT = 0x010002;/* 指令接收超时 */
	public static final int NO_FIND_DEVICE = 0x010003;/* 未找到蓝牙设备 */
	public static final int PARA_INVALID = 0x010004;/* 指令参数有错 */
	public static final int SERVICE_INVALID = 0x010005;/* 建立BLE连接时未找到服务*/
	public static final int DISCONNECTED = 0x010006;/* 蓝牙未连接 */
	public static final int OTHER_ERROR = 0x010007;/* 其他错误 */
	public static final int	ACK_ERROR = 0x0010008;/* 回应包状态错误 */
	public static final int	COS_ERROR = 0x0010009;/* cos回应包状态错误*/
	public static final int REPEAT_ERROR = 0x01000A;/* 重复操作 */
	public static final int BT_DISABLE = 0x01000B;/* 蓝牙未打开 */
	public static final int RECV_LENERR = 0x01000C;/* 接收数据长度错误 */
	public static final int CRC_ERR = 0x01000D;/* 数据校验错误 */
	public static final int CONNECT_TIMEOUT = 0x01000E;/* 设备连接超时 */
	public static final int BUSY = 0x01000F;/* 设备忙 */
	public static final int VALID_FAIL = 0x010010;/* 设备验证失败 */
	/**
	 * Set only through setStatus; both fields default to 0, so an instance that was never set
	 * reports SUCCESS.
	 */
	private int status;
	private int errCode;
	public void setStatus(int status, int errCode) {
		this.status = status;
		this.errCode = errCode;
		// An ACK reply with code 0 or a COS reply with 0x9000 counts as success, e.g.
		// setStatus(COS_ERROR, 0x9000) stores SUCCESS while errCode stays 0x9000.
		if((status == ACK_ERROR) && (errCode == 0)){
			this.status = SUCCESS;
		} else if((status == COS_ERROR) && (errCode == 0x9000)){
			this.status = SUCCESS;
		}
	}
	public int getStatus(){
		int state = status;
		// For reply errors the device code replaces the category, e.g. after setStatus(COS_ERROR,
		// 0x6A82) this returns 0x6A82, which may match none of the constants here.
		if((status == ACK_ERROR) || (status == COS_ERROR)){
			state = errCode;
		}
		return state;
	}
	
	public String getErrString(){
		String msg = "其他错误";
		// Switches on the stored category rather than on getStatus, so reply errors keep their
		// formatted messages and unlisted values fall to the default text.
		switch(status){
		case FAIL:
			msg = "操作失败";
			break;
		case BLE_INVALID:
			msg = "无蓝牙功能";
			break;
		case RECV_TIMEOUT:
			msg = "指令接收超时";
			break;
		case NO_FIND_DEVICE:
			msg = "未找到蓝牙设备";
			break;
		case PARA_INVALID:
			msg = "指令参数错误";
			break;
		case SERVICE_INVALID:
			msg = "未找到蓝牙服务";
			break;
		case DISCONNECTED:
			msg = "蓝牙未连接";
			break;
		case ACK_ERROR:
			msg = String.format("回应包状态错误，错误码为：0x%X", errCode);
			break;
		case COS_ERROR:
			msg = String.format("COS回应包状态错误，错误码为：0x%X", errCode);
			break;
		case REPEAT_ERROR:
			msg = "重复操作";
			break;
		case BT_DISABLE:
			msg = "蓝牙未打开";
			break;
		case RECV_LENERR:
			msg = "接收数据长度错误";
			break;
		case CRC_ERR:
			msg = "数据校验错误";
			break;
		case CONNECT_TIMEOUT:
			msg = "设备连接超时";
			break;
		case BUSY:
			msg = "设备忙";
			break;
		case VALID_FAIL:
			msg = "设备验证失败";
			break;
		case SUCCESS:
			msg = "操作成功";
			break;		
		default:
			msg = "其他错误";
			break;
		}
		return msg;
	}
}
