/*
 * Classifies 20-character card IDs by their first four characters, the network code, rewrites the
 * 2401 code to 3601, and masks IDs for display. Every check goes through isValidCardId, which logs
 * through XDebug and rejects null or wrong-length IDs. For such IDs the predicates return false
 * and the transforms return their input unchanged. The status map pairs two-digit response codes
 * with their Chinese descriptions.
 */
package etc.obu.util;

import java.util.Map;
import java.util.TreeMap;

public class CardDictionary {
	private static final String TAG = "CardDictionary";
	
	/**
	 * Network codes are compared with the first four characters of an ID; only the two _STRING
	 * constants are public.
	 */
	public static final String CARD_NETCODE_STK_STRING = "3201";
	private static final String CARD_NETCODE_ANHUI = "2201";
	public static final String CARD_NETCODE_GTK_STRING = "3601";
	private static final String CARD_NETCODE_GTK = "2401";
	private static final String CARD_NETCODE_TEST = "0000";
	
	// [状态码:描述]
	private static Map<String, String> mCardStatusMap = new TreeMap<String, String>();
	static {
		// TreeMap keeps the codes in sorted order; code 98 maps to an empty description.
		mCardStatusMap.put("00", "成功");
		mCardStatusMap.put("10", "赣通卡查询错误");
		mCardStatusMap.put("11", "赣通卡已列入黑名单");
		mCardStatusMap.put("12", "赣通卡已挂失");
		mCardStatusMap.put("13", "赣通卡已注销");
		mCardStatusMap.put("14", "密码不符");
		mCardStatusMap.put("15", "该卡不需要延期");
		mCardStatusMap.put("16", "赣通卡不可用");
		mCardStatusMap.put("17", "余额不足");
		mCardStatusMap.put("20", "银行账户不存在");
		mCardStatusMap.put("21", "签约关系已存在");
		mCardStatusMap.put("22", "签约关系不存在");
		mCardStatusMap.put("23", "停止代理");
		mCardStatusMap.put("24", "银行账户状态有误");
		mCardStatusMap.put("25", "流水号重复");
		mCardStatusMap.put("26", "金额不符");
		mCardStatusMap.put("27", "记录数不符");
		mCardStatusMap.put("30", "密钥申请失败");
		mCardStatusMap.put("31", "银行发行失败");
		mCardStatusMap.put("32", "流水号不存在");
		mCardStatusMap.put("33", "发票打印失败");
		mCardStatusMap.put("34", "发票重打印失败");
		mCardStatusMap.put("35", "发票号重复");
		mCardStatusMap.put("36", "充值发票重打印旧票号重复");
		mCardStatusMap.put("37", "终端不存在");
		mCardStatusMap.put("38", "终端不可用");
		mCardStatusMap.put("39", "终端未签到");
		mCardStatusMap.put("40", "不满足一车一卡");
		mCardStatusMap.put("41", "赣通卡已发行");
		mCardStatusMap.put("42", "赣通卡加入黑名单失败");
		mCardStatusMap.put("43", "用户证件不符");
		mCardStatusMap.put("44", "被补卡的原卡号不存在");
		mCardStatusMap.put("45", "联名卡补发失败");
		mCardStatusMap.put("46", "MD5校验不通过");
		mCardStatusMap.put("47", "解密错误");
		mCardStatusMap.put("48", "未找到指定文件");
		mCardStatusMap.put("90", "签到失败");
		mCardStatusMap.put("91", "充值失败");
		mCardStatusMap.put("92", "对账文件解析失败");
		mCardStatusMap.put("93", "伪消费失败");
		mCardStatusMap.put("94", "用户不存在");
		mCardStatusMap.put("95", "存在未结算流水");
		mCardStatusMap.put("96", "赣通卡未列入黑名单");
		mCardStatusMap.put("97", "删除黑名单失败");
		mCardStatusMap.put("98", "");
		mCardStatusMap.put("99", "其它错误");
	}
	
	/**
	 * For IDs that are not 20 characters this returns an empty string, which matches none of the
	 * network code constants.
	 */
	public static String cardIdNetCode(String strCardId) {
		String strNetCode = "";
		if ((strCardId != null) && (strCardId.length() == 20)) {
			strNetCode = strCardId.substring(0, 4);
		}
		
		return strNetCode;
	}
	
	/**
	 * msg only labels the log line, and the ID itself is left unchanged.
	 */
	public static boolean isValidCardId(String strCardId, String msg) {
		boolean isValid = true;
		
		if ((strCardId == null) || (strCardId.length() != 20)) {
			isValid = false;
			logErr(msg + " invalid cardId=" + strCardId);
		}
		
		return isValid;
	}
	
	/**
	 * 网省代码为2401的卡号，转换为以3601开头的卡号
	 */
	public static String transCardGtkNetCode(String strCardId) {
		// Example: "2401" followed by 16 digits becomes "3601" followed by the same 16 digits; any
		// other ID is returned as given.
		String code = strCardId;
		if (isCardGtk(strCardId)) {
			code = CARD_NETCODE_GTK_STRING;
			code += cardIdApply(strCardId);
		}
		return code;
	}
	
	public static boolean isCardGtk(String strCardId) {
		return isValidCardId(strCardId, "isCardGtk")
				&& (cardIdNetCode(strCardId).equals(CARD_NETCODE_GTK));
	}
	
	public static boolean isCardAnhui(String strCardId) {
		return isValidCardId(strCardId, "isCardAnhui")
				&& (cardIdNetCode(strCardId).equals(CARD_NETCODE_ANHUI));
	}
	
	public static boolean isCardGtkString(String strCardId) {
		return isValidCardId(strCardId, "isCardGtk")
				&& (cardIdNetCode(strCardId).equals(CARD_NETCODE_GTK_STRING));
	}
	
	/**
	 * Same check as isCardStk, against the 3201 code.
	 */
	public static boolean isCardStkString(String strCardId) {
		return isCardStk(strCardId);
	}
	
	public static boolean isCardStk(String strCardId) {
		return isValidCardId(strCardId, "isCardStk")
				&& (cardIdNetCode(strCardId).equals(CARD_NETCODE_STK_STRING));
	}
	
	public static boolean isCardTest(String strCardId) {
		return isValidCardId(strCardId, "isCardTest")
				&& (cardIdNetCode(strCardId).equals(CARD_NETCODE_TEST));
	}
	
	/**
	 * Matches one fixed test ID exactly, not just its prefix.
	 */
	public static boolean isCardTest140030(String strCardId) {
		return isValidCardId(strCardId, "isCardTest140030") &&
				(strCardId.equals("00001400000000000030"));
	}
	
	public static String cardIdApply(String strCardId) {
		String strApply = strCardId;
		if (isValidCardId(strCardId, "cardIdApply")) {
			// Drops the four-character network code, leaving the 16-character remainder.
			strApply = strCardId.substring(4, strCardId.length());
		}
		
		return strApply;
	}
	
	public static String cardIdEncrypt(String strCardId) {
		// Outputs of this method and of cardIdTail both contain "***", so passing either back in
		// returns it unchanged.
		if (strCardId.contains("***")) { // 已经加密的，不再加密
			return strCardId;
		}
		
		if (!isValidCardId(strCardId, "cardIdEncrypt")) {
			return strCardId;
		}
		
		// For a 20-character ID the start is 4, so "36011234567890123456" becomes "1234*****3456":
		// the four characters after the network code, five stars, then the last four.
		int startIndex = (strCardId.length() - 16);
		if (startIndex < 0) {
			startIndex = 0;
		}
		String maskedCardId = strCardId.substring(startIndex, startIndex + 4);
		maskedCardId += "*****";
		maskedCardId += strCardId.substring(strCardId.length() - 4,
				strCardId.length());
		return maskedCardId;
	}
	
	public static String cardIdTail(String strCardId) {
		if (isValidCardId(strCardId, "cardIdTail")) {
			// The same example ID becomes "***3456".
			String maskedCardId = "***";
			maskedCardId += strCardId.substring(strCardId.length() - 4,
					strCardId.length());
			return maskedCardId;
		}
		
		return strCardId;
	}
	
	private static void logErr(String msg) {
		XDebug.log_e(TAG, msg);		
	}
}
