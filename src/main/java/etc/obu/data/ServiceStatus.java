/*
 * Holds one operation's outcome as a settable code and message; until set, the code is -1, so it
 * does not read as success (0).
 */
package etc.obu.data;

/**
 * 业务处理结果：处理码(0成功)与提示信息
 */
public class ServiceStatus {
	private int serviceCode = -1;
	private String serviceInfo = "";

	public void setServiceCode(int code) {
		serviceCode = code;
	}
	public void setServiceInfo(String info) {
		serviceInfo = info;
	}
	/**
	 * 获取业务处理码 【0：成功】
	 */
	public int getServiceCode() {
		return serviceCode;
	}
	/**
	 * 获取提示信息
	 */
	public String getServiceInfo() {
		return serviceInfo;
	}
}
