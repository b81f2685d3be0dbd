/*
 * Loads the game's settings once from a raw JSON resource, found by name in the game's own
 * package, and keeps each value in a public field that the rest of the SDK reads. The constructor
 * does all the work: it looks up the resource ID, reads the whole file as UTF-8 and copies the
 * keys over. Only m_strPushCode is filled in later, from the server.
 */
package com.bririvik.sdk2;

import android.app.Activity;

import com.bririvik.sdk2.util.Utils;

import org.json.JSONObject;

/**
 * The game's settings: the JSON file res/raw/pictosdk_settings.json of the game's package.
 * A missing or unreadable file throws.
 */
public class PictoSDKSettings implements DontProguard
{
	private static final String SETTINGS_RES_NAME = "pictosdk_settings";

	public String m_strServiceCode;
	public String m_strMarketCode;
	public String m_strGameVersion;
	public String m_strLangCode;
	public String m_strBillingModule;
	public String m_strInAppAgentServerAddress;
	public String m_strCouponAgentServerAddress;
	public String m_strPhoneNumber;
	public String m_strMarketAppCode;
	public boolean m_bShowTopStatusBar;
	public boolean m_bDevData;
	public boolean m_bDebugMode;
	public boolean m_bNaverChannelBilling;
	public int m_nIllegalToolCheckLevel;

	/** Given by the server on initialisation. */
	public String m_strPushCode;

	public PictoSDKSettings(Activity activity) throws Exception
	{
		// getIdentifier gives 0 when the game has no such resource, and openRawResource then
		// throws; that is the missing-file case.
		int nResId = activity.getResources().getIdentifier(SETTINGS_RES_NAME,
				"raw", activity.getPackageName());
		JSONObject jObj = new JSONObject(Utils.readText(
				activity.getResources().openRawResource(nResId), "UTF-8"));
		// The four codes are required: getString throws on a missing key, so a file without one of
		// them fails the whole load.
		m_strServiceCode = jObj.getString("serviceCode");
		m_strMarketCode = jObj.getString("marketCode");
		m_strGameVersion = jObj.getString("gameVersion");
		m_strLangCode = jObj.getString("langCode");
		// The remaining keys are optional, and a missing key leaves an empty string, false or 0.
		m_strBillingModule = jObj.optString("billingModule");
		m_strInAppAgentServerAddress = jObj.optString("inAppAgentServerAddress");
		m_strCouponAgentServerAddress = jObj.optString("couponAgentServerAddress");
		m_strPhoneNumber = jObj.optString("phoneNumber");
		m_strMarketAppCode = jObj.optString("marketAppCode");
		m_bShowTopStatusBar = jObj.optBoolean("showTopStatusBar");
		m_bDevData = jObj.optBoolean("devData");
		m_bDebugMode = jObj.optBoolean("debugMode");
		m_bNaverChannelBilling = jObj.optBoolean("naverChannelBilling");
		m_nIllegalToolCheckLevel = jObj.optInt("illegalToolCheckLevel");
	}
}
