/*
 * Holds an OBU's system information as strings. The fields are filled one at a time through the
 * setters, or all at once by setxsSysInfo, which slices a hex dump of the system information file
 * and decodes its flag byte into tear and battery texts. getxsSysInfo rebuilds the first 27 bytes
 * of that hex layout from whatever the fields currently hold.
 */
package etc.obu.data;

import com.lannovio.bluetooth.manage.MyUtil;

public class ObuSystemInformation {
	private String Provider;
	private String Type;
	private String Version;
	private String SerialNumber;
	private String SignedDate;
	private String ExpiredDate;
	private String TearFlag;
	private String Battery;
	private String xsFlag;
	private String ObuId;
	private String EsamId;
	
	public void setSerialNumber(String mSerialNumber){
		SerialNumber = mSerialNumber;
	}
	public void setSignedDate(String mSignedDate){
		SignedDate = mSignedDate;
	}
	public void setExpiredDate(String mExpiredDate){
		ExpiredDate = mExpiredDate;
	}
	/**
	 * Keeps the raw flag hex and decodes only its first byte: bit 1 set means removed and bit 0
	 * set means low battery, so "03" gives 已拆卸 and 电量低 while "02" gives 已拆卸 and 正常.
	 */
	public void setTearFlag(String flagHex) {
		xsFlag = flagHex;
		byte[] flagBytes = MyUtil.hexToBin(flagHex);
		/* 从低到高第1比特为拆卸标志 */
		if ((flagBytes[0] & 2) != 0) {
			TearFlag = "已拆卸";
		} else {
			TearFlag = "未拆卸";
		}
		/* 从低到高第0比特，00：电量充足 01：电量不足 */
		if ((flagBytes[0] & 1) != 0) {
			Battery = "电量低";
		} else {
			Battery = "正常";
		}
	}
	
	public void setxsSysInfo(String xsSysInfo){
		// 54 hex characters are the 27 bytes from the provider through the flag byte; shorter or
		// null input leaves every field as it was.
		if((xsSysInfo == null) || (xsSysInfo.length() < 54) ){
			return;
		}
		
		MyUtil.writeLog("xsSysInfo = " + xsSysInfo);
		
		byte[] SysInfoFile = MyUtil.hexToBin(xsSysInfo);
		// Bytes 0-7 are the provider, and the hex offsets below are twice the byte offsets: type
		// is byte 8, version byte 9, serial bytes 10-17, signed date 18-21, expiry 22-25 and the
		// flag byte 26.
		Provider = MyUtil.byteToString(SysInfoFile, 0, 8);
		Type = xsSysInfo.substring(16, 18);
		Version = xsSysInfo.substring(18, 20);
		SerialNumber = xsSysInfo.substring(20, 36);
		SignedDate = xsSysInfo.substring(36, 44);
		ExpiredDate = xsSysInfo.substring(44, 52);
		xsFlag = xsSysInfo.substring(52, 54);
		
		// OBU and ESAM IDs, bytes 27-30 and 31-34, are read only when the dump carries them;
		// otherwise their earlier values are kept.
		if(xsSysInfo.length() >= 70){
			ObuId = xsSysInfo.substring(54, 62);
			EsamId = xsSysInfo.substring(62, 70);
		}
		
		// Byte 26 is the same flag byte stored in xsFlag, and its bits are decoded exactly as in
		// setTearFlag.
		if ((SysInfoFile[26] & 2) != 0) {
			TearFlag = "已拆卸";
		} else {
			TearFlag = "未拆卸";
		}

		/* 从低到高第0比特，00：电量充足 01：电量不足 */
		if ((SysInfoFile[26] & 1) != 0) {
			Battery = "电量低";
		} else {
			Battery = "正常";
		}
		MyUtil.writeLog("Battery = " + Battery);
	}
	
	public void setProvider(String mProvider){
		Provider = mProvider;
	}
	public void setType(String mType){
		Type = mType;
	}
	public void setVersion(String mVersion){
		Version = mVersion;
	}
	public void setObuId(String mObuId){
		ObuId = mObuId;
	}
	public void setEsamId(String mEsamId){
		EsamId = mEsamId;
	}
	
	public String getxsSysInfo(){
		// The provider is copied into an 8-byte buffer first filled by MyUtil.memset, so a shorter
		// provider keeps the filled tail and the provider part stays 16 hex characters; ObuId and
		// EsamId are not appended.
		byte[] providerField = new byte[8];
		MyUtil.memset(providerField, 8);
		byte[] bin = MyUtil.stringToByte(Provider);
		System.arraycopy(bin, 0, providerField, 0, bin.length);
		return MyUtil.binToHex(providerField, 0, 8) + Type + Version + SerialNumber + SignedDate + ExpiredDate + xsFlag;
	}
	
	/**
	 * 获取obu内部ID号
	 */
	public String getObuId() {
		return ObuId;
	}
	
	/**
	 * 获取运营商名称
	 */
	public String getProvider(){
		return Provider;
	}
	/**
	 * 获取版本类型
	 */
	public String getType(){
		return Type;
	}
	/**
	 * 获取版本号
	 */
	public String getVersion(){
		return Version;
	}
	/**
	 * 获取序列号
	 */
	public String getSerialNumber(){
		return SerialNumber;
	}
	/**
	 * 获取签发日期 
	 */
	public String getSignedDate(){
		return SignedDate;
	}
	/**
	 * 获取到期日期
	 */
	public String getExpiredDate(){
		return ExpiredDate;
	}
	/**
	 * 获取拆卸标志 【已拆卸/未拆卸】
	 */
	public String getTearFlag(){
		return TearFlag;
	}
	/**
	 * 获取电量标志 【正常/电量低】
	 */
	public String getBattery(){
		return Battery;
	}
	/**
	 * 获取EsamId
	 */
	public String getEsamId() {
		return EsamId;
	}	
}
