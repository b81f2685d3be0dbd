/*
 * Drives the SDK's screens under Robolectric. Each test calls a PictoSDK show or login method,
 * takes the Intent the SDK started from the game activity, and builds that screen from it. It then
 * checks the views, loaded URLs or dialog the screen shows and awaits the message it posts to the
 * game's Handler. The login tests post the page's form straight to the server. They then hand the
 * redirect Location to the page's WebViewClient, as the WebView would after a submit.
 */
package com.bririvik.sdk2.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bririvik.sdk2.R;
import com.bririvik.sdk2.SdkTestBase;
import com.bririvik.sdk2.result.LoginResultData;
import com.bririvik.sdk2.util.Utils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends SdkTestBase
{
	/** Opens the screen that the SDK last started from the game's activity. */
	private <T extends Activity> T openStarted(Class<T> cls)
	{
		// getNextStartedActivity removes the intent from the shadow's queue, so the next call
		// gives a later start or null; the tests use null to show that nothing was started.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertNotNull("no screen was started", intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// setup takes the screen through create, start and resume, so its views exist before the
		// test reads them.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static ViewGroup content(Activity screen)
	{
		return screen.findViewById(android.R.id.content);
	}

	private static String loadedUrl(Activity screen)
	{
		// Expects the WebView as the first child of the content view; the terms screen nests it
		// one level deeper and is read directly in its test.
		return shadowOf((WebView) content(screen).getChildAt(0)).getLastLoadedUrl();
	}

	private static int imageResId(android.view.View view)
	{
		// getCreatedFromResId gives the resource the drawable was made from, so it can be compared
		// with R.drawable ids.
		return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void introLogoShowsTheLogosAndClosesByItself() throws Exception
	{
		// With these arguments the layout should hold the agency logo, then the given drawable
		// sized to half the screen width.
		sdk.showIntroLogoActivity(1, R.drawable.picto_rating_all, 0.5f, 0.25f);
		IntroActivity intro = openStarted(IntroActivity.class);
		LinearLayout layout = (LinearLayout) content(intro).getChildAt(0);

		assertEquals(R.drawable.picto_logo_agency_1, imageResId(layout.getChildAt(0)));
		assertEquals(R.drawable.picto_rating_all, imageResId(layout.getChildAt(1)));
		assertEquals(intro.getResources().getDisplayMetrics().widthPixels / 2,
				layout.getChildAt(1).getLayoutParams().width);

		// Moves the paused main-looper clock on 3 s so the screen's own delayed close runs; await
		// then collects the message that close posts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		await(210);
		assertTrue(intro.isFinishing());
	}

	@Test
	public void introRatingsShowTheAgeAndEachContentMark() throws Exception
	{
		sdk.showIntroRatingsActivity("15", 0x05);
		IntroActivity intro = openStarted(IntroActivity.class);
		LinearLayout layout = (LinearLayout) content(intro).getChildAt(0);
		LinearLayout marks = (LinearLayout) layout.getChildAt(1);

		assertEquals(R.drawable.picto_rating_15, imageResId(layout.getChildAt(0)));
		assertEquals(2, marks.getChildCount());
		assertEquals(R.drawable.picto_rating_content_2, imageResId(marks.getChildAt(1)));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		await(211);
	}

	@Test
	public void termsShowUntilAgreedAndAgainAfterDelete() throws Exception
	{
		assertTrue(sdk.showTermsActivity());
		TermsActivity terms = openStarted(TermsActivity.class);
		// Here the WebView sits inside a ViewGroup rather than directly under content, so
		// loadedUrl can't be used.
		assertEquals(server.url() + "/sdk/service/terms.php?serviceCode=SAMPLEGAME&lang=en",
				shadowOf((WebView) ((ViewGroup) content(terms).getChildAt(0)).getChildAt(0))
						.getLastLoadedUrl());

		terms.findViewById(R.id.picto_terms_agree).performClick();
		await(212);
		assertTrue(terms.isFinishing());
		// Once agreed, the call returns false and starts no screen, so the agreement is kept
		// between calls until deleteTermsAgreement clears it.
		assertFalse(sdk.showTermsActivity());
		assertNull(shadowOf(activity).getNextStartedActivity());

		sdk.deleteTermsAgreement();
		assertTrue(sdk.showTermsActivity());
	}

	@Test
	public void noticesShowOnceADayUnlessIgnored() throws Exception
	{
		sdk.showOpeningNoticeActivity(false);
		assertTrue(loadedUrl(openStarted(WebViewActivity.class))
				.startsWith(server.url() + "/sdk/notice/opening.php?serviceCode=SAMPLEGAME"));
		// A second call with false starts nothing the same day, while true starts the page anyway.
		sdk.showOpeningNoticeActivity(false);
		assertNull(shadowOf(activity).getNextStartedActivity());
		sdk.showOpeningNoticeActivity(true);
		openStarted(WebViewActivity.class);

		sdk.showNoticeActivity(false);
		assertTrue(loadedUrl(openStarted(WebViewActivity.class))
				.startsWith(server.url() + "/sdk/notice/notice.php"));
	}

	@Test
	public void commonWebPageTellsTheGameWhenClosed() throws Exception
	{
		sdk.showCommonWebViewActivity("https://game.example/event");
		WebViewActivity page = openStarted(WebViewActivity.class);
		assertEquals("https://game.example/event", loadedUrl(page));

		// Finishing the page alone, with no action inside it, is enough for the SDK to post 214.
		page.finish();
		await(214);
	}

	@Test
	public void customerServiceOpensTheServicePageOnOk() throws Exception
	{
		// The customer service page needs a login; the user index from this result is later looked
		// for in the page's HTML.
		sdk.getLoginManager().requestGuestLogin();
		int nUserIdx = ((LoginResultData) await(2).obj).m_loginData.m_nUserIdx;

		sdk.showCustomerService();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.picto_cs_alert_title_connecting_msg),
				shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The click only posts work to the main looper; idle runs it so the screen has been
		// started before openStarted looks.
		shadowOf(Looper.getMainLooper()).idle();

		String strUrl = loadedUrl(openStarted(WebViewActivity.class));
		assertTrue(strUrl.startsWith(server.url() + "/sdk/customer/app.php?encoded="));
		// Fetches the loaded URL over HTTP so the server's page shows which user the encoded
		// parameters named.
		assertTrue(Utils.openHttpUrl(strUrl, "UTF-8").contains("User " + nUserIdx));
	}

	@Test
	public void accountLoginPageLogsInAndChecksThePassword() throws Exception
	{
		// 258 makes submitLoginPage go through requestPictoLogin; the first submit for alice signs
		// her up and logs in.
		LoginResultData result = submitLoginPage(258, "alice", "secret");
		assertEquals(1, result.m_nProcResCode);
		assertEquals(2, sdk.getLoginManager().getLoginAccountType());

		result = submitLoginPage(258, "alice", "wrong");
		// alice is now known with her first password, so the other one fails in the request code.
		assertEquals(-211, result.m_nReqResCode);

		sdk.getLoginManager().requestPictoLogin();
		// Closing the login page without submitting ends the login with process code -1.
		openStarted(WebViewActivity.class).finish();
		assertEquals(-1, ((LoginResultData) await(2).obj).m_nProcResCode);
	}

	@Test
	public void guestChangesIntoAnAccountOnTheLoginPage() throws Exception
	{
		sdk.getLoginManager().requestGuestLogin();
		int nGuest = ((LoginResultData) await(2).obj).m_loginData.m_nUserIdx;

		// 0x202 goes through requestChangeGuestAccount; the current user index stays the guest's,
		// so the guest account itself becomes the new account.
		LoginResultData result = submitLoginPage(0x202, "bob", "secret");
		assertEquals(1, result.m_nProcResCode);
		assertEquals(nGuest, sdk.getLoginManager().getCurrentLoginData().m_nUserIdx);
		assertEquals(2, sdk.getLoginManager().getLoginAccountType());
	}

	/** Opens the login page as the SDK does and submits its form as the player would. */
	private LoginResultData submitLoginPage(int nType, String strUserId, String strPassword)
			throws Exception
	{
		// Both branches open the login page; only the change path needs an existing login, and its
		// call must return true.
		if (nType == 258)
		{
			sdk.getLoginManager().requestPictoLogin();
		}
		else
		{
			assertTrue(sdk.getLoginManager().requestChangeGuestAccount(nType, null));
		}
		WebViewActivity page = openStarted(WebViewActivity.class);
		WebView webView = (WebView) content(page).getChildAt(0);

		// Before any login there is no current data and the token stays null. getLoginParams
		// supplies the SDK's encoded parameters, and the player's ID and password are added as
		// plain form fields.
		String strToken = (sdk.getLoginManager().getCurrentLoginData() == null ? null
				: sdk.getLoginManager().getCurrentLoginData().m_strPictoToken);
		HttpURLConnection conn = (HttpURLConnection) new URL(server.url()
				+ "/sdk/auth/login.php").openConnection();
		// Not following the redirect keeps the 302 and its Location header readable.
		conn.setInstanceFollowRedirects(false);
		conn.setDoOutput(true);
		try (OutputStream out = conn.getOutputStream())
		{
			out.write((sdk.getLoginManager().getLoginParams(nType, strToken, false)
					+ "&userId=" + strUserId + "&password=" + strPassword)
					.getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(302, conn.getResponseCode());

		// Hands the redirect target to the page's WebViewClient as the WebView would. True means
		// the SDK takes the URL itself, which finishes the page and posts the login result.
		assertTrue(shadowOf(webView).getWebViewClient()
				.shouldOverrideUrlLoading(webView, conn.getHeaderField("Location")));
		assertTrue(page.isFinishing());
		return (LoginResultData) await(2).obj;
	}
}
