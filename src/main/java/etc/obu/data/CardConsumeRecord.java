/*
 * Keeps one record as hex text: the read response minus its last four characters.
 */
package etc.obu.data;

/**
 * 用户卡复合消费文件(0019文件)的一条记录
 */
public class CardConsumeRecord {
	private String Record;	/* 记录内容 */

	/**
	 * 解析读记录的应答(记录+状态字)，无记录内容返回false
	 */
	public boolean parseFromString(String response) {
		if (response == null || response.length() <= 4) {
			return false;
		}
		Record = response.substring(0, response.length() - 4);
		return true;
	}
	public String getRecord() {
		return Record;
	}
}
