/*
 * Checks the device for packages on a fixed list of name and package pairs. getRunningTool walks
 * the list in order. For each entry it first compares the package with every running process name,
 * then, at level 2 or above, asks the package manager whether the package is installed. The first
 * hit ends the search and returns its display name.
 */
package com.bririvik.sdk2.defender;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.List;

/**
 * Looks for known cheat tools (memory editors, speed hacks). Level 1 finds those that are
 * running; level 2 also those that are only installed.
 */
public class IllegalToolDetector
{
	/**
	 * Each row holds the display name, then the package name; row order decides which name comes
	 * back when several match.
	 */
	private static final String[][] KNOWN_TOOLS = {
			{ "GameGuardian", "catch_.me_.if_.you_.can_" },
			{ "Game Killer", "cn.maocai.gamekiller" },
			{ "GameCIH", "com.cih.game_cih" },
			{ "SB Game Hacker", "org.sbtools.gamehack" },
			{ "Xmodgames", "com.xmodgame" } };

	/**
	 * Any level below 2, such as 0 or 1, checks running processes only.
	 */
	private static final int LEVEL_INSTALLED = 2;

	private final Activity m_activity;
	private final int m_nLevel;

	public IllegalToolDetector(Activity activity, int nLevel)
	{
		m_activity = activity;
		m_nLevel = nLevel;
	}

	/** The name of the first known tool found, or null. */
	public String getRunningTool()
	{
		ActivityManager activityManager = (ActivityManager) m_activity
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = activityManager
				.getRunningAppProcesses();

		for (String[] tool : KNOWN_TOOLS)
		{
			// The process list can be null, and then only the installed check can find anything.
			if (processes != null)
			{
				for (ActivityManager.RunningAppProcessInfo process : processes)
				{
					if (tool[1].equals(process.processName))
					{
						return tool[0];
					}
				}
			}
			if (m_nLevel >= LEVEL_INSTALLED && isInstalled(tool[1]))
			{
				return tool[0];
			}
		}
		return null;
	}

	private boolean isInstalled(String strPackageName)
	{
		try
		{
			// getPackageInfo throws NameNotFoundException for a package that is not there, which
			// is the only not-installed case.
			m_activity.getPackageManager().getPackageInfo(strPackageName, 0);
			return true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}
}
