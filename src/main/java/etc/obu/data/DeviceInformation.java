package etc.obu.data;

/**
 * 配件信息
 */
public class DeviceInformation {
	/**
	 * All fields are public Strings and stay null until assigned.
	 */
	public String DevName;		/* 设备名称 */
	public String DevAddress;	/* 设备MAC地址 */
	public String VerId;		/* 密钥版本号 */
	public String Version;		/* 固件版本号 */
	public String Battery;		/* 电池电量 */
	public String Sn;			/* 设备序列号 */
}
