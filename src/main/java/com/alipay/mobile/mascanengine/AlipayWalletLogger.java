/*
 * Static logging facade over the shared trace logger. Each method prefixes the tag with "[Scan]"
 * and forwards it to the matching level: verbose, debug, info, warn or error. The overloads take a
 * message, a throwable, or both.
 */
package com.alipay.mobile.mascanengine;

import com.alipay.mobile.common.logging.api.LoggerFactory;
import com.alipay.mobile.common.logging.util.LoggingUtil;

/**
 * 日志输出类
 */
public class AlipayWalletLogger {

	public static final String TAG_PRE = "[Scan]";

	public static void v(String tag, String msg) {
		LoggerFactory.getTraceLogger().verbose(TAG_PRE + tag, msg);
	}

	public static void d(String tag, String msg) {
		LoggerFactory.getTraceLogger().debug(TAG_PRE + tag, msg);
	}

	/**
	 * Long-name alias that goes through d, so both names produce identical debug output.
	 */
	public static void debug(String tag, String msg) {
        d(tag, msg);
    }

	public static void i(String tag, String msg) {
		LoggerFactory.getTraceLogger().info(TAG_PRE + tag, msg);
	}

	public static void w(String tag, String msg) {
		LoggerFactory.getTraceLogger().warn(TAG_PRE + tag, msg);
	}

	public static void w(String tag, String msg, Throwable tx) {
		LoggerFactory.getTraceLogger().warn(TAG_PRE + tag, msg, tx);
	}

	public static void w(String tag, Throwable tx) {
		LoggerFactory.getTraceLogger().warn(TAG_PRE + tag, tx);
	}

	public static void e(String tag, String msg) {
		LoggerFactory.getTraceLogger().error(TAG_PRE + tag, msg);
	}

	public static void e(String tag, String msg, Throwable tx) {
		LoggerFactory.getTraceLogger().error(TAG_PRE + tag, msg, tx);
	}

	/**
	 * Long-name alias for the message-only e overload.
	 */
	public static void error(String tag, String msg) {
	    e(tag, msg);
	}
	
	public static void e(String tag, Throwable tx) {
		LoggerFactory.getTraceLogger().error(TAG_PRE + tag, tx);
	}
	
	public static boolean isDebuggable() {
		// A null argument is passed, so no Context is available to the debuggable check.
		return LoggingUtil.isDebuggable(null);
	}
}
