/*
 * Holds a CPU card's reset, issue and balance data as public fields, and init sets them all back
 * to empty, false or zero.
 */
package com.lannovio.bluetooth.manage;

/**
 * CPU卡信息：复位信息、发行信息(0015文件)与余额
 */
public class CpuCardInfo {
	public boolean CpuCard;
	public String Uid;
	public String Provider;
	public String LicencePlateNumber;
	public String CardType;
	public String CardVersion;
	public String CardID;
	public String SignedDate;
	public String ExpiredDate;
	public String UserType;
	public String PlateColor;
	public String VehicleModel;
	public String Balance;
	public int Money;

	/**
	 * Clears both the Balance text and Money; without a call to init, a reused instance keeps its
	 * old values.
	 */
	public void init() {
		CpuCard = false;
		Uid = "";
		Provider = "";
		LicencePlateNumber = "";
		CardType = "";
		CardVersion = "";
		CardID = "";
		SignedDate = "";
		ExpiredDate = "";
		UserType = "";
		PlateColor = "";
		VehicleModel = "";
		Balance = "";
		Money = 0;
	}
}
