/*
 * Keeps the store's item list and runs the coupon check. requestVerifyCoupon builds the request on
 * a new thread, encrypts it under the device ID and posts it to the coupon agent server named in
 * the settings. It then turns the answer into a RequestResultData and sends it through the main
 * Handler, so the game receives it on that Handler's thread.
 */
package com.bririvik.sdk2.store;

import android.app.Activity;

import com.bririvik.sdk2.DontProguard;
import com.bririvik.sdk2.PictoSDK;
import com.bririvik.sdk2.defender.CryptoManager;
import com.bririvik.sdk2.login.LoginData;
import com.bririvik.sdk2.result.RequestResultData;
import com.bririvik.sdk2.util.LogUtil;
import com.bririvik.sdk2.util.Utils;

import java.util.ArrayList;

public class StoreManager implements DontProguard
{
	private static final String TAG = "sdk2.store.StoreManager";

	/** The item type that a chargeList gives for an item that is used up. */
	private static final int ITEM_TYPE_CONSUMABLE = 1;

	private static ArrayList<ItemBuildInfo> m_arrItemBuildInfo = new ArrayList<>();

	public static void setItemBuildInfo(ArrayList<ItemBuildInfo> arrItemBuildInfo)
	{
		m_arrItemBuildInfo = arrItemBuildInfo;
	}

	public static boolean isConsumableItem(int nType)
	{
		return nType == ITEM_TYPE_CONSUMABLE;
	}

	/**
	 * Posts the coupon to the coupon agent server for the current login; the server's answer
	 * reaches the game's Handler as what 30.
	 */
	public static void requestVerifyCoupon(final Activity activity,
			final String strCouponCode)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				PictoSDK sdk = PictoSDK.getInstance();
				LoginData loginData = sdk.getLoginManager().getCurrentLoginData();
				String strDeviceId = sdk.getDeviceId(activity);

				// With no current login the token is sent empty, and the server decides the
				// answer.
				String strParams = "serviceCode=" + sdk.getServiceCode()
						+ "&market=" + sdk.getMarketCode()
						+ "&loginToken=" + (loginData == null ? "" : loginData.m_strPictoToken)
						+ "&couponCode=" + strCouponCode;
				strParams = "encoded=" + CryptoManager.encryptMD5(strParams, strDeviceId)
						+ "&deviceID=" + strDeviceId;

				String strResult = Utils.openHttpPostUrl(
						sdk.getCouponAgentServerAddress(), strParams, "UTF-8");
				LogUtil.d(TAG, "Verify coupon result:" + strResult);

				// A null body, from a failed request or a non-200 status, becomes code 2 with a
				// network message. A body that is not the server's JSON gives code -1 through the
				// parsing constructor.
				RequestResultData reqResData = (strResult == null
						? new RequestResultData(2, "Network error.")
						: new RequestResultData(strResult));
				// obtainMessage puts the result in the message's obj, which the game casts back to
				// RequestResultData.
				sdk.getMainHandler().sendMessage(
						sdk.getMainHandler().obtainMessage(30, reqResData));
			}
		}).start();
	}
}
