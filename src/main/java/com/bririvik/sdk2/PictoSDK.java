/*
 * Holds the SDK's process-wide state in one lazily created singleton and exposes it to the game.
 * initSettings must run first: it stores the host activity and handler, loads PictoSDKSettings,
 * and starts building the device ID on a background thread. Most getters and setters read or write
 * that settings object, so calling them before initSettings succeeds throws a
 * NullPointerException. Server requests run on worker threads and report back by sending a Message
 * to the stored handler, with a RequestResultData as obj. The device ID is made once per process,
 * persisted in config, and reused after that.
 */
package com.bririvik.sdk2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;

import com.bririvik.sdk2.activity.IntroActivity;
import com.bririvik.sdk2.activity.TermsActivity;
import com.bririvik.sdk2.activity.WebViewActivity;
import com.bririvik.sdk2.def.PictoSDKDefine;
import com.bririvik.sdk2.defender.CryptoManager;
import com.bririvik.sdk2.defender.IllegalToolDetector;
import com.bririvik.sdk2.gcm.PictoGCM;
import com.bririvik.sdk2.login.LoginProcessManager;
import com.bririvik.sdk2.result.RequestResultData;
import com.bririvik.sdk2.store.StoreManager;
import com.bririvik.sdk2.util.LogUtil;
import com.bririvik.sdk2.util.Utils;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;



public class PictoSDK implements DontProguard
{
	private static final String SDK_VERSION = "1.0.2";

	private static final String TAG = "sdk2.Main";

	/**
	 * Created on the first getInstance call and never replaced, so every caller shares the same
	 * settings, handler and cached device ID.
	 */
	private static PictoSDK m_instance = null;

	private PictoSDKSettings m_pictoSDKSettings;
	private LoginProcessManager m_loginProcessManager;

	private Activity m_mainActivity;
	private Handler m_mainHandler;

	/**
	 * Set to true only by requestInitialize, after a successful response whose pushCode was
	 * parsed; nothing here resets it.
	 */
	private boolean m_bInit;

	/**
	 * Filled only through setGoogleMarketReferrer; it stays null until that is called.
	 */
	private String m_strGoogleMarketReferrer;

	private IllegalToolDetector m_objIllegalToolDetector;


	private PictoSDK()
	{
	}

	/**
	 * The method is synchronized, so two threads racing on the first call still get one instance.
	 */
	public static synchronized PictoSDK getInstance()
	{
		if (m_instance == null)
		{
			m_instance = new PictoSDK();
		}
		return m_instance;
	}


	/**
	 * Each call replaces the activity and handler, but the settings, login manager and detector
	 * are built only on the first successful call. If the settings constructor throws, it returns
	 * null and creates nothing else, so a later call retries. Otherwise it returns getSDKVer(),
	 * which is an empty string in debug mode.
	 */
	public String initSettings(Activity activity, Handler handler)
	{
		m_mainActivity = activity;
		m_mainHandler = handler;

		if (m_pictoSDKSettings == null)
		{
			try
			{
				m_pictoSDKSettings = new PictoSDKSettings(activity);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return null;
			}
		}

		if (m_pictoSDKSettings.m_bDebugMode)
		{
			LogUtil.m_bShowLog = true;
		}

		// Making the device ID may wait for Wi-Fi, so it runs off the main thread.
		new Thread(new Runnable()
		{
			public void run()
			{
				getDeviceId(m_mainActivity);
			}
		}).start();

		if (m_loginProcessManager == null)
		{
			m_loginProcessManager = new LoginProcessManager(activity);
		}

		// The detector is created only for a non-zero check level, so with level 0
		// getRunningIllegalTool returns null.
		if (m_objIllegalToolDetector == null &&
				m_pictoSDKSettings.m_nIllegalToolCheckLevel != 0)
		{
			m_objIllegalToolDetector = new IllegalToolDetector(m_mainActivity,
					m_pictoSDKSettings.m_nIllegalToolCheckLevel);
		}

		

		Log.d(TAG, "PictoSDK2:" + getSDKVer() + ", Billing:"
				+ getBillingModuleVersion());

		return getSDKVer();
	}

	public void setMainActivity(Activity activity)
	{
		m_mainActivity = activity;
	}

	public boolean isSettingLoaded()
	{
		return m_pictoSDKSettings != null;
	}

	/**
	 * Needs initSettings first, since the worker thread reads the settings, activity and handler.
	 * Every outcome ends in one message with what 1, whose obj is a RequestResultData. A null HTTP
	 * result gives code 2. A result with code 1 is parsed further. Any other code is passed on as
	 * returned.
	 */
	public void requestInitialize()
	{
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				String strUrl = PictoSDKDefine.BASE_URL
						+ "/sdk/service/check.php" + "?serviceCode="
						+ m_pictoSDKSettings.m_strServiceCode + "&market="
						+ m_pictoSDKSettings.m_strMarketCode + "&version="
						+ m_pictoSDKSettings.m_strGameVersion + "&package="
						+ m_mainActivity.getPackageName();
				String result = Utils.openHttpUrl(strUrl, "UTF-8");
				RequestResultData reqResData = null;
				LogUtil.d(TAG, "Initialize result:" + result);

				if (result == null)
				{
					reqResData = new RequestResultData(
							2,
							"Network error.");
				}
				else
				{

					reqResData = new RequestResultData(result);

					if (reqResData.m_nReqResCode == 1)
					{
						try
						{
							JSONObject jObjData = reqResData.getDataJSONObject();

							// When the response has no versionCheck block, m_objExt1 defaults to 1
							// and m_objExt2 stays unset.
							JSONObject jObjVerCheck = jObjData
									.optJSONObject("versionCheck");
							if (jObjVerCheck != null)
							{
								reqResData.m_objExt1 = jObjVerCheck
										.getInt("status");
								reqResData.m_objExt2 = jObjVerCheck
										.getString("downUrl");
							}
							else
							{
								reqResData.m_objExt1 = 1;
							}

							// getString throws if pushCode is missing. That replaces the result
							// with code -1 and skips setting m_bInit, so the SDK counts as
							// initialized only with a push code.
							m_pictoSDKSettings.m_strPushCode = jObjData
									.getString("pushCode");

							m_bInit = true;

							// PictoGCM.forceInitialize is posted to the handler's thread rather
							// than called on this worker thread.
							m_mainHandler.post(new Runnable()
							{
								public void run()
								{
									PictoGCM.forceInitialize();
								}
							});
						}
						catch (JSONException e)
						{
							reqResData = new RequestResultData(
									-1,
									"Response JSON data parsing error: "
											+ e.toString());

						}
					}
				}

				Message msg = m_mainHandler.obtainMessage(
						1, reqResData);
				m_mainHandler.sendMessage(msg);
			}
		});

		thread.start();
	}

	public boolean isInit()
	{
		return m_bInit;
	}

	public LoginProcessManager getLoginManager()
	{
		return m_loginProcessManager;
	}

	/**
	 * In debug mode this returns an empty string instead of the version constant, so the log line
	 * and initSettings' return value show no version.
	 */
	public String getSDKVer()
	{
		if (m_pictoSDKSettings.m_bDebugMode)
		{
			return "";
		}
		return SDK_VERSION;
	}

	/**
	 * Maps the billing module code to a class name, loads that class by reflection and calls its
	 * static no-argument getVersion. It returns that version plus "_" and the module code, for
	 * example "3.1_GG" if getVersion returned "3.1". An unmatched code leaves the class name null,
	 * so Class.forName throws. That exception, a missing class or a failed call is only logged,
	 * and the method returns null.
	 */
	public String getBillingModuleVersion()
	{
		String strClsName = null;
		String strBillingModuleVersion = null;

		if (""
				.equals(m_pictoSDKSettings.m_strBillingModule))
		{
			strClsName = "com.bririvik.sdk2.iab.activity.AmazonBillingActivity";
		}
		else if ("GG"
				.equals(m_pictoSDKSettings.m_strBillingModule))
		{
			strClsName = "com.bririvik.sdk2.iab.activity.GoogleBillingActivity";
		}
		else if (""
				.equals(m_pictoSDKSettings.m_strBillingModule))
		{
			strClsName = "com.bririvik.sdk2.iab.activity.NaverBillingActivity";
		}
		else if (""
				.equals(m_pictoSDKSettings.m_strBillingModule))
		{
			strClsName = "com.bririvik.sdk2.iab.activity.KtBillingActivity";
		}
		else if (""
				.equals(m_pictoSDKSettings.m_strBillingModule))
		{
			strClsName = "com.bririvik.sdk2.iab.activity.LgtBillingActivity";
		}
		else if (""
				.equals(m_pictoSDKSettings.m_strBillingModule))
		{
			strClsName = "com.bririvik.sdk2.iab.activity.SktBillingActivity";
		}

		try
		{
			Class<?> billingCls = Class.forName(strClsName);
			Method m = billingCls.getMethod("getVersion");
			strBillingModuleVersion = ((String) m.invoke(null))
					+ "_" + m_pictoSDKSettings.m_strBillingModule;
		}
		catch (Exception e)
		{
			LogUtil.e(TAG, "Billing library is not exist:" + e.toString());
		}

		return strBillingModuleVersion;
	}

	public Activity getMainActivity()
	{
		return m_mainActivity;
	}

	public Handler getMainHandler()
	{
		return m_mainHandler;
	}

	public String getServiceCode()
	{
		return m_pictoSDKSettings.m_strServiceCode;
	}

	public String getMarketCode()
	{
		return m_pictoSDKSettings.m_strMarketCode;
	}

	public String getGameVersion()
	{
		return m_pictoSDKSettings.m_strGameVersion;
	}

	/**
	 * Changes the shared PictoSDKDefine.BASE_URL, so every request built afterwards, in any class
	 * reading it, goes to the chosen server.
	 */
	public void setTestValues(boolean bRealServer, String strServiceCode,
			String strMarketCode, String strGameVersion)
	{
		if (bRealServer)
		{
			PictoSDKDefine.BASE_URL = "https://api.gameservice.example";
		}
		else
		{
			PictoSDKDefine.BASE_URL = "http://staging.gameservice.example";
		}
		m_pictoSDKSettings.m_strServiceCode = strServiceCode;
		m_pictoSDKSettings.m_strMarketCode = strMarketCode;
		m_pictoSDKSettings.m_strGameVersion = strGameVersion;
	}

	public String getLangCode()
	{
		return m_pictoSDKSettings.m_strLangCode;
	}

	/**
	 * Unlike requestInitialize, this calls PictoGCM.forceInitialize directly on the caller's
	 * thread.
	 */
	public void setLangCode(String strLangCode)
	{
		m_pictoSDKSettings.m_strLangCode = strLangCode;
		PictoGCM.forceInitialize();
	}

	public String getPushCode()
	{
		return m_pictoSDKSettings.m_strPushCode;
	}

	/**
	 * The first matching branch wins, so "GG" gives 4 and a market code matching none of the
	 * branches gives 0.
	 */
	public int getGcmChannelType()
	{
		int nType = 0;
		if (""
				.equals(m_pictoSDKSettings.m_strMarketCode))
		{
			nType = 1;
		}
		else if (""
				.equals(m_pictoSDKSettings.m_strMarketCode))
		{
			nType = 2;
		}
		else if (""
				.equals(m_pictoSDKSettings.m_strMarketCode))
		{
			nType = 3;
		}
		else if ("GG"
				.equals(m_pictoSDKSettings.m_strMarketCode))
		{
			nType = 4;
		}
		else if (""
				.equals(m_pictoSDKSettings.m_strMarketCode))
		{
			nType = 5;
		}
		else if (""
				.equals(m_pictoSDKSettings.m_strMarketCode))
		{
			nType = 6;
		}
		return nType;
	}

	public String getInAppAgentServerAddress()
	{
		return m_pictoSDKSettings.m_strInAppAgentServerAddress;
	}

	public String getCouponAgentServerAddress()
	{
		return m_pictoSDKSettings.m_strCouponAgentServerAddress;
	}

	public boolean isShowTopStatusBar()
	{
		return m_pictoSDKSettings.m_bShowTopStatusBar;
	}

	public boolean isDevData()
	{
		return m_pictoSDKSettings.m_bDevData;
	}

	public boolean isDebugMode()
	{
		return m_pictoSDKSettings.m_bDebugMode;
	}

	public String getPhoneNumber()
	{
		return m_pictoSDKSettings.m_strPhoneNumber;
	}

	public void setPhoneNumber(String strPhoneNumber)
	{
		m_pictoSDKSettings.m_strPhoneNumber = strPhoneNumber;
	}

	public int getIllegalToolCheckLevel()
	{
		return m_pictoSDKSettings.m_nIllegalToolCheckLevel;
	}

	public boolean isNaverChannelBilling()
	{
		return m_pictoSDKSettings.m_bNaverChannelBilling;
	}

	public String getGoogleMarketReferrer()
	{
		return m_strGoogleMarketReferrer;
	}

	public void setGoogleMarketReferrer(String strGoogleMarketReferrer)
	{
		m_strGoogleMarketReferrer = strGoogleMarketReferrer;
	}

	public String getMarketAppCode()
	{
		return m_pictoSDKSettings.m_strMarketAppCode;
	}

	public void setMarketAppCode(String strMarketAppCode)
	{
		m_pictoSDKSettings.m_strMarketAppCode = strMarketAppCode;
	}

	private String m_strDeviceId;

	/**
	 * Synchronized, so the background thread started by initSettings and any other caller share
	 * one computed value. A caller arriving while the first computation runs blocks until it
	 * finishes, which can take seconds while Wi-Fi is switched on.
	 */
	public synchronized String getDeviceId(Context context)
	{
		if (m_strDeviceId == null)
		{
			m_strDeviceId = createDeviceId(context);
		}

		return m_strDeviceId;
	}

	public PictoSDKSettings getSettings()
	{
		return m_pictoSDKSettings;
	}


	public String getRunningIllegalTool() throws FileNotFoundException
	{
		return (m_objIllegalToolDetector != null ? m_objIllegalToolDetector
				.getRunningTool() : null);
	}


	/**
	 * Passes 0 as the studio logo resource and zero width and height weights.
	 */
	public void showIntroLogoActivity(int nAgencyType)
	{
		IntroActivity.showIntroLogoActivity(nAgencyType, 0, 0.0f, 0.0f);
	}

	public void showIntroLogoActivity(int nAgencyType, int nStudioLogoResId,
			float fStudioLogoWidthWeight, float fStudioLogoHeightWeight)
	{
		IntroActivity.showIntroLogoActivity(nAgencyType, nStudioLogoResId,
				fStudioLogoWidthWeight, fStudioLogoHeightWeight);
	}

	public void showIntroRatingsActivity(String strRatingsAgeType,
			int nRatingsContentsFlags)
	{
		IntroActivity.showIntroRatingsActivity(strRatingsAgeType,
				nRatingsContentsFlags);
	}

	public boolean showTermsActivity()
	{
		return TermsActivity.showTermsActivity();
	}

	public void deleteTermsAgreement()
	{
		TermsActivity.deleteTermsAgreement();
	}

	public void showOpeningNoticeActivity(boolean bIgnoreOnceADay)
	{
		WebViewActivity.showNoticeWebViewActivity(
				1, bIgnoreOnceADay);
	}

	public void showNoticeActivity(boolean bIgnoreOnceADay)
	{
		WebViewActivity.showNoticeWebViewActivity(
				2, bIgnoreOnceADay);
	}

	public void requestVerifyCoupon(String strCouponCode)
	{
		StoreManager.requestVerifyCoupon(m_mainActivity, strCouponCode);
	}

	public void showCommonWebViewActivity(String strUrl)
	{
		WebViewActivity.showCommonWebViewActivity(strUrl,
				214);
	}

	/**
	 * ins is appended as given directly after the path, so it must bring its own leading
	 * separator. Only referrer is encoded. For example, ins "?a=1" and referrer "x y" give
	 * ".../sdk/cross/list.php?a=1&referrer=x%20y".
	 */
	public String getCrossEventURL(String ins, String referrer)
	{

		String strUrl = PictoSDKDefine.BASE_URL
				+ "/sdk/cross/list.php";


		String strParams = ins
				+ "&referrer=" + Uri.encode(referrer);

		strUrl += strParams;

		return strUrl;
	}

	/**
	 * Sends the same parameter string as getCrossEventURL, as a POST body, from a worker thread.
	 * It answers with what 20, using code 2 on a null response.
	 */
	public void sendCrossEventReferrerCode(String ins, String referrer)
	{

		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{

				String strUrl = PictoSDKDefine.BASE_URL
						+ "/sdk/cross/cross.php";

				String strParams = ins
						+ "&referrer=" + Uri.encode(referrer);

				String result = Utils.openHttpPostUrl(strUrl, strParams, "UTF-8");
				RequestResultData reqResData = null;

				if (result == null)
				{
					reqResData = new RequestResultData(
							2,
							"Network error.");
				}
				else
				{
					reqResData = new RequestResultData(result);
				}

				Message msg = m_mainHandler.obtainMessage(
						20, reqResData);
				m_mainHandler.sendMessage(msg);
			}
		});

		thread.start();
	}
	/**
	 * The three strings are looked up by resource name at runtime. If a name is absent,
	 * getIdentifier returns 0 and getString throws Resources.NotFoundException before any dialog
	 * shows.
	 */
	public void showCustomerService()
	{
		int msg_res = m_mainActivity
				.getResources()
				.getIdentifier("picto_cs_alert_title_connecting_msg", "string",
						m_mainActivity.getPackageName());

		int ok_res = m_mainActivity.getResources().getIdentifier(
				"picto_common_ok", "string", m_mainActivity.getPackageName());

		int cancel_res = m_mainActivity.getResources().getIdentifier(
				"picto_common_cancel", "string",
				m_mainActivity.getPackageName());

		String msg = m_mainActivity.getResources().getString(msg_res);
		String ok = m_mainActivity.getResources().getString(ok_res);
		String cancel = m_mainActivity.getResources().getString(cancel_res);

		AlertDialog.Builder alert = new AlertDialog.Builder(m_mainActivity);

		alert.setTitle("");
		alert.setMessage(msg);
		alert.setPositiveButton(ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();

				String strUrl = PictoSDKDefine.BASE_URL
						+ "/sdk/customer/app.php";

				// This needs a current login; if getCurrentLoginData returns null, pressing OK
				// throws here.
				String strParams = PictoSDK.getInstance().getServiceCode()
						+ "&market=" + PictoSDK.getInstance().getMarketCode()
						+ "&version="
						+ PictoSDK.getInstance().getGameVersion() + "&lang="
						+ PictoSDK.getInstance().getLangCode() + "&loginToken="
						+ m_loginProcessManager.getCurrentLoginData().m_strPictoToken;

				// The parameters are passed to CryptoManager.encryptMD5 keyed with the device ID,
				// and the same device ID is also sent in plain form.
				strUrl += "?encoded="
						+ CryptoManager.encryptMD5(strParams, PictoSDK
								.getInstance().getDeviceId(m_mainActivity))
						+ "&deviceID="
						+ PictoSDK.getInstance().getDeviceId(m_mainActivity);

				WebViewActivity.showCommonWebViewActivity(strUrl,
						230);
			}
		});
		alert.setNegativeButton(cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});

		alert.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event)
			{
				// The back key dismisses the dialog, but returning false leaves the event
				// unconsumed for default handling.
				if (keyCode == KeyEvent.KEYCODE_BACK)
				{
					dialog.dismiss();
				}
				return false;
			}
		});
		alert.show();
	}


	/**
	 * Returns the wlan0 hardware address as uppercase hex with no separators; for example, bytes
	 * 0A 1B 2C 3D 4E 5F give "0A1B2C3D4E5F". It returns "" on Android before GINGERBREAD, when no
	 * interface has that name, when the address is null, or when enumeration throws.
	 */
	public String getWifiMacAddressFromNetInterface()
	{

		String strMacAddress = "";

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
		{
			return strMacAddress;
		}

		try
		{
			String interfaceName = "wlan0";
			List<NetworkInterface> interfaces = Collections
					.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces)
			{
				if (!intf.getName().equalsIgnoreCase(interfaceName))
					continue;

				byte[] mac = intf.getHardwareAddress();
				if (mac == null)
					return "";
				StringBuilder buf = new StringBuilder();

				for (byte aMac : mac)
				{
					buf.append(String.format("%02X", aMac));
				}
				strMacAddress = buf.toString();

				break;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return strMacAddress;
	}

	/**
	 * Calls the hidden setWifiApEnabled by reflection. When enabling, it first turns station Wi-Fi
	 * off. Any reflection or invocation failure is logged and reported as false.
	 */
	private boolean setWifiApEnabled(WifiManager wifiMngr,
			WifiConfiguration wifiConfig, boolean enabled)
	{
		boolean bRet = false;

		try
		{
			if (enabled)
			{
				wifiMngr.setWifiEnabled(false);
			}

			Method method = wifiMngr.getClass().getMethod("setWifiApEnabled",
					WifiConfiguration.class, boolean.class);
			bRet = (Boolean) method.invoke(wifiMngr, wifiConfig, enabled);
		}
		catch (Exception e)
		{
			LogUtil.e(TAG, "setWifiApEnabled Error", e);
		}

		return bRet;
	}

	/**
	 * Reads the hotspot configuration by reflection and returns null if the call fails.
	 */
	private WifiConfiguration getWifiApConfiguration(WifiManager wifiMngr)
	{
		WifiConfiguration wifiConfig = null;
		try
		{
			Method method = wifiMngr.getClass().getMethod(
					"getWifiApConfiguration");
			wifiConfig = (WifiConfiguration) method.invoke(wifiMngr);
		}
		catch (Exception e)
		{
			LogUtil.e(TAG, "getWifiApConfiguration() Error", e);
		}
		return wifiConfig;
	}

	// Rotates the 48-bit MAC value left by two bits.
	private String convertHexDeviceId(String hexDeviceId)
	{
		// The input must be hex of at most 16 digits, or parseLong throws NumberFormatException.
		// For example, "800000000001": val2 = 2 (top two bits), shifting and masking give
		// 0x000000000004, and adding 2 gives "000000000006".
		long val1 = Long.parseLong(hexDeviceId, 16);
		long val2 = val1 >> 46;

		val1 = val1 << 2;
		val1 &= 0x0000FFFFFFFFFFFFL;
		val1 += val2;
		
		return String.format("%012X", val1);
	}

	// Temporarily turns off the hotspot and turns on WIFI to read the MAC,
	// then restores the previous state.
	private String getMacAddress(Context context)
	{
		WifiManager wifiMngr = null;
		String strMacAddress = null;
		boolean bWifiStateOff = false;
		boolean bWifiModeAp = false;

		try
		{
			// Both wait loops allow 100 tries 100 ms apart, about ten seconds each, before giving
			// up.
			int loop_count = 0;
			int max_loop_count = 100;

			wifiMngr = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			if (wifiMngr == null)
			{
				throw new Exception("Can't access WIFI service.");
			}

			try
			{
				Method method = wifiMngr.getClass().getMethod("getWifiApState");
				int intWifiApState = (Integer) method.invoke(wifiMngr);


				// A reported state above 10 is reduced by 10 first, so both 13 and 3 count as an
				// active hotspot, which is switched off and remembered.
				if (intWifiApState > 10)
				{
					intWifiApState -= 10;
				}
				if (intWifiApState == 3)
				{

					bWifiModeAp = true;
					setWifiApEnabled(wifiMngr, getWifiApConfiguration(wifiMngr), false);
				}

			}
			catch (Exception e)
			{
				LogUtil.e(TAG, "WIFI_AP_STATE_FAILED", e);
			}

			// bWifiStateOff becomes true only if Wi-Fi was off on entry; it alone decides whether
			// the previous state is restored below.
			while (!wifiMngr.isWifiEnabled())
			{
				wifiMngr.setWifiEnabled(true);
				bWifiStateOff = true;

				if (max_loop_count <= loop_count)
				{
					throw new Exception();
				}

				LogUtil.d(TAG, "retry to setWifiEnabled Device ID "
						+ loop_count);
				Thread.sleep(100);
				loop_count++;
			}

			loop_count = 0;

			while (strMacAddress == null)
			{
				WifiInfo info = wifiMngr.getConnectionInfo();

				if (info != null)
				{
					strMacAddress = info.getMacAddress();
				}

				if (strMacAddress != null)
				{

					strMacAddress = strMacAddress.replace(":", "");

					// An address that is empty after removing colons is replaced by the one read
					// from the network interface.
					if ("".equals(strMacAddress))
					{
						LogUtil.d(TAG, "Face MAC Address - " + strMacAddress);
						strMacAddress = getWifiMacAddressFromNetInterface();

						LogUtil.d(TAG, "getWifiMacAddressFromNetInterface - "
								+ strMacAddress);
					}
					break;
				}

				if (max_loop_count <= loop_count)
				{
					throw new Exception(
							"Device ID generate error: Can not access WIFI status.");
				}

				LogUtil.d(TAG, "retry to create Device ID " + loop_count);
				Thread.sleep(100);
				loop_count++;
			}
		}
		catch (Exception e)
		{
			// Any failure leaves strMacAddress null or partly set, and the restore step below
			// still runs.
			LogUtil.d(TAG, "Fail to create Device ID from WIFI MAC.");
		}

		// This loops until the state reads disabled or disabling. The hotspot is re-enabled only
		// in this branch, that is, only when Wi-Fi had also been off on entry.
		if (bWifiStateOff)
		{
			while ( wifiMngr.getWifiState() != WifiManager.WIFI_STATE_DISABLED
					&& wifiMngr.getWifiState() != WifiManager.WIFI_STATE_DISABLING)
			{
				wifiMngr.setWifiEnabled(false);
			}

			if(bWifiModeAp){
				setWifiApEnabled(wifiMngr, getWifiApConfiguration(wifiMngr), true);
			}
		}

		return strMacAddress;
	}

	/**
	 * A value stored under PICTO_DEV_UVAL wins. Otherwise the rotated MAC gives 12 hex digits.
	 * Failing that, a 32-digit uppercase hex UUID comes from ANDROID_ID, then from the telephony
	 * device ID, then from a random UUID. Any new value is stored, so even a random ID stays the
	 * same on later runs.
	 */
	private String createDeviceId(Context context)
	{
		String strDeviceId = Utils.getConfig(context,
				"PICTO_DEV_UVAL");

		if (strDeviceId == null || strDeviceId.length() == 0)
		{
			String strMacAddress = getMacAddress(context);
			if (strMacAddress != null && strMacAddress.length() > 0)
			{
				strDeviceId = convertHexDeviceId(strMacAddress);
			}
			else
			{
			
				String androidId = Settings.Secure.getString(context.getContentResolver(),
						Settings.Secure.ANDROID_ID);
				UUID uuid = null;
				try
				{
					if (androidId != null && !"".equals(androidId))
					{
						// nameUUIDFromBytes gives the same UUID for the same input, so a device
						// with a stable ANDROID_ID gets the same ID even after the stored value is
						// lost.
						uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
					}
					else
					{
						final String deviceId = ((TelephonyManager) context
								.getSystemService(Context.TELEPHONY_SERVICE))
								.getDeviceId();
						if (deviceId != null)
						{
							uuid = UUID.nameUUIDFromBytes(deviceId.getBytes("utf8"));
						}
						else
						{
							uuid = UUID.randomUUID();
						}
					}
				}
				catch (UnsupportedEncodingException e)
				{
					throw new RuntimeException(e);
				}

				if (uuid != null)
				{
					strDeviceId = uuid.toString().replace("-", "").toUpperCase();
				}
			}

			Utils.setConfig(context, "PICTO_DEV_UVAL",
					strDeviceId);
		}

		return strDeviceId;
	}

}
