/*
 * Holds the fields of a load-initialize response as hex text; the TAC is stored separately after
 * the card write.
 */
package etc.obu.data;

/**
 * 圈存结果：圈存初始化(8050)的应答与写卡(8052)返回的TAC
 */
public class CreditForLoadResult {
	private String OldMoney;	/* 旧余额 4字节 */
	private String PaySerial;	/* 联机交易序号 2字节 */
	private String Rand;		/* 伪随机数 4字节 */
	private String Mac1;		/* MAC1 4字节 */
	private String Tac;			/* TAC 4字节 */

	/**
	 * 解析圈存初始化应答：旧余额(4)+联机交易序号(2)+密钥版本(1)+算法标识(1)+伪随机数(4)+MAC1(4)
	 */
	public boolean parseFromString(String response) {
		if (response == null || response.length() < 32) {
			return false;
		}
		OldMoney = response.substring(0, 8);
		PaySerial = response.substring(8, 12);
		// Characters 12–15, the key version and algorithm id, are skipped;
		// 000003E8000101001A2B3C4D5E6F7081 gives OldMoney 000003E8, Rand 1A2B3C4D and Mac1
		// 5E6F7081.
		Rand = response.substring(16, 24);
		Mac1 = response.substring(24, 32);
		return true;
	}
	public void creditSetTac(String tac) {
		Tac = tac;
	}
	public String creditGetOldMoney() {
		return OldMoney;
	}
	public String creditGetPaySerial() {
		return PaySerial;
	}
	public String creditGetRand() {
		return Rand;
	}
	public String creditGetMac1() {
		return Mac1;
	}
	public String creditGetTac() {
		return Tac;
	}
}
