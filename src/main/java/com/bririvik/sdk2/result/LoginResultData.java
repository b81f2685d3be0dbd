/*
 * Adds the login outcome to a request result. The JSON constructor lets the base class parse the
 * code, message and data, then builds LoginData from the data object only when the code is 1. The
 * other constructor and the setters build results that no server answer produced, such as a page
 * closed early.
 */
package com.bririvik.sdk2.result;

import com.bririvik.sdk2.login.LoginData;

import org.json.JSONObject;

/**
 * A login request's result. m_nReqResCode is the server's answer; m_nProcResCode is 1 only when
 * the result carries a usable login in m_loginData.
 */
public class LoginResultData extends RequestResultData
{
	public int m_nType;
	public int m_nProcResCode;
	public LoginData m_loginData;

	public LoginResultData(int nType)
	{
		super(0, null);
		m_nType = nType;
	}

	public LoginResultData(int nType, String strJson)
	{
		super(strJson);
		m_nType = nType;

		// Any other code leaves m_loginData null and m_nProcResCode at 0.
		if (m_nReqResCode != 1)
		{
			return;
		}
		try
		{
			JSONObject jObjData = getDataJSONObject();
			LoginData loginData = new LoginData();
			loginData.m_nUserIdx = jObjData.getInt("userIdx");
			loginData.m_nAccountType = jObjData.getInt("accountType");
			loginData.m_strPictoToken = jObjData.getString("loginToken");
			// A null default keeps a missing linked ID as null rather than an empty string.
			loginData.m_strConnGpId = jObjData.optString("connGpId", null);
			loginData.m_strConnFbId = jObjData.optString("connFbId", null);
			m_loginData = loginData;
			m_nProcResCode = 1;
		}
		catch (Exception e)
		{
			// A code-1 answer that lacks userIdx, accountType or loginToken ends here with
			// m_nProcResCode -1, while m_nReqResCode stays 1.
			setErrorMsg(-1, "Response JSON data parsing error: " + e.toString());
		}
	}

	/** An error that the server gave, or that kept the request from reaching it. */
	public LoginResultData setServerErrorMsg(int nReqResCode, String strMsg)
	{
		m_nReqResCode = nReqResCode;
		m_strReqResMsg = strMsg;
		return this;
	}

	/** An error in handling the server's answer. */
	public LoginResultData setErrorMsg(int nProcResCode, String strMsg)
	{
		// Both error setters write into the same m_strReqResMsg, so the later call's message wins.
		m_nProcResCode = nProcResCode;
		m_strReqResMsg = strMsg;
		return this;
	}

	public LoginResultData setSuccessData()
	{
		m_nReqResCode = 1;
		m_nProcResCode = 1;
		return this;
	}
}
