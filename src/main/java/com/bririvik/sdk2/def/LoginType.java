/*
 * Packs and reads login types as plain ints through static masks, so one value carries both the
 * account used and the purpose of the login. Callers build a plain login with makeUseLoginType and
 * test uses with the isUse methods. Each of those checks one bit, so a value may carry more than
 * one use.
 */
package com.bririvik.sdk2.def;

/**
 * A login type is one int: the account type in the low byte (1 guest, 2 the SDK's own account,
 * 3 and 4 the two OAuth accounts) and the use in the bits above it. So 257 is a guest login,
 * 258 an own-account login, 1025 a guest restore, and 515 changes a guest into account type 3.
 */
public class LoginType
{
	/**
	 * Account type 255 is the highest that fits. makeUseLoginType keeps only these bits, so
	 * makeUseLoginType(515) gives 259, a login with account type 3.
	 */
	private static final int ACCOUNT_TYPE_MASK = 0xFF;

	private static final int USE_LOGIN = 0x100;
	private static final int USE_CHANGE_GUEST_ACCOUNT = 0x200;
	private static final int USE_RESTORE_GUEST_ACCOUNT = 0x400;
	private static final int USE_SOCIAL_CONNECT = 0x800;

	/**
	 * The array is indexed by account type. Index 0 is empty, so type 0 and types from 5 up both
	 * give "".
	 */
	private static final String[] TYPE_STRINGS = { "", "GUEST", "ACCOUNT",
			"GOOGLE", "FACEBOOK" };

	public static int getAccountType(int nType)
	{
		return nType & ACCOUNT_TYPE_MASK;
	}

	public static int makeUseLoginType(int nAccountType)
	{
		return USE_LOGIN | getAccountType(nAccountType);
	}

	public static boolean isUseLogin(int nType)
	{
		return (nType & USE_LOGIN) != 0;
	}

	public static boolean isUseChangeGuestAccount(int nType)
	{
		return (nType & USE_CHANGE_GUEST_ACCOUNT) != 0;
	}

	public static boolean isUseRestoreGuestAccount(int nType)
	{
		return (nType & USE_RESTORE_GUEST_ACCOUNT) != 0;
	}

	public static boolean isUseSocialConnect(int nType)
	{
		return (nType & USE_SOCIAL_CONNECT) != 0;
	}

	public static boolean isKindOAuth(int nType)
	{
		int nAccountType = getAccountType(nType);
		return nAccountType == 3 || nAccountType == 4;
	}

	/** The name sent as type=; "" for an unknown account type. */
	public static String getTypeString(int nType)
	{
		int nAccountType = getAccountType(nType);
		return (nAccountType < TYPE_STRINGS.length ? TYPE_STRINGS[nAccountType] : "");
	}
}
