/*
 * Formats the current time with a caller-given SimpleDateFormat pattern, building a new formatter
 * per call.
 */
package etc.obu.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class XTimer
{
	public static String datetimeString(String pattern)
	{
		return new SimpleDateFormat(pattern).format(new Date());
	}
}
