/*
 * Converts and checks text values from strings, URLs and JSON. It parses numbers, formats money
 * between cents and yuan with two decimals, and pulls values out of query strings and flat JSON
 * text. It also checks phone and SMS code lengths and turns hex text into GBK strings. Errors are
 * logged through XDebug.log_e with the TAG below, and the method returns a default ("", 0 or
 * "0.00") instead of throwing.
 */
package etc.obu.util;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class XData {
    private static final String TAG = "DataFormatter";

    private static void logErr(String msg) {
        XDebug.log_e(TAG, msg);
    }

    public static boolean strValid(String data) {
        return (data == null || data.length() == 0) ? false : true;
    }

    /**
     * Null, empty or unparsable input gives 0. For example "12a" is logged and yields 0.
     */
    public static int str_to_int(String data) {
        int result = 0;
        if (data != null && data.length() != 0) {
            try {
                result = Integer.parseInt(data);
            } catch (Exception e) {
                logErr("str_to_int s=" + data);
            }
        }
        return result;
    }

    public static String int_to_str(int data) {
        String result = "";
        try {
            result = String.valueOf(data);
        } catch (Exception e) {
            logErr("int_to_str i=" + data);
        }
        return result;
    }

    public static String stringMoneyFormatYuan(String sYuan) {
        String result = "0.00";
        if (sYuan == null || sYuan.length() == 0) {
            logErr("stringMoneyFormatYuan s=" + sYuan);
        } else {
            try {
                // The "0.00" pattern always shows two decimals and rounds half-even by default, so
                // "3.456" gives "3.46" and "5" gives "5.00".
                result = new DecimalFormat("0.00").format(Double.parseDouble(sYuan));
            } catch (Exception e) {
                logErr("stringMoneyFormatYuan s=" + sYuan);
            }
        }
        return result;
    }

    public static String stringMoneyFormatYuan(double data) {
        String result = "0.00";
        try {
            result = new DecimalFormat("0.00").format(data);
        } catch (Exception e) {
            logErr("stringMoneyFormatYuan yuan=" + data);
        }
        return result;
    }

    public static String stringMoneyCentToYuan(int data) {
        String result = "0.00";
        // Dividing by 100.0d keeps the fraction, so 1234 gives 12.34, shown as "12.34", and -5
        // gives "-0.05".
        double yuan = data / 100.0d;
        try {
            result = new DecimalFormat("0.00").format(yuan);
        } catch (Exception e) {
            logErr("stringMoneyCentToYuan cent=" + data);
        }
        return result;
    }

    public static String stringMoneyCentToYuan(String sData) {
        String result = "0.00";
        if (sData == null || sData.length() == 0) {
            return result;
        }
        try {
            // Only whole numbers of cents parse. "12.5" fails parseInt, so the result stays
            // "0.00".
            int data = Integer.parseInt(sData);
            double yuan = data / 100.0d;
            result = new DecimalFormat("0.00").format(yuan);
        } catch (Exception e) {
            logErr("stringMoneyCentToYuan sCent=" + sData);
        }
        return result;
    }

    public static String stringMoneyCentString(int data) {
        String result = "";
        try {
            result = String.valueOf(data);
        } catch (Exception e) {
            logErr("stringMoneyCentString cent=" + data);
        }
        return result;
    }

    public static int stringMoneyYuanToCent(String sData) {
        int result = 0;
        try {
            // Rounding instead of casting absorbs floating error. "0.29" gives 28.999999999999996,
            // which rounds to 29 rather than truncating to 28. A null or non-numeric string gives
            // 0.
            result = (int) Math.round(Double.parseDouble(sData) * 100.0d);
        } catch (Exception e) {
            logErr("stringMoneyYuanToCent s=" + sData);
        }
        return result;
    }

    public static String urlFindValueByKey(String url, String key) {
        try {
            // If there is no '?', indexOf gives -1 and +1 makes it 0, so the whole string is read
            // as the query. The first matching key wins, values are not URL-decoded, and "a?x=1&y"
            // with key "y" returns "".
            for (String pair : url.substring(url.indexOf("?") + 1, url.length()).split("&")) {
                String[] keyvalue = pair.split("=", 2);
                String k = keyvalue[0];
                String v = keyvalue.length > 1 ? keyvalue[1] : "";
                if (k.equals(key)) {
                    return v;
                }
            }
        } catch (Exception e) {
            logErr("urlFindValueByKey url=" + url);
        }
        return "";
    }

    public static String jsonFindValueByKey(String data, String key) {
        try {
            // After quotes and braces are removed, {"a":"x","b":2} becomes a:x,b:2. Splitting on
            // commas and then on the first colon returns "2" for key "b". A pair with no colon
            // throws in the lookup, so the catch returns "".
            data = data.replace("\"", "");
            data = data.replace("{", "");
            data = data.replace("}", "");
            for (String pair : data.substring(0, data.length()).split(",")) {
                String[] keyvalue = pair.split(":", 2);
                String k = keyvalue[0];
                String v = keyvalue[1];
                if (k.equals(key)) {
                    return v;
                }
            }
        } catch (Exception e) {
            logErr("jsonFindValueByKey url=" + data);
        }
        return "";
    }

    public static String jsonGetString(JSONObject jsonObject, String key) {
        String result = "";
        try {
            // A missing key returns "". It is logged unless the key is empty or is "valid_from".
            if (jsonObject.has(key)) {
                result = jsonObject.getString(key);
            } else if (strValid(key) && !key.equals("valid_from")) {
                logErr("jsonGetString key(" + key + ") not found");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (result == null) {
            result = "";
        }
        return result;
    }

    public static String historyDateFormat(String data) {
        try {
            // Replaces every 'T' with a space and removes the "+0800" offset. A null input is
            // caught and returned as null.
            String result = data.replace("T", " ");
            return result.replace("+0800", "");
        } catch (Exception e) {
            logErr("historyDateFormat str=" + data);
            return data;
        }
    }

    public static String stringFillRight(String data, int len) {
        int nsize = 0;
        if (data != null) {
            try {
                nsize = data.length();
            } catch (Exception e) {
                logErr("stringFillRight str=" + data);
                return data;
            }
        }
        // Pads on the right with '0' until the length reaches len, so "12" with len 5 becomes
        // "12000". Longer strings are not cut. A null input is treated as "", but stays null when
        // len is 0 or less.
        while (nsize < len) {
            StringBuffer sb = new StringBuffer();
            sb.append(data == null ? "" : data).append("0");
            data = sb.toString();
            nsize = data.length();
        }
        return data;
    }

    public static byte[] getRadomBytes(int len) {
        byte[] nbs = new byte[len];
        for (int i = 0; i < len; i++) {
            // Every byte is set to the code of the character '0' (0x30). A negative len throws
            // NegativeArraySizeException.
            nbs[i] = "0".getBytes()[0];
        }
        return nbs;
    }

    public static String getRadomString(int len) {
        String str = "0";
        byte[] nbs = new byte[len];
        for (int i = 0; i < len; i++) {
            nbs[i] = "0".getBytes()[0];
        }
        try {
            // The result is len '0' characters. The fallback "0" is used only if UTF-8 is
            // unsupported.
            return new String(nbs, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return str;
        }
    }

    public static boolean isMobileNo(String mobileNo) {
        // A byte count equal to the character count means each character takes one byte in the
        // default charset. The length must be 8 to 12 inclusive.
        if (mobileNo == null || mobileNo.getBytes().length != mobileNo.length() || mobileNo.getBytes().length < 8 || mobileNo.getBytes().length > 12) {
            return false;
        }
        return true;
    }

    public static boolean isSmsCode(String smsCode) {
        // Accepts only codes that are exactly 6 bytes in the default charset.
        if (smsCode == null || smsCode.getBytes().length != 6) {
            return false;
        }
        return true;
    }

    public static String gbk2Unicode(String str) {
        try {
            // Each two hex digits become one byte, so "7F20" gives 0x7F, 0x20, and these bytes are
            // decoded as GBK. An odd length or a non-hex digit is caught, and the input is
            // returned unchanged.
            byte[] b = new byte[(str.length() / 2)];
            int i = 0;
            int j = 0;
            while (i < str.length()) {
                b[j] = Integer.decode("0X" + str.substring(i, i + 2)).byteValue();
                i += 2;
                j++;
            }
            return new String(b, "gbk");
        } catch (Exception e) {
            e.printStackTrace();
            return str;
        }
    }

}
