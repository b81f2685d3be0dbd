/*
 * Robolectric tests of the SDK's public behaviour against the test server and a game activity from
 * the shared test base. They cover loading the settings, the initialise request and the push
 * registrations that follow it, and the test values. They also cover the device ID, tool detection
 * by level, the cross-event request and the MAC address format. Results sent to the game are read
 * through await by their what, and push registrations are read back from the server by device ID.
 */
package com.bririvik.sdk2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.bririvik.sdk2.def.PictoSDKDefine;
import com.bririvik.sdk2.defender.IllegalToolDetector;
import com.bririvik.sdk2.result.RequestResultData;
import com.bririvik.sdk2.util.Utils;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PictoSDKTest extends SdkTestBase
{
	@Test
	public void initSettingsLoadsTheSettingsAndGivesTheVersion() throws Exception
	{
		assertTrue(sdk.isSettingLoaded());
		// The test settings give game version 1.0.2, service SAMPLEGAME, market GG and check level
		// 1. Before any login the account type is 0.
		assertEquals("1.0.2", sdk.initSettings(activity, handler));
		assertEquals("SAMPLEGAME", sdk.getServiceCode());
		assertEquals("GG", sdk.getMarketCode());
		assertEquals(1, sdk.getIllegalToolCheckLevel());
		assertNotNull(sdk.getLoginManager());
		assertEquals(0, sdk.getLoginManager().getLoginAccountType());
	}

	/** A game whose package has no settings file. */
	public static class GameWithoutSettings extends Activity
	{
		@Override
		public String getPackageName()
		{
			return "com.example.nosettings";
		}
	}

	@Test
	public void initSettingsWithoutASettingsFileGivesNull() throws Exception
	{
		// Clearing the static singleton through reflection makes getInstance build a fresh SDK, so
		// the settings load runs again for this activity.
		Field instance = PictoSDK.class.getDeclaredField("m_instance");
		instance.setAccessible(true);
		instance.set(null, null);
		Activity game = Robolectric.buildActivity(GameWithoutSettings.class).get();

		// initSettings is expected to catch the settings failure and report it as a null version,
		// with nothing loaded.
		assertNull(PictoSDK.getInstance().initSettings(game, handler));
		assertFalse(PictoSDK.getInstance().isSettingLoaded());
	}

	@Test
	public void requestInitializeReportsTheVersionCheckAndRegistersPushes() throws Exception
	{
		sdk.requestInitialize();
		// The initialise result arrives with what 1.
		RequestResultData result = (RequestResultData) await(1).obj;

		assertEquals(1, result.m_nReqResCode);
		// m_objExt1 is expected to be 1, and m_objExt2 the store link for this package.
		assertEquals(1, result.m_objExt1);
		assertEquals("market://details?id=" + activity.getPackageName(), result.m_objExt2);
		assertTrue(sdk.isInit());
		assertNotNull(sdk.getPushCode());
		// The first registration is expected in the starting language, en, with the push code the
		// server gave and channel 4.
		Map<String, String> registration = awaitPushRegistration("en");
		assertEquals(sdk.getPushCode(), registration.get("pushCode"));
		assertEquals("4", registration.get("channel"));

		// Changing the language after initialising is expected to register again in the new
		// language.
		sdk.setLangCode("ko");
		awaitPushRegistration("ko");
	}

	@Test
	public void requestInitializeWithoutAServerGivesANetworkError() throws Exception
	{
		// With the server stopped the request fails, which gives code 2 and leaves the SDK
		// uninitialised.
		server.stop();
		sdk.requestInitialize();
		RequestResultData result = (RequestResultData) await(1).obj;

		assertEquals(2, result.m_nReqResCode);
		assertEquals("Network error.", result.m_strReqResMsg);
		assertFalse(sdk.isInit());
	}

	@Test
	public void setLangCodeBeforeInitializeRegistersNothing() throws Exception
	{
		sdk.setLangCode("ko");
		// Without requestInitialize there is no push code. The 200 ms sleep gives any background
		// registration time to arrive, and none is expected.
		Thread.sleep(200);
		assertNull(server.pushRegistration(sdk.getDeviceId(activity)));
	}

	@Test
	public void settingsChangeThroughTheSdk()
	{
		// An argument of false is expected to switch BASE_URL to the staging server, and true to
		// switch it back. The last call restores the static value for later tests.
		sdk.setTestValues(false, "OTHERGAME", "XX", "2.0.0");
		assertEquals("http://staging.gameservice.example", PictoSDKDefine.BASE_URL);
		assertEquals("OTHERGAME", sdk.getServiceCode());
		assertEquals("XX", sdk.getMarketCode());
		assertEquals("2.0.0", sdk.getGameVersion());
		sdk.setTestValues(true, "SAMPLEGAME", "GG", "1.0.0");
		assertEquals("https://api.gameservice.example", PictoSDKDefine.BASE_URL);
	}

	@Test
	public void deviceIdIsMadeOnceAndKept()
	{
		String strDeviceId = sdk.getDeviceId(activity);
		// The ID is expected as 12 or 32 upper-case hex digits and is kept under PICTO_DEV_UVAL,
		// so later calls give the same value.
		assertTrue(strDeviceId, strDeviceId.matches("[0-9A-F]{12}|[0-9A-F]{32}"));
		assertEquals(strDeviceId, Utils.getConfig(activity, "PICTO_DEV_UVAL"));
	}

	@Test
	public void firstInitSettingsDoesNotWaitForWifiOnTheMainThread() throws Exception
	{
		Field instance = PictoSDK.class.getDeclaredField("m_instance");
		instance.setAccessible(true);
		instance.set(null, null);
		// Removing the kept ID and the MAC address makes the next initSettings start a device ID
		// from nothing.
		Utils.setConfig(activity, "PICTO_DEV_UVAL", null);
		WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		shadowOf(info).setMacAddress(null);
		shadowOf(wifi).setConnectionInfo(info);

		long lStart = System.currentTimeMillis();
		PictoSDK.getInstance().initSettings(activity, handler);
		// initSettings must return within 5 seconds even though no MAC address is available.
		assertTrue(System.currentTimeMillis() - lStart < 5000);
		// Once a MAC address appears, the ID is expected in the 12-digit form, so no ID was kept
		// while the address was missing.
		shadowOf(info).setMacAddress("02:00:00:00:00:01");
		assertTrue(PictoSDK.getInstance().getDeviceId(activity).matches("[0-9A-F]{12}"));
	}

	@Test
	public void billingModuleVersionIsNullWithoutAModule()
	{
		assertNull(sdk.getBillingModuleVersion());
	}

	@Test
	public void illegalToolsAreFoundByLevel() throws Exception
	{
		// The test settings use level 1. A tool that is only installed therefore goes unseen by
		// the SDK but is found by a level-2 detector.
		assertNull(sdk.getRunningIllegalTool());

		PackageInfo installed = new PackageInfo();
		installed.packageName = "cn.maocai.gamekiller";
		shadowOf(activity.getPackageManager()).installPackage(installed);
		assertNull(sdk.getRunningIllegalTool());
		assertEquals("Game Killer", new IllegalToolDetector(activity, 2).getRunningTool());

		// A running process with a listed package name is found at level 1, and its display name
		// is returned.
		ActivityManager.RunningAppProcessInfo running = new ActivityManager.RunningAppProcessInfo();
		running.processName = "catch_.me_.if_.you_.can_";
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Collections.singletonList(running));
		assertEquals("GameGuardian", sdk.getRunningIllegalTool());
	}

	@Test
	public void crossEventReferrerCodeIsPosted() throws Exception
	{
		// The expected URL is built from the test server's root, the install code and the
		// referrer. Posting the code is expected to answer with what 20 and a count of 1.
		assertEquals(server.url() + "/sdk/cross/list.phpINS1&referrer=R1",
				sdk.getCrossEventURL("INS1", "R1"));
		sdk.sendCrossEventReferrerCode("INS1", "R1");
		RequestResultData result = (RequestResultData) await(20).obj;
		assertEquals(1, result.m_nReqResCode);
		assertEquals(1, result.getDataJSONObject().getInt("count"));
	}

	@Test
	public void wifiMacAddressIsHexOrEmpty()
	{
		// The address is expected as 12 upper-case hex digits without separators, or empty when
		// none is found.
		assertTrue(sdk.getWifiMacAddressFromNetInterface().matches("([0-9A-F]{2}){6}|"));
	}

	private Map<String, String> awaitPushRegistration(String strLang) throws Exception
	{
		// The loop polls up to 500 times, 10 ms apart, idling the main looper each round so that
		// posted main-thread work runs. The language must match because the lookup is by device
		// ID, and an earlier registration would otherwise satisfy the wait.
		for (int i = 0; i < 500; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Map<String, String> registration = server.pushRegistration(sdk.getDeviceId(activity));
			if (registration != null && strLang.equals(registration.get("lang")))
			{
				return registration;
			}
			Thread.sleep(10);
		}
		// fail throws, so the return below is never reached; the method still needs it to return a
		// value.
		fail("No push registration in " + strLang);
		return null;
	}
}
