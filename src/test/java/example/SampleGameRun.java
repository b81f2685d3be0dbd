/*
 * Starts a StubGameServer and points PictoSDKDefine.BASE_URL at it before setup runs the
 * activity's onCreate, which makes the first SDK request. It then pumps the main looper every 10
 * ms until SampleGameActivity sets m_bDone or about 10 s pass, and stops the server.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bririvik.sdk2.def.PictoSDKDefine;

import gameserver.StubGameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Runs SampleGameActivity under Robolectric against the stand-in game server. */
@RunWith(RobolectricTestRunner.class)
public class SampleGameRun
{
	@Test
	public void run() throws Exception
	{
		StubGameServer server = new StubGameServer();
		PictoSDKDefine.BASE_URL = server.url();
		SampleGameActivity game = Robolectric.buildActivity(SampleGameActivity.class).setup().get();
		for (int i = 0; i < 1000 && !game.m_bDone; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		server.stop();
	}
}
