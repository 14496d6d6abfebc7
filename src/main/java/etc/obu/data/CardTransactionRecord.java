/*
 * Parses the fixed layout of one transaction-detail record, given as a hex read response, into
 * getters.
 */
package etc.obu.data;

/**
 * 用户卡交易明细(0018文件)的一条记录，23字节
 */
public class CardTransactionRecord {
	private String SerialNo;	/* 交易序号 2字节 */
	private int Amount;			/* 交易金额(分) 4字节 */
	private String TransType;	/* 交易类型 02：圈存 06：消费 */
	private String TerminalNo;	/* 终端机编号 6字节 */
	private String TransDate;	/* 交易日期 yyyyMMdd */
	private String TransTime;	/* 交易时间 HHmmss */

	/**
	 * 解析读记录的应答(记录+状态字)，记录不足23字节返回false
	 */
	public boolean parseFromString(String response) {
		// 46 hex characters are the 23 record bytes; a status word after them is ignored.
		if (response == null || response.length() < 46) {
			return false;
		}
		SerialNo = response.substring(0, 4);
		// Characters 4–9 are skipped; the amount is 4 bytes of hex read as unsigned and then cast,
		// so 000001F4 gives 500.
		Amount = (int) Long.parseLong(response.substring(10, 18), 16);
		TransType = response.substring(18, 20);
		TerminalNo = response.substring(20, 32);
		TransDate = response.substring(32, 40);
		TransTime = response.substring(40, 46);
		return true;
	}
	public String getSerialNo() {
		return SerialNo;
	}
	public int getAmount() {
		return Amount;
	}
	public String getTransType() {
		return TransType;
	}
	public String getTerminalNo() {
		return TerminalNo;
	}
	public String getTransDate() {
		return TransDate;
	}
	public String getTransTime() {
		return TransTime;
	}
}
