package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the game server behind PictoSDKDefine.BASE_URL and the coupon agent server, which
 * can't be had here. A small HTTP server on 127.0.0.1 and a free port that keeps accounts,
 * login tokens, OAuth access tokens, restore codes, coupons and push registrations in memory and
 * answers from them. Requests carry `encoded` (the parameters, AES-encrypted with the MD5 of the
 * device ID, as the SDK's CryptoManager writes them) and `deviceID` beside it. Answers are
 * {"code": n, "message": "...", "data": {...}}, code 1 for success; the pages are plain HTML.
 * No OAuth provider is asked: an access token stands for the provider's user it was first given
 * for.
 */
public class StubGameServer
{
	private static final String LOGIN_RESULT_URL = "sdkresult://login?json=";
	private static final String[] TYPE_NAMES = { "", "GUEST", "ACCOUNT", "GOOGLE", "FACEBOOK" };

	private static class Account
	{
		int userIdx;
		int accountType;
		String loginToken = UUID.randomUUID().toString().replace("-", "");
		String restoreCode = UUID.randomUUID().toString().substring(0, 8).toUpperCase();
		String userId;
		String password;
	}

	private final HttpServer m_server;
	private final Map<String, Account> m_byLoginToken = new HashMap<>();
	private final Map<String, Account> m_guestByDevice = new HashMap<>();
	private final Map<String, Account> m_byUserId = new HashMap<>();
	/** "TYPE:accessToken" to the account that the provider's user is connected to. */
	private final Map<String, Account> m_byAccessToken = new HashMap<>();
	private final Map<String, String> m_pushCodes = new HashMap<>();
	private final Map<String, Map<String, String>> m_pushRegistrations = new HashMap<>();
	private final Map<String, String> m_coupons = new HashMap<>();
	private final Set<String> m_usedCoupons = new HashSet<>();
	private final Map<String, Integer> m_referrals = new HashMap<>();
	private int m_nLastUserIdx = 1000;

	/** The newest game version; an older one is told to update (status 2). */
	public String m_strLatestVersion = "1.0.0";

	public StubGameServer() throws IOException
	{
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		m_server.createContext("/", this::handle);
		m_server.start();
	}

	public String url()
	{
		return "http://127.0.0.1:" + m_server.getAddress().getPort();
	}

	public void stop()
	{
		m_server.stop(0);
	}

	public synchronized void addCoupon(String strCode, String strItem)
	{
		m_coupons.put(strCode, strItem);
	}

	/** The code that a guest's player keeps to restore the account on another device. */
	public synchronized String restoreCodeOf(int nUserIdx)
	{
		for (Account account : m_byLoginToken.values())
		{
			if (account.userIdx == nUserIdx)
			{
				return account.restoreCode;
			}
		}
		return null;
	}

	public synchronized Map<String, String> pushRegistration(String strDeviceId)
	{
		return m_pushRegistrations.get(strDeviceId);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			Map<String, String> params = new HashMap<>();
			parse(exchange.getRequestURI().getRawQuery(), params);
			parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8),
					params);
			if (params.containsKey("encoded"))
			{
				String strPlain = decrypt(params.get("encoded"), params.get("deviceID"));
				if (strPlain == null)
				{
					reply(exchange, 400, "text/plain", "Bad encoding.");
					return;
				}
				parse(strPlain, params);
			}
			route(exchange, exchange.getRequestURI().getPath(), params);
		}
		catch (Exception e)
		{
			reply(exchange, 500, "text/plain", e.toString());
		}
	}

	private void route(HttpExchange exchange, String strPath, Map<String, String> p)
			throws Exception
	{
		switch (strPath)
		{
			case "/sdk/service/check.php":
				json(exchange, check(p));
				break;
			case "/sdk/push/register.php":
				json(exchange, registerPush(p));
				break;
			case "/sdk/auth/login.php":
				if (!p.containsKey("viewType"))
				{
					json(exchange, login(p));
				}
				else if (!p.containsKey("userId"))
				{
					page(exchange, "Log in", "<form method=\"post\" action=\"/sdk/auth/login.php\">"
							+ "<input type=\"hidden\" name=\"encoded\" value=\"" + p.get("encoded")
							+ "\"><input type=\"hidden\" name=\"deviceID\" value=\"" + p.get("deviceID")
							+ "\"><input name=\"userId\"><input type=\"password\" name=\"password\">"
							+ "<button>" + p.get("viewType") + "</button></form>");
				}
				else
				{
					exchange.getResponseHeaders().set("Location", LOGIN_RESULT_URL
							+ URLEncoder.encode(webLogin(p).toString(), "UTF-8"));
					reply(exchange, 302, "text/plain", "");
				}
				break;
			case "/sdk/auth/change.php":
				json(exchange, changeGuest(p));
				break;
			case "/sdk/auth/restore.php":
				json(exchange, restoreGuest(p));
				break;
			case "/sdk/social/connect.php":
				json(exchange, socialConnect(p, true));
				break;
			case "/sdk/social/disconnect.php":
				json(exchange, socialConnect(p, false));
				break;
			case "/coupon/verify.php":
				json(exchange, verifyCoupon(p));
				break;
			case "/sdk/cross/cross.php":
				json(exchange, crossReferrer(p));
				break;
			case "/sdk/notice/opening.php":
			case "/sdk/notice/notice.php":
			case "/sdk/service/terms.php":
				page(exchange, strPath.substring(strPath.lastIndexOf('/') + 1),
						"Service " + p.get("serviceCode") + ", language " + p.get("lang"));
				break;
			case "/sdk/customer/app.php":
				Account account = m_byLoginToken.get(p.get("loginToken"));
				if (account == null)
				{
					reply(exchange, 403, "text/plain", "Not logged in.");
				}
				else
				{
					page(exchange, "Customer service", "User " + account.userIdx + ", game version "
							+ p.get("version") + ", language " + p.get("lang"));
				}
				break;
			default:
				reply(exchange, 404, "text/plain", "No such page.");
		}
	}

	private JSONObject check(Map<String, String> p) throws JSONException
	{
		String strService = p.get("serviceCode");
		if (strService == null || p.get("version") == null)
		{
			return error(-11, "Unknown service.");
		}
		if (!m_pushCodes.containsKey(strService))
		{
			m_pushCodes.put(strService, UUID.randomUUID().toString().substring(0, 12));
		}
		JSONObject verCheck = new JSONObject()
				.put("status", compareVersions(p.get("version"), m_strLatestVersion) < 0 ? 2 : 1)
				.put("downUrl", "market://details?id=" + p.get("package"));
		return ok(new JSONObject().put("versionCheck", verCheck)
				.put("pushCode", m_pushCodes.get(strService)));
	}

	private JSONObject registerPush(Map<String, String> p) throws JSONException
	{
		String strPushCode = m_pushCodes.get(p.get("serviceCode"));
		if (strPushCode == null || !strPushCode.equals(p.get("pushCode")))
		{
			return error(-21, "Wrong push code.");
		}
		m_pushRegistrations.put(p.get("deviceID"), p);
		return ok(new JSONObject());
	}

	private JSONObject login(Map<String, String> p) throws JSONException
	{
		String strType = p.get("type");
		Account account;
		if (p.containsKey("loginToken"))
		{
			account = m_byLoginToken.get(p.get("loginToken"));
			if (account == null || !TYPE_NAMES[account.accountType].equals(strType))
			{
				return error(-201, "Invalid login token.");
			}
		}
		else if ("GUEST".equals(strType))
		{
			account = m_guestByDevice.get(p.get("deviceID"));
			if (account == null)
			{
				account = newAccount(1);
				m_guestByDevice.put(p.get("deviceID"), account);
			}
		}
		else if (("GOOGLE".equals(strType) || "FACEBOOK".equals(strType))
				&& p.get("accessToken") != null)
		{
			account = m_byAccessToken.get(strType + ":" + p.get("accessToken"));
			if (account == null)
			{
				account = newAccount(typeOf(strType));
				m_byAccessToken.put(strType + ":" + p.get("accessToken"), account);
			}
		}
		else
		{
			return error(-202, "Unknown login type.");
		}
		return loginResult(account, p);
	}

	/** The login page's form: LOGIN checks or signs up an ID; CHANGE makes the guest that ID. */
	private JSONObject webLogin(Map<String, String> p) throws JSONException
	{
		String strUserId = p.get("userId");
		Account account = m_byUserId.get(strUserId);
		if ("CHANGE".equals(p.get("viewType")))
		{
			Account guest = m_byLoginToken.get(p.get("loginToken"));
			if (guest == null || guest.accountType != 1)
			{
				return error(-301, "Only a guest account can be changed.");
			}
			if (account != null)
			{
				return error(-212, "The ID is taken.");
			}
			m_guestByDevice.values().remove(guest);
			account = guest;
			account.accountType = 2;
		}
		else if (account == null)
		{
			account = newAccount(2);
		}
		else if (!account.password.equals(p.get("password")))
		{
			return error(-211, "Wrong ID or password.");
		}
		account.userId = strUserId;
		account.password = p.get("password");
		m_byUserId.put(strUserId, account);
		return loginResult(account, p);
	}

	private JSONObject changeGuest(Map<String, String> p) throws JSONException
	{
		Account guest = m_byLoginToken.get(p.get("loginToken"));
		String strKey = p.get("type") + ":" + p.get("accessToken");
		if (guest == null || guest.accountType != 1)
		{
			return error(-301, "Only a guest account can be changed.");
		}
		if (typeOf(p.get("type")) < 3 || m_byAccessToken.containsKey(strKey))
		{
			return error(-302, "The account can't be used for a change.");
		}
		m_guestByDevice.values().remove(guest);
		guest.accountType = typeOf(p.get("type"));
		m_byAccessToken.put(strKey, guest);
		return loginResult(guest, p);
	}

	private JSONObject restoreGuest(Map<String, String> p) throws JSONException
	{
		if (!m_byLoginToken.containsKey(p.get("loginToken")))
		{
			return error(-201, "Invalid login token.");
		}
		for (Account account : m_byLoginToken.values())
		{
			if (account.accountType == 1 && account.restoreCode.equals(p.get("restoreCode")))
			{
				m_guestByDevice.put(p.get("deviceID"), account);
				return loginResult(account, p);
			}
		}
		return error(-401, "Invalid restore code.");
	}

	private JSONObject socialConnect(Map<String, String> p, boolean bConnect)
			throws JSONException
	{
		Account account = m_byLoginToken.get(p.get("loginToken"));
		String strType = p.get("type");
		if (account == null || typeOf(strType) < 3)
		{
			return error(-201, "Invalid login token.");
		}
		String strConnected = connectedKey(account, strType);
		if (bConnect)
		{
			String strKey = strType + ":" + p.get("accessToken");
			if (strConnected != null || m_byAccessToken.containsKey(strKey))
			{
				return error("GOOGLE".equals(strType) ? -121 : -111,
						"Connected Social ID is different.");
			}
			m_byAccessToken.put(strKey, account);
		}
		else
		{
			if (strConnected == null || account.accountType == typeOf(strType))
			{
				return error(-131, "Nothing to disconnect.");
			}
			m_byAccessToken.remove(strConnected);
		}
		return loginResult(account, p);
	}

	private JSONObject verifyCoupon(Map<String, String> p) throws JSONException
	{
		Account account = m_byLoginToken.get(p.get("loginToken"));
		String strCode = p.get("couponCode");
		if (account == null)
		{
			return error(-201, "Invalid login token.");
		}
		if (!m_coupons.containsKey(strCode))
		{
			return error(-501, "No such coupon.");
		}
		if (!m_usedCoupons.add(strCode + ":" + account.userIdx))
		{
			return error(-502, "The coupon is used.");
		}
		return ok(new JSONObject().put("couponCode", strCode).put("item", m_coupons.get(strCode)));
	}

	/** The body is "ins&referrer=code": the game's install code, then who referred it. */
	private JSONObject crossReferrer(Map<String, String> p) throws JSONException
	{
		String strReferrer = p.get("referrer");
		if (strReferrer == null || strReferrer.isEmpty() || p.get("") == null)
		{
			return error(-601, "No referrer code.");
		}
		m_referrals.merge(strReferrer, 1, Integer::sum);
		return ok(new JSONObject().put("ins", p.get("")).put("referrer", strReferrer)
				.put("count", m_referrals.get(strReferrer)));
	}

	private Account newAccount(int nAccountType)
	{
		Account account = new Account();
		account.userIdx = ++m_nLastUserIdx;
		account.accountType = nAccountType;
		m_byLoginToken.put(account.loginToken, account);
		return account;
	}

	private String connectedKey(Account account, String strType)
	{
		for (Map.Entry<String, Account> entry : m_byAccessToken.entrySet())
		{
			if (entry.getValue() == account && entry.getKey().startsWith(strType + ":"))
			{
				return entry.getKey();
			}
		}
		return null;
	}

	private JSONObject loginResult(Account account, Map<String, String> p) throws JSONException
	{
		JSONObject data = new JSONObject().put("userIdx", account.userIdx)
				.put("accountType", account.accountType).put("loginToken", account.loginToken)
				.put("marketAppCode", p.get("market") + "-" + p.get("serviceCode"));
		if (account.accountType == 1)
		{
			data.put("restoreCode", account.restoreCode);
		}
		data.put("chargeList", new JSONArray()
				.put(item("gem_100", "100 Gems", "gem", 1.99, 1))
				.put(item("no_ads", "No Ads", "pass", 4.99, 2)));
		return ok(data);
	}

	private static JSONObject item(String strCode, String strName, String strCategory,
			double dPrice, int nType) throws JSONException
	{
		return new JSONObject().put("chargeCode", strCode).put("itemName", strName)
				.put("itemCategory", strCategory).put("chargePrice", dPrice)
				.put("chargeUnit", "USD").put("desc", strName).put("type", nType);
	}

	private static int typeOf(String strType)
	{
		for (int i = 1; i < TYPE_NAMES.length; i++)
		{
			if (TYPE_NAMES[i].equals(strType))
			{
				return i;
			}
		}
		return 0;
	}

	private static int compareVersions(String strA, String strB)
	{
		String[] a = strA.split("\\."), b = strB.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++)
		{
			int nDiff = (i < a.length ? Integer.parseInt(a[i]) : 0)
					- (i < b.length ? Integer.parseInt(b[i]) : 0);
			if (nDiff != 0)
			{
				return nDiff;
			}
		}
		return 0;
	}

	private static JSONObject ok(JSONObject data) throws JSONException
	{
		return new JSONObject().put("code", 1).put("message", "OK").put("data", data);
	}

	private static JSONObject error(int nCode, String strMessage) throws JSONException
	{
		return new JSONObject().put("code", nCode).put("message", strMessage);
	}

	/** Form pairs into params; a pair without '=' is kept under "". */
	private static void parse(String strForm, Map<String, String> params)
	{
		if (strForm == null || strForm.isEmpty())
		{
			return;
		}
		for (String strPair : strForm.split("&"))
		{
			int nEq = strPair.indexOf('=');
			String strKey = (nEq < 0 ? "" : strPair.substring(0, nEq));
			params.put(URLDecoder.decode(strKey, StandardCharsets.UTF_8), URLDecoder.decode(
					strPair.substring(nEq + 1), StandardCharsets.UTF_8));
		}
	}

	/** The SDK's request encryption: IV, then AES/CBC cipher text keyed by MD5(device ID). */
	private static String decrypt(String strEncoded, String strDeviceId)
	{
		try
		{
			byte[] in = Base64.getUrlDecoder().decode(strEncoded);
			byte[] key = MessageDigest.getInstance("MD5").digest(
					strDeviceId.getBytes(StandardCharsets.UTF_8));
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
					new IvParameterSpec(in, 0, 16));
			return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static void json(HttpExchange exchange, JSONObject result) throws IOException
	{
		reply(exchange, 200, "application/json", result.toString());
	}

	private static void page(HttpExchange exchange, String strTitle, String strBody)
			throws IOException
	{
		reply(exchange, 200, "text/html", "<html><head><title>" + strTitle
				+ "</title></head><body>" + strBody + "</body></html>");
	}

	private static void reply(HttpExchange exchange, int nStatus, String strType, String strBody)
			throws IOException
	{
		byte[] body = strBody.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", strType + "; charset=UTF-8");
		exchange.sendResponseHeaders(nStatus, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
