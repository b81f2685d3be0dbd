/*
 * Wraps android.util.Log so that every SDK log line is dropped unless m_bShowLog is true, and it
 * starts false.
 */
package com.bririvik.sdk2.util;

import android.util.Log;

public class LogUtil
{
	public static boolean m_bShowLog = false;

	public static void d(String strTag, String strMsg)
	{
		if (m_bShowLog)
		{
			Log.d(strTag, strMsg);
		}
	}

	public static void e(String strTag, String strMsg)
	{
		if (m_bShowLog)
		{
			Log.e(strTag, strMsg);
		}
	}

	public static void e(String strTag, String strMsg, Throwable tr)
	{
		if (m_bShowLog)
		{
			Log.e(strTag, strMsg, tr);
		}
	}
}
