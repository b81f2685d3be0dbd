/*
 * Opens an in-app WebView for three uses, all started from the game's main activity through show,
 * which packs the URL, message code and login type into extras. With a non-zero login type,
 * onCreate posts the login parameters to the server's login page. It then watches for a navigation
 * to LOGIN_RESULT_URL, whose json parameter the login manager parses and handles. Otherwise
 * onCreate loads the given URL. finish, however it is reached, reports once: a login without a
 * result counts as a failure, and other pages send their what when it is not 0.
 */
package com.bririvik.sdk2.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bririvik.sdk2.PictoSDK;
import com.bririvik.sdk2.def.PictoSDKDefine;
import com.bririvik.sdk2.login.LoginData;
import com.bririvik.sdk2.login.LoginProcessManager;
import com.bririvik.sdk2.result.LoginResultData;
import com.bririvik.sdk2.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shows a server page: a notice, any URL (telling the game by the given what when it closes), or
 * the login page. The login page hands its result back by loading
 * LOGIN_RESULT_URL?json=<the server's JSON result>.
 */
public class WebViewActivity extends Activity
{
	private static final String EXTRA_URL = "url";
	private static final String EXTRA_WHAT = "what";
	private static final String EXTRA_LOGIN_TYPE = "loginType";

	private static final String LOGIN_RESULT_URL = "sdkresult://login";
	/**
	 * The notice type is added to this key, so each type keeps its own last-shown day.
	 */
	private static final String NOTICE_DAY_KEY = "PICTO_NOTICE_DAY_";

	private int m_nLoginType;
	private boolean m_bReported;

	/** nNoticeType 1 is the opening notice, 2 the notice; each is shown once a day at most. */
	public static void showNoticeWebViewActivity(int nNoticeType, boolean bIgnoreOnceADay)
	{
		PictoSDK sdk = PictoSDK.getInstance();
		String strKey = NOTICE_DAY_KEY + nNoticeType;
		// The fixed pattern and locale make today and the stored day compare as equal text within
		// the same day.
		String strToday = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
		if (!bIgnoreOnceADay && strToday.equals(Utils.getConfig(sdk.getMainActivity(), strKey)))
		{
			return;
		}
		// The day is stored before the page opens, even when bIgnoreOnceADay forces the page, so a
		// forced showing also counts for that day.
		Utils.setConfig(sdk.getMainActivity(), strKey, strToday);

		// Type 1 picks the opening page, and every other type picks the notice page.
		String strUrl = PictoSDKDefine.BASE_URL
				+ (nNoticeType == 1 ? "/sdk/notice/opening.php" : "/sdk/notice/notice.php")
				+ "?serviceCode=" + sdk.getServiceCode() + "&market=" + sdk.getMarketCode()
				+ "&lang=" + sdk.getLangCode();
		// A what of 0 tells finish to send no message when the notice closes.
		show(strUrl, 0, 0);
	}

	public static void showCommonWebViewActivity(String strUrl, int nWhat)
	{
		show(strUrl, nWhat, 0);
	}

	/** The result reaches LoginProcessManager.handleLoginResult as nLoginType. */
	public static void showLoginWebViewActivity(int nLoginType)
	{
		// With a non-zero type, onCreate takes the posting branch and never reads the null URL.
		show(null, 0, nLoginType);
	}

	private static void show(String strUrl, int nWhat, int nLoginType)
	{
		Activity mainActivity = PictoSDK.getInstance().getMainActivity();
		Intent intent = new Intent(mainActivity, WebViewActivity.class);
		intent.putExtra(EXTRA_URL, strUrl);
		intent.putExtra(EXTRA_WHAT, nWhat);
		intent.putExtra(EXTRA_LOGIN_TYPE, nLoginType);
		mainActivity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		m_nLoginType = getIntent().getIntExtra(EXTRA_LOGIN_TYPE, 0);

		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String strUrl)
			{
				// Returning false lets the WebView load the URL itself. Only login pages intercept
				// anything, and only the result URL.
				if (m_nLoginType == 0 || !strUrl.startsWith(LOGIN_RESULT_URL))
				{
					return false;
				}
				LoginProcessManager loginManager = PictoSDK.getInstance().getLoginManager();
				loginManager.handleLoginResult(loginManager.parseJsonResultString(
						m_nLoginType, Uri.parse(strUrl).getQueryParameter("json")));
				// This is set before finish so that finish does not report the same login again as
				// a failure.
				m_bReported = true;
				finish();
				return true;
			}
		});
		setContentView(webView);

		if (m_nLoginType != 0)
		{
			LoginProcessManager loginManager = PictoSDK.getInstance().getLoginManager();
			LoginData currentLoginData = loginManager.getCurrentLoginData();
			// A first login has no current login data and passes a null token.
			String strParams = loginManager.getLoginParams(m_nLoginType,
					(currentLoginData == null ? null : currentLoginData.m_strPictoToken), false);
			// postUrl sends the parameter bytes as the request body; getBytes uses the default
			// charset, which is UTF-8 on Android.
			webView.postUrl(PictoSDKDefine.BASE_URL + "/sdk/auth/login.php",
					strParams.getBytes());
		}
		else
		{
			webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
		}
	}

	/** Tells the game once: a login page closed without a result is a failed login. */
	@Override
	public void finish()
	{
		// m_bReported makes finish report at most once, whether the result handler or the back key
		// calls it.
		if (!m_bReported)
		{
			m_bReported = true;
			if (m_nLoginType != 0)
			{
				// Error code -1 goes into m_nProcResCode, while m_nReqResCode stays 0 from the
				// one-argument constructor.
				PictoSDK.getInstance().getLoginManager().handleLoginResult(
						new LoginResultData(m_nLoginType).setErrorMsg(-1,
								"Login page closed without a result."));
			}
			else
			{
				int nWhat = getIntent().getIntExtra(EXTRA_WHAT, 0);
				if (nWhat != 0)
				{
					PictoSDK.getInstance().getMainHandler().sendEmptyMessage(nWhat);
				}
			}
		}
		super.finish();
	}
}
