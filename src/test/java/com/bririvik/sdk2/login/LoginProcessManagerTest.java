/*
 * Checks LoginProcessManager against the local StubGameServer. It covers guest and OAuth logins,
 * the saved-login list and its limit, logout, and turning a guest into an OAuth account. It also
 * covers guest restore codes, social ID connect and disconnect, and coupons. Each test starts a
 * request and takes its result from the game's Handler with await. A new
 * LoginProcessManager(activity) is built where a test must see what was written to storage rather
 * than what is held in memory.
 */
package com.bririvik.sdk2.login;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import com.bririvik.sdk2.SdkTestBase;
import com.bririvik.sdk2.result.LoginResultData;
import com.bririvik.sdk2.result.RequestResultData;
import com.bririvik.sdk2.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginProcessManagerTest extends SdkTestBase
{
	private static final int GUEST_LOGIN = 257;
	private static final int GOOGLE_LOGIN = 0x103;
	private static final int CHANGE_TO_GOOGLE = 0x203;
	private static final int CONNECT_FACEBOOK = 0x804;

	private LoginProcessManager manager()
	{
		return sdk.getLoginManager();
	}

	private LoginResultData login(int nType, String strAccessToken) throws Exception
	{
		// Every other type is treated as an OAuth result to verify with the given access token;
		// both paths end in message 2, whose obj is the LoginResultData.
		if (nType == GUEST_LOGIN)
		{
			manager().requestGuestLogin();
		}
		else
		{
			manager().requestVerifyOAuthResult(nType, strAccessToken, null);
		}
		return (LoginResultData) await(2).obj;
	}

	@Test
	public void guestLoginSetsAndSavesTheLogin() throws Exception
	{
		LoginResultData result = login(GUEST_LOGIN, null);

		assertEquals(1, result.m_nProcResCode);
		assertEquals(1, manager().getLoginAccountType());
		assertSame(result.m_loginData, manager().getCurrentLoginData());
		assertEquals(result.m_loginData.m_nUserIdx, manager().getSavedLoginDataList().get(0).m_nUserIdx);
		// A guest login also stores CHARGING_AUTHED as "1" in the SDK config.
		assertEquals("1", Utils.getConfig(activity, "CHARGING_AUTHED"));
		assertEquals("GG-SAMPLEGAME", sdk.getMarketAppCode());
		// A second guest login on the same device must give back the same user index.
		assertEquals("one guest per device", result.m_loginData.m_nUserIdx,
				login(GUEST_LOGIN, null).m_loginData.m_nUserIdx);
	}

	@Test
	public void savedLoginsSurviveARestartAndLogInAgain() throws Exception
	{
		int nGuest = login(GUEST_LOGIN, null).m_loginData.m_nUserIdx;
		int nGoogle = login(GOOGLE_LOGIN, "google-token").m_loginData.m_nUserIdx;

		// A new manager reads only what was saved; the newest login, Google, comes first.
		LoginProcessManager restarted = new LoginProcessManager(activity);
		assertEquals(2, restarted.getSavedLoginDataList().size());
		assertEquals(nGoogle, restarted.getSavedLoginDataList().get(0).m_nUserIdx);

		// Index 1 is the guest, below Google. Logging in from it moves it to the front. Index 2
		// lies past the two-entry list, so the call returns false.
		assertTrue(manager().requestSavedDataLogin(1));
		assertEquals(1, ((LoginResultData) await(2).obj).m_nProcResCode);
		assertEquals(nGuest, manager().getCurrentLoginData().m_nUserIdx);
		assertEquals(nGuest, manager().getSavedLoginDataList().get(0).m_nUserIdx);
		assertFalse(manager().requestSavedDataLogin(2));

		// Index 0 is now the guest, so removing it leaves Google first in storage as well.
		manager().removeSavedLoginData(0);
		assertEquals(nGoogle, new LoginProcessManager(activity).getSavedLoginDataList().get(0).m_nUserIdx);
		manager().clearSavedLoginDataList();
		assertTrue(new LoginProcessManager(activity).getSavedLoginDataList().isEmpty());
	}

	@Test
	public void savedListKeepsTheNewestFirstAndAtMost32() throws Exception
	{
		// 33 distinct guests pass the limit of 32: the list holds 32 down to 1, and 0 is dropped
		// as the oldest. Adding user 5 again moves it to the front instead of duplicating it. That
		// gives 5, 32, 31, …, 6, 4, …, 1, still 32 entries.
		for (int i = 0; i < 33; i++)
		{
			// handleLoginResult takes a ready LoginResultData built from a JSON body, with no
			// server call.
			manager().handleLoginResult(new LoginResultData(GUEST_LOGIN, "{code:1,data:{userIdx:" + i
					+ ",accountType:1,loginToken:'t" + i + "'}}"));
		}
		manager().handleLoginResult(new LoginResultData(GUEST_LOGIN,
				"{code:1,data:{userIdx:5,accountType:1,loginToken:'t5'}}"));

		java.util.ArrayList<LoginData> list = new LoginProcessManager(activity).getSavedLoginDataList();
		assertEquals(32, list.size());
		assertEquals(5, list.get(0).m_nUserIdx);
		assertEquals(32, list.get(1).m_nUserIdx);
		assertEquals(1, list.get(31).m_nUserIdx);
	}

	@Test
	public void anEntryThatNoLongerDecryptsIsDropped() throws Exception
	{
		int nGuest = login(GUEST_LOGIN, null).m_loginData.m_nUserIdx;
		SharedPreferences prefs = activity.getSharedPreferences("pictoSdkData", Context.MODE_PRIVATE);
		// The real entry moves to slot 1 and slot 0 gets text that won't decrypt. A new manager
		// must drop the bad slot, keep the guest, and rewrite storage so that dataField1 is gone.
		prefs.edit().putString("dataField1", prefs.getString("dataField0", null))
				.putString("dataField0", "not-encrypted").commit();

		LoginProcessManager restarted = new LoginProcessManager(activity);
		assertEquals(1, restarted.getSavedLoginDataList().size());
		assertEquals(nGuest, restarted.getSavedLoginDataList().get(0).m_nUserIdx);
		assertNull(prefs.getString("dataField1", null));
	}

	@Test
	public void logoutClearsOnlyTheCurrentLogin() throws Exception
	{
		login(GUEST_LOGIN, null);
		manager().logout();

		// Logout clears the current login and account type but keeps the saved list.
		assertNull(manager().getCurrentLoginData());
		assertEquals(0, manager().getLoginAccountType());
		assertEquals(1, manager().getSavedLoginDataList().size());
	}

	@Test
	public void guestChangesIntoAnOAuthAccountOnce() throws Exception
	{
		int nGuest = login(GUEST_LOGIN, null).m_loginData.m_nUserIdx;
		// Changing a guest into the guest type is refused at once with false.
		assertFalse(manager().requestChangeGuestAccount(GUEST_LOGIN, null));

		assertTrue(manager().requestChangeGuestAccount(CHANGE_TO_GOOGLE, "google-token"));
		LoginResultData result = (LoginResultData) await(2).obj;
		assertEquals(1, result.m_nProcResCode);
		assertEquals(nGuest, manager().getCurrentLoginData().m_nUserIdx);
		assertEquals(3, manager().getLoginAccountType());

		// The account is no longer a guest, so a second change returns false, and the Google token
		// now logs into the former guest.
		assertFalse(manager().requestChangeGuestAccount(CHANGE_TO_GOOGLE, "other-token"));
		assertEquals(nGuest, login(GOOGLE_LOGIN, "google-token").m_loginData.m_nUserIdx);
	}

	@Test
	public void guestIsRestoredWithItsCode() throws Exception
	{
		// Before any login the call returns false.
		assertFalse(manager().requestRestoreGuestAccount("ANY"));
		int nGuest = login(GUEST_LOGIN, null).m_loginData.m_nUserIdx;
		login(GOOGLE_LOGIN, "google-token");

		// A wrong code still sends the request but fails with -401, and the Google login stays
		// current.
		assertTrue(manager().requestRestoreGuestAccount("WRONG"));
		assertEquals(-401, ((LoginResultData) await(2).obj).m_nReqResCode);
		assertEquals(3, manager().getLoginAccountType());

		// restoreCodeOf gives the code the server issued for that guest; the restored login comes
		// back with type 1025 and makes the guest current.
		manager().requestRestoreGuestAccount(server.restoreCodeOf(nGuest));
		LoginResultData result = (LoginResultData) await(2).obj;
		assertEquals(1025, result.m_nType);
		assertEquals(nGuest, manager().getCurrentLoginData().m_nUserIdx);
	}

	@Test
	public void socialIdConnectsOnceAndDisconnects() throws Exception
	{
		// Before any login there is nothing to disconnect, so false.
		assertFalse(manager().requestDeleteSocialConnect(CONNECT_FACEBOOK));
		login(GOOGLE_LOGIN, "google-token");

		// Connecting posts message 3; the third argument is the social ID, which getConnectedId
		// returns afterwards.
		manager().requestVerifyOAuthResult(CONNECT_FACEBOOK, "facebook-token", "FB1");
		assertEquals(1, ((LoginResultData) await(3).obj).m_nReqResCode);
		assertEquals("FB1", manager().getConnectedId(CONNECT_FACEBOOK));

		// The same ID again is accepted in the process code, while a different ID fails with
		// request code -111.
		manager().requestVerifyOAuthResult(CONNECT_FACEBOOK, "facebook-token", "FB1");
		assertEquals(1, ((LoginResultData) await(3).obj).m_nProcResCode);
		manager().requestVerifyOAuthResult(CONNECT_FACEBOOK, "facebook-token2", "FB2");
		assertEquals(-111, ((LoginResultData) await(3).obj).m_nReqResCode);

		// Disconnecting posts message 4 and clears the stored social ID.
		assertTrue(manager().requestDeleteSocialConnect(CONNECT_FACEBOOK));
		assertEquals(1, ((LoginResultData) await(4).obj).m_nReqResCode);
		assertNull(manager().getConnectedId(CONNECT_FACEBOOK));
	}

	@Test
	public void couponIsUsableOncePerAccount() throws Exception
	{
		// Coupon replies come as message 30, whose RequestResultData carries the item registered
		// here.
		server.addCoupon("WELCOME", "gem_100");
		login(GUEST_LOGIN, null);

		sdk.requestVerifyCoupon("WELCOME");
		RequestResultData result = (RequestResultData) await(30).obj;
		assertEquals(1, result.m_nReqResCode);
		assertEquals("gem_100", result.getDataJSONObject().getString("item"));

		// Each account may use a code once: a second use gives -502, while an unknown code gives
		// -501.
		sdk.requestVerifyCoupon("WELCOME");
		assertEquals(-502, ((RequestResultData) await(30).obj).m_nReqResCode);
		sdk.requestVerifyCoupon("NOPE");
		assertEquals(-501, ((RequestResultData) await(30).obj).m_nReqResCode);
	}
}
