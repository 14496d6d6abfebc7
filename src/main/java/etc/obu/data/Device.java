/*
 * Holds one scanned device's name, which may be null, along with its address and RSSI, all fixed
 * by the constructor.
 */
package etc.obu.data;

/**
 * 搜索到的蓝牙设备
 */
public class Device {
	private String DeviceName;
	private String Address;
	private int Rssi;

	public Device(String deviceName, String address, int rssi) {
		DeviceName = deviceName;
		Address = address;
		Rssi = rssi;
	}
	public String getDeviceName() {
		return DeviceName;
	}
	public String getAddress() {
		return Address;
	}
	public int getRssi() {
		return Rssi;
	}
}
