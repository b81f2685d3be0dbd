/*
 * Encrypts and decrypts short text for requests and local storage. encryptMD5 turns the key string
 * into a 16-byte AES key, encrypts under a fresh IV and puts the IV in front; decryptMD5 splits
 * the same layout back apart. encrypt and decrypt use a storage key made of the package name and
 * the device's Android ID. Data written on another device or by another app therefore does not
 * decrypt here.
 */
package com.bririvik.sdk2.defender;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The request and storage encryption: AES-128/CBC/PKCS5Padding keyed by the MD5 of a key string,
 * with a random IV in front of the cipher text, the whole written as URL-safe Base64 without
 * padding or line breaks, so that it can stand in a form body or a URL as it is. Requests are
 * keyed by the device ID that is sent beside them; stored data by this app and device.
 */
public class CryptoManager
{
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;
	/**
	 * Encoding and decoding must use the same flags. URL_SAFE writes - and _ in place of + and /,
	 * characters that form and URL parsing would otherwise change.
	 */
	private static final int BASE64_FLAGS = Base64.URL_SAFE | Base64.NO_WRAP
			| Base64.NO_PADDING;

	public static String encryptMD5(String strPlain, String strKey)
	{
		try
		{
			// A new IV on every call makes the same text encrypt differently each time. For 5
			// plain bytes the output is 16 IV bytes plus one 16-byte block, 32 bytes, which is
			// written as 43 Base64 characters.
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, md5Key(strKey), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(strPlain.getBytes(StandardCharsets.UTF_8));

			byte[] out = new byte[IV_LENGTH + encrypted.length];
			System.arraycopy(iv, 0, out, 0, IV_LENGTH);
			System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
			return Base64.encodeToString(out, BASE64_FLAGS);
		}
		catch (GeneralSecurityException e)
		{
			// Any security failure is rethrown unchecked, so callers need no catch clause.
			throw new IllegalStateException(e);
		}
	}

	/** Gives null for text that encryptMD5 did not make with this key. */
	private static String decryptMD5(String strEncrypted, String strKey)
	{
		try
		{
			byte[] in = Base64.decode(strEncrypted, BASE64_FLAGS);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, md5Key(strKey),
					new IvParameterSpec(in, 0, IV_LENGTH));
			// The bytes after the first 16 are the cipher text. Input shorter than 16 bytes, or a
			// wrong key, fails here and gives null through the catch.
			byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
			return new String(plain, StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static String encrypt(Context context, String strPlain)
	{
		return encryptMD5(strPlain, storageKey(context));
	}

	public static String decrypt(Context context, String strEncrypted)
	{
		return decryptMD5(strEncrypted, storageKey(context));
	}

	/**
	 * The Android ID changes after a factory reset, and data stored under the old ID then no
	 * longer decrypts.
	 */
	private static String storageKey(Context context)
	{
		return context.getPackageName()
				+ Settings.Secure.getString(context.getContentResolver(),
						Settings.Secure.ANDROID_ID);
	}

	private static SecretKeySpec md5Key(String strKey) throws GeneralSecurityException
	{
		// MD5 always gives 16 bytes, the AES-128 key length, whatever the length of the key
		// string.
		byte[] digest = MessageDigest.getInstance("MD5").digest(
				strKey.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(digest, "AES");
	}
}
