/*
 * Shared helpers for plain HTTP calls, stream reading and the SDK's private key-value store. Both
 * public HTTP methods go through openHttp, where a null parameter string means GET and any other
 * means POST. Failures never throw but come back as null. getConfig and setConfig use one
 * SharedPreferences file, so all SDK keys share one name space.
 */
package com.bririvik.sdk2.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Utils
{
	private static final String TAG = "sdk2.util.Utils";

	private static final String CONFIG_FILE_NAME = "pictoSdkConfig";

	/**
	 * The timeout applies both to connecting and to each read, so a stalled request gives up after
	 * about 15 seconds of silence in either phase.
	 */
	private static final int TIMEOUT_MS = 15000;

	public static String openHttpUrl(String strUrl, String strCharset)
	{
		return openHttp(strUrl, null, strCharset);
	}

	/** Posts strParams as an application/x-www-form-urlencoded body. */
	public static String openHttpPostUrl(String strUrl, String strParams,
			String strCharset)
	{
		return openHttp(strUrl, strParams, strCharset);
	}

	/** Gives the response body, or null when the request fails or the status is not 200. */
	private static String openHttp(String strUrl, String strPostParams,
			String strCharset)
	{
		HttpURLConnection conn = null;
		try
		{
			conn = (HttpURLConnection) new URL(strUrl).openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			if (strPostParams != null)
			{
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded; charset=" + strCharset);
				OutputStream out = conn.getOutputStream();
				// The body is encoded in the same charset that the Content-Type header names.
				out.write(strPostParams.getBytes(strCharset));
				out.close();
			}
			// getResponseCode sends the request and waits for the answer. Any status other than
			// 200, including 204, gives null.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				LogUtil.e(TAG, "HTTP " + conn.getResponseCode() + ": " + strUrl);
				return null;
			}

			return readText(conn.getInputStream(), strCharset);
		}
		catch (Exception e)
		{
			LogUtil.e(TAG, "HTTP request failed: " + strUrl, e);
			return null;
		}
		finally
		{
			if (conn != null)
			{
				// disconnect runs on every path, including the early null returns.
				conn.disconnect();
			}
		}
	}

	/** Reads the stream to its end, and closes it. */
	public static String readText(InputStream in, String strCharset) throws IOException
	{
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int nRead;
		// read gives -1 only at the end of the stream, so the loop keeps every byte however the
		// reads are split.
		while ((nRead = in.read(buf)) != -1)
		{
			text.write(buf, 0, nRead);
		}
		in.close();
		// The bytes are decoded all at once at the end, so a multibyte character split across two
		// reads still decodes whole.
		return text.toString(strCharset);
	}

	/** Gives the stored value, or null when there is none. */
	public static String getConfig(Context context, String strKey)
	{
		return context.getSharedPreferences(CONFIG_FILE_NAME,
				Context.MODE_PRIVATE).getString(strKey, null);
	}

	/** A null value removes the key. */
	public static void setConfig(Context context, String strKey, String strValue)
	{
		// commit writes synchronously before it returns, so a getConfig right after it sees the
		// new value.
		context.getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE)
				.edit().putString(strKey, strValue).commit();
	}
}
