/*
 * Parses a server answer into a code and a message, and keeps its data object for subclasses and
 * the game to read. The code and message are public fields. The data is reached only through
 * getDataJSONObject, which throws when the answer had no data object.
 */
package com.bririvik.sdk2.result;

import com.bririvik.sdk2.DontProguard;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A server request's result as the game receives it. The server answers
 * {"code": n, "message": "...", "data": {...}}; code 1 is success.
 */
public class RequestResultData implements DontProguard
{
	public int m_nReqResCode;
	public String m_strReqResMsg;
	public Object m_objExt1;
	public Object m_objExt2;

	private JSONObject m_jObjData;

	public RequestResultData(int nReqResCode, String strReqResMsg)
	{
		m_nReqResCode = nReqResCode;
		m_strReqResMsg = strReqResMsg;
	}

	/** Text that is not the server's JSON gives code -1. */
	public RequestResultData(String strJson)
	{
		try
		{
			JSONObject jObj = new JSONObject(strJson);
			// A missing code is also a parse error and gives -1; the message and data are
			// optional.
			m_nReqResCode = jObj.getInt("code");
			m_strReqResMsg = jObj.optString("message");
			// optJSONObject gives null when data is absent or is not an object.
			m_jObjData = jObj.optJSONObject("data");
		}
		catch (JSONException e)
		{
			m_nReqResCode = -1;
			m_strReqResMsg = "Response JSON data parsing error: " + e.toString();
		}
	}

	public JSONObject getDataJSONObject() throws JSONException
	{
		if (m_jObjData == null)
		{
			throw new JSONException("No data in the result.");
		}
		return m_jObjData;
	}
}
