/*
 * Chains SDK calls from its Handler. Message 1 with request code 1 starts a guest login, the first
 * message 2 starts a login from saved entry 0, and any other message sets m_bDone. That includes a
 * failed 1, a second 2 or any other what. onCreate starts the chain with initSettings, then
 * requestInitialize, and SampleGameRun polls m_bDone to know when to stop.
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bririvik.sdk2.PictoSDK;
import com.bririvik.sdk2.result.LoginResultData;
import com.bririvik.sdk2.result.RequestResultData;

/**
 * A sample game: sets up the SDK, initialises with the server, logs in as a guest, then logs in
 * again from the saved logins, printing each message that its Handler receives.
 */
public class SampleGameActivity extends Activity
{
	public boolean m_bDone;
	private int m_nLogins;

	private final Handler m_handler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Every message's obj must be a RequestResultData, or this cast throws.
			RequestResultData result = (RequestResultData) msg.obj;
			System.out.println("what " + msg.what + ": code " + result.m_nReqResCode + " "
					+ result.m_strReqResMsg + (result instanceof LoginResultData
							&& ((LoginResultData) result).m_loginData != null
							? ", user " + ((LoginResultData) result).m_loginData.m_nUserIdx : ""));
			if (msg.what == 1 && result.m_nReqResCode == 1)
			{
				PictoSDK.getInstance().getLoginManager().requestGuestLogin();
			}
			else if (msg.what == 2 && ++m_nLogins == 1)
			{
				PictoSDK.getInstance().getLoginManager().requestSavedDataLogin(0);
			}
			else
			{
				m_bDone = true;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		System.out.println("SDK version " + PictoSDK.getInstance().initSettings(this, m_handler));
		PictoSDK.getInstance().requestInitialize();
	}
}
