/*
 * Parses the first 55 bytes of a cardholder-file response into flags, name, ID number and ID type.
 */
package etc.obu.data;

import com.lannovio.bluetooth.manage.MyUtil;

/**
 * 持卡人基本数据文件(0016文件)，55字节
 */
public class CardOwner {
	private String OwnerFlag;	/* 持卡人身份标识 */
	private String StaffFlag;	/* 本系统职工标识 */
	private String Name;		/* 持卡人姓名 20字节 */
	private String IdNumber;	/* 持卡人证件号码 32字节 */
	private String IdType;		/* 持卡人证件类型 */

	public boolean parseFromString(String response) {
		if (response == null || response.length() < 110) {
			return false;
		}
		// 110 hex characters make 55 bytes: the flags at bytes 0 and 1, the name at 2–21, the ID
		// number at 22–53 and the ID type at byte 54; anything after is ignored.
		byte[] data = MyUtil.hexToBin(response.substring(0, 110));
		OwnerFlag = response.substring(0, 2);
		StaffFlag = response.substring(2, 4);
		Name = MyUtil.byteToString(data, 2, 20);
		IdNumber = MyUtil.byteToString(data, 22, 32);
		IdType = response.substring(108, 110);
		return true;
	}
	public void printData() {
		MyUtil.writeLog("CardOwner: OwnerFlag=" + OwnerFlag + ", StaffFlag=" + StaffFlag + ", Name=" + Name
				+ ", IdNumber=" + IdNumber + ", IdType=" + IdType);
	}
	public String getName() {
		return Name;
	}
	public String getIdNumber() {
		return IdNumber;
	}
	public String getIdType() {
		return IdType;
	}
}
