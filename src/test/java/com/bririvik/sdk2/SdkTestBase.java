/*
 * Gives each Robolectric test a new PictoSDK wired to a local StubGameServer, a real Activity and
 * a main-looper Handler that copies every message it gets into messages. startGame points
 * PictoSDKDefine.BASE_URL and the coupon address at that server and nulls PictoSDK's static
 * m_instance before getInstance. Tests then call SDK methods and use await to take the matching
 * message, and stopServer shuts the server after each test.
 */
package com.bririvik.sdk2;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bririvik.sdk2.def.PictoSDKDefine;
import com.bririvik.sdk2.util.LogUtil;

import gameserver.StubGameServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

/** A game as the SDK sees it: an Activity, a main-looper Handler, and the stand-in server. */
public abstract class SdkTestBase
{
	protected StubGameServer server;
	protected Activity activity;
	protected PictoSDK sdk;
	protected final List<Message> messages = new ArrayList<>();
	protected final Handler handler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			// The Looper recycles a message once handleMessage returns, which would clear its what
			// and obj, so a copy is kept instead.
			messages.add(Message.obtain(msg));
		}
	};

	@Before
	public void startGame() throws Exception
	{
		server = new StubGameServer();
		PictoSDKDefine.BASE_URL = server.url();
		Field instance = PictoSDK.class.getDeclaredField("m_instance");
		instance.setAccessible(true);
		instance.set(null, null);
		LogUtil.m_bShowLog = false;

		activity = Robolectric.buildActivity(Activity.class).setup().get();
		sdk = PictoSDK.getInstance();
		sdk.initSettings(activity, handler);
		sdk.getSettings().m_strCouponAgentServerAddress = server.url() + "/coupon/verify.php";
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	/** Runs the main looper until the Handler gets `what`, and gives that message. */
	protected Message await(int nWhat) throws InterruptedException
	{
		// Idling runs only work that is already posted, so each round also sleeps 10 ms for
		// replies that come later; 1000 rounds cap the wait at roughly 10 s before fail.
		for (int i = 0; i < 1000; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			for (Message msg : messages)
			{
				if (msg.what == nWhat)
				{
					// Taking the match out means a later await for the same what gets the next
					// such message. Returning at once keeps the for-each from going on over the
					// changed list.
					messages.remove(msg);
					return msg;
				}
			}
			Thread.sleep(10);
		}
		fail("No message " + nWhat + "; got " + messages);
		// fail always throws, so this line is never reached.
		return null;
	}
}
