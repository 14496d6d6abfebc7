/*
 * Appends timestamped log lines to text files on external storage. logErr, logOut and logWarning
 * add an "e | ", "i | " or "w | " prefix and write to goetc.txt. logDump and logTest write
 * unprefixed lines to their own files. Each call checks the file size, then opens, appends and
 * closes the file.
 */
package etc.obu.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class XLogger
{
	public static void logErr(String log)
	{
		doLog("e | " + log, "e");
	}
	
	public static void logOut(String log)
	{
		doLog("i | " + log, "i");
	}
	
	public static void logWarning(String log)
	{
		doLog("w | " + log, "w");
	}
	
	public static void logDump(String log)
	{
		String filename = "/mnt/sdcard/goetc_dump.txt";
		doLog(filename, log, "");
	}
	
	public static void logTest(String log)
	{
		String filename = "/mnt/sdcard/goetc_test.txt";
		doLog(filename, log, "");
	}
	
	private static void doLog(String log, String type)
	{
		String filename = "/mnt/sdcard/goetc.txt";
	    doLog(filename, log, type);
	}
	
	private static void doLog(String filename, String log, String type)
	{
		File f = new File(filename);
		if (f.exists() && f.isFile())
		{
			// Once the file exceeds 1024 * 1024 bytes, it is deleted so the next write starts a
			// fresh file.
			float maxKBs = 1024;
			if (f.length() > (maxKBs * 1024))
					f.delete();
		}
		
		try
		{
			String wstr;
			// An empty log writes only a line break without a timestamp. A null log throws
			// NullPointerException, which this catch does not handle.
			if (log.length() > 0)
			{
				String sDate = XTimer.datetimeString("yyyy/MM/dd HH:mm:ss.SSS");
				String sTime = "<" + sDate + "> ";
				wstr = sTime + log + "\r\n";
			}
			else
			{
				wstr = "\r\n";
			}
			
			// Append mode creates the file if needed and keeps earlier lines. The finally block
			// closes the writer even if the write fails.
			FileWriter fw = new FileWriter(filename , true);
			try
			{
				fw.write(wstr);
				fw.flush();
			}
			finally
			{
				fw.close();
			}
		}
		catch (IOException e) {
		  e.printStackTrace();
		}
	}
}
