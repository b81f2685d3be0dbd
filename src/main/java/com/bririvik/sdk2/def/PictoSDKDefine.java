/*
 * Holds the server root on which every request and page URL is built.
 */
package com.bririvik.sdk2.def;

public class PictoSDKDefine
{
	/** The game server; PictoSDK.setTestValues switches it between the real and the staging server. */
	public static String BASE_URL = "https://api.gameservice.example";
}
