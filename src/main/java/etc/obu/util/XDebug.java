/*
 * Wraps Android logging for the utilities. log_i, log_e and log_w write to logcat and also append
 * "[tag] msg" to the file log through XLogger. log_d and print write to logcat only, and print
 * always uses the tag "goetc". test emits one message at each level.
 */
package etc.obu.util;

import android.util.Log;

public class XDebug {
	public static void testThread() {
		new Thread(new Runnable() {
			@Override
			public void run() {

			}
		}).start();
	}
	
	public static void test() {
		XDebug.print("Debug: print");
		
		XDebug.log_d("Debug", "debug");

		XDebug.log_i("Debug", "info");

		XDebug.log_w("Debug", "warn");

		XDebug.log_e("Debug", "error");
	}

	private static final String TAG = "XDebugger";
	
	private void logOut(String msg) {
		log_i(TAG, msg);
	}
	
	private void logErr(String msg) {
		log_e(TAG, msg);
	}

	// 获取当前类类型
	protected Class<?> theClass(){return XDebug.class;}
	
	// 普通打印方法
	public static void print(String msg)
	{
		Log.i("goetc", msg);
	}
	
	// 普通打印方法
	public static void log_d(String tag, String msg) {
		Log.d(tag, msg);
	}
	public static void log_i(String tag, String msg) {
		Log.i(tag, msg);
		XLogger.logOut("[" + tag + "] " + msg);
	}
	public static void log_e(String tag, String msg) {
		Log.e(tag, msg);
		XLogger.logErr("[" + tag + "] " + msg);
	}
	public static void log_w(String tag, String msg) {
		Log.w(tag, msg);
		XLogger.logWarning("[" + tag + "] " + msg);
	}
	
	// 获取当前方法名
	public static String getMethodName()
	{
		// Index 0 is getStackTrace and index 1 is this method, so index 2 names the method that
		// called getMethodName.
		String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();
		String result = methodName + "() ";
		return result;
	}	
}
