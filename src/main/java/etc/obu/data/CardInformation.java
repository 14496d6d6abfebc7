/*
 * Carries the card's issue data and balance as public strings, filled in from a CpuCardInfo.
 */
package etc.obu.data;

import com.lannovio.bluetooth.manage.CpuCardInfo;

/**
 * 用户卡信息：发行信息(0015文件)与余额
 */
public class CardInformation {
	public String Provider;				/* 发卡方标识 */
	public String CardType;				/* 卡片类型 */
	public String CardVersion;			/* 卡片版本号 */
	public String CardID;				/* 卡片网络编号+内部编号 */
	public String SignedDate;			/* 启用日期 */
	public String ExpiredDate;			/* 到期日期 */
	public String LicencePlateNumber;	/* 车牌号码 */
	public String UserType;				/* 用户类型 */
	public String PlateColor;			/* 车牌颜色 */
	public String VehicleModel;			/* 车型 */
	public String Balance;				/* 余额(分) */

	/**
	 * Copies eleven field references and leaves out CpuCard, Uid and Money; a later init on the
	 * source does not clear these, because init assigns new strings.
	 */
	public void setCpuCardInfo(CpuCardInfo info) {
		Provider = info.Provider;
		CardType = info.CardType;
		CardVersion = info.CardVersion;
		CardID = info.CardID;
		SignedDate = info.SignedDate;
		ExpiredDate = info.ExpiredDate;
		LicencePlateNumber = info.LicencePlateNumber;
		UserType = info.UserType;
		PlateColor = info.PlateColor;
		VehicleModel = info.VehicleModel;
		Balance = info.Balance;
	}
}
