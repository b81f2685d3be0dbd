/*
 * Sends the device's push registration to the game server on a background thread. forceInitialize
 * reads the SDK's codes and encrypts them under the device ID. It posts the cipher text with the
 * device ID in clear beside it, so the server can derive the same key. The result is only logged.
 */
package com.bririvik.sdk2.gcm;

import com.bririvik.sdk2.PictoSDK;
import com.bririvik.sdk2.def.PictoSDKDefine;
import com.bririvik.sdk2.defender.CryptoManager;
import com.bririvik.sdk2.util.LogUtil;
import com.bririvik.sdk2.util.Utils;

/**
 * Registers this device for the game's pushes with the game server. No push service client is
 * part of this project: the registration names the device by its device ID.
 */
public class PictoGCM
{
	private static final String TAG = "sdk2.gcm.PictoGCM";

	/** Registers again, on its own thread; nothing before requestInitialize gave a push code. */
	public static void forceInitialize()
	{
		final PictoSDK sdk = PictoSDK.getInstance();
		if (sdk.getPushCode() == null)
		{
			LogUtil.d(TAG, "No push code yet: not registered.");
			return;
		}

		new Thread(new Runnable()
		{
			public void run()
			{
				String strDeviceId = sdk.getDeviceId(sdk.getMainActivity());
				String strParams = "serviceCode=" + sdk.getServiceCode()
						+ "&market=" + sdk.getMarketCode()
						+ "&pushCode=" + sdk.getPushCode()
						+ "&lang=" + sdk.getLangCode()
						+ "&channel=" + sdk.getGcmChannelType();
				// The whole query is encrypted as it stands, and the cipher text is URL-safe
				// Base64, so it can go into the form body directly.
				strParams = "encoded=" + CryptoManager.encryptMD5(strParams, strDeviceId)
						+ "&deviceID=" + strDeviceId;

				String strResult = Utils.openHttpPostUrl(PictoSDKDefine.BASE_URL
						+ "/sdk/push/register.php", strParams, "UTF-8");
				// A null result means the request failed or the status was not 200, and nothing
				// retries.
				LogUtil.d(TAG, "Push register result:" + strResult);
			}
		}).start();
	}
}
