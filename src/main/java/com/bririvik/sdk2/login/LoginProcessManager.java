/*
 * Runs the login session against the SDK's HTTP auth endpoints and keeps a persisted,
 * most-recent-first list of past logins. Public request methods either open a login web view or
 * start a worker thread. That thread builds a parameter string, wraps it with
 * CryptoManager.encryptMD5 keyed by the device ID, posts it with Utils.openHttpPostUrl, and hands
 * the response to handleLoginResult. handleLoginResult is the shared sink: a successful login-kind
 * result replaces m_currentLoginData and moves it to the front of the saved list, and every result
 * is then posted as a Message to the SDK main handler. The saved list lives in memory and is
 * mirrored to a private SharedPreferences file, one key per index, as encrypted Base64 Parcel
 * bytes.
 */
package com.bririvik.sdk2.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Message;
import android.os.Parcel;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.bririvik.sdk2.DontProguard;
import com.bririvik.sdk2.PictoSDK;
import com.bririvik.sdk2.activity.WebViewActivity;
import com.bririvik.sdk2.def.LoginType;
import com.bririvik.sdk2.def.PictoSDKDefine;
import com.bririvik.sdk2.defender.CryptoManager;
import com.bririvik.sdk2.result.LoginResultData;
import com.bririvik.sdk2.store.ItemBuildInfo;
import com.bririvik.sdk2.store.StoreManager;
import com.bririvik.sdk2.util.LogUtil;
import com.bririvik.sdk2.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The constructor reads SharedPreferences through PictoSDK's main activity, so that activity must
 * already be set when an instance is created.
 */
public class LoginProcessManager implements DontProguard {
    private static final String TAG = "sdk2.login.LoginProcessManager";

    private static final String TEST_URL = "";

    private Context m_context = null;
    /**
     * Null means no session; it is set by handleLoginResult on a successful login-kind result and
     * cleared by logout.
     */
    private LoginData m_currentLoginData = null;

    private static final String LOGIN_DATA_FILE_NAME = "pictoSdkData";
    /**
     * Formatted with the list index, so index 0, the most recent entry, is stored under
     * "dataField0".
     */
    private static final String LOGIN_DATA_FIELD = "dataField%d";
    /**
     * Caps both the in-memory list and the number of keys read back at load time.
     */
    private static final int MAX_SAVED_DATA_CNT = 32;

    /**
     * Ordered most recent first and non-null once the constructor has run; the synchronized
     * methods guard its changes.
     */
    private ArrayList<LoginData> m_arrSavedLoginData = null;

    public LoginProcessManager(Context context) {
        m_context = context;

        // Must run here because the list methods dereference m_arrSavedLoginData without a null
        // check.
        loadSavedLoginDataList();
    }

    public LoginData getCurrentLoginData() { return m_currentLoginData; }
    /**
     * Returns 0 when nobody is logged in.
     */
    public int getLoginAccountType() { return (m_currentLoginData == null ? 0 : m_currentLoginData.m_nAccountType); }

    public ArrayList<LoginData> getSavedLoginDataList() { return m_arrSavedLoginData; }

    /**
     * An out-of-range index is ignored; otherwise later entries shift down by one and the whole
     * list is rewritten.
     */
    public synchronized void removeSavedLoginData(int nIdx) {
        if(nIdx < 0 || nIdx >= m_arrSavedLoginData.size())  return;

        m_arrSavedLoginData.remove(nIdx);
        saveList();
    }

    /**
     * saveList clears the preferences editor first, so this also empties the stored file.
     */
    public synchronized void clearSavedLoginDataList() {
        m_arrSavedLoginData.clear();
        saveList();
    }

    public void requestGuestLogin() {
        // Passes type 257 with no token and bSavedDataLogin false, so getLoginParams adds no token
        // field for it.
        requestVerifyLoginToken(257, null, false);
    }

    public void requestPictoLogin() {
        // No request is made here; the result comes back through the web view flow.
        WebViewActivity.showLoginWebViewActivity(258);
    }

    /**
     * Only drops the in-memory session; the saved list and the server are untouched.
     */
    public void logout() {
        m_currentLoginData = null;
    }

    /**
     * Returns false without any request unless the current session has account type 1 and the
     * target type does not. A target of account type 2 goes to the web view; any other goes to the
     * change endpoint with the access token. True only means a request was started.
     */
    public boolean requestChangeGuestAccount(int nChangeLoginType, String strAccessToken) {
        boolean bResult = true;

        if(m_currentLoginData == null || m_currentLoginData.m_nAccountType != 1 ||
                LoginType.getAccountType(nChangeLoginType) == 1) {
            bResult = false;
        } else if(LoginType.getAccountType(nChangeLoginType) == 2) {
            WebViewActivity.showLoginWebViewActivity(nChangeLoginType);
        } else {
            requestChangeGuestToOAuthAccount(nChangeLoginType, strAccessToken);
        }

        return bResult;
    }

    public boolean requestRestoreGuestAccount(String strGuestRestoreCode) {
        boolean bResult = true;

        if(m_currentLoginData == null) {
            bResult = false;
        } else {
            // Network I/O runs off the calling thread, so the result arrives later through
            // handleLoginResult.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    TelephonyManager telManager = (TelephonyManager)m_context.getSystemService(Context.TELEPHONY_SERVICE);

                    String strAgency = "";
                    try{
                        // Only the operator name is URL-encoded; the other values are concatenated
                        // into the form string as they are.
                        strAgency = URLEncoder.encode(telManager.getNetworkOperatorName(), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        LogUtil.e(TAG, "Get networ operator name error:", e);
                    }

                    String strUrl = PictoSDKDefine.BASE_URL + "/sdk/auth/restore" + ".php";

                    // The result type is fixed at 1025 whatever type the current session has.
                    String strParams = "serviceCode=" + PictoSDK.getInstance().getServiceCode() +
                            "&market=" + PictoSDK.getInstance().getMarketCode() +
                            "&version=" + PictoSDK.getInstance().getGameVersion() +
                            "&number=" + PictoSDK.getInstance().getPhoneNumber() +
                            "&product=" + Build.MANUFACTURER +
                            "&agency=" + strAgency +
                            "&os=" + Build.VERSION.RELEASE +
                            "&model=" + Build.MODEL +
                            "&loginToken=" + m_currentLoginData.m_strPictoToken +
                            "&restoreCode=" + strGuestRestoreCode +
                            "&debug=" + (PictoSDK.getInstance().isDebugMode() ? '1' : '0');
                    // The plain parameters are replaced by their encryptMD5 form keyed by the
                    // device ID, and the device ID is also sent beside it in clear.
                    strParams = "encoded=" + CryptoManager.encryptMD5(strParams, PictoSDK.getInstance().getDeviceId(m_context)) +
                            "&deviceID=" + PictoSDK.getInstance().getDeviceId(m_context);


                    String strResult = Utils.openHttpPostUrl(strUrl, strParams, "UTF-8");
                    LogUtil.d(TAG, "Restore guest account result:" + strResult);
                    // A null response is reported as server error code 2 with a network message.
                    if (strResult == null) {
                        handleLoginResult(new LoginResultData(1025).setServerErrorMsg(2, "Network error."));
                    } else {
                        // The response goes straight into LoginResultData, so marketAppCode and
                        // chargeList are not processed on this path.
                        handleLoginResult(new LoginResultData(1025, strResult));
                    }
                }
            }).start();
        }

        return bResult;
    }

    /**
     * Returns true once the verify request has started, not when it succeeds.
     */
    public boolean requestSavedDataLogin(int nIdx) {
        boolean bResult = false;

        LogUtil.d(TAG, "login by Saved Data[" + nIdx + "]");
        if (nIdx < 0 || nIdx >= m_arrSavedLoginData.size()) {
            LogUtil.e(TAG, "Invalid saved data list index error !!!");
        } else {
            LoginData savedLoginData = m_arrSavedLoginData.get(nIdx);
            if (savedLoginData == null) {
                LogUtil.e(TAG, "Login data is null !!!");
            } else {
                // The stored account type is turned back into a login type, and with
                // bSavedDataLogin true the stored token is sent as loginToken.
                requestVerifyLoginToken(LoginType.makeUseLoginType(savedLoginData.m_nAccountType), savedLoginData.m_strPictoToken, true);
                bResult = true;
            }
        }

        return bResult;
    }

    /**
     * For social-connect types the stored connected ID decides the path. If none is stored, a
     * connect request is sent. If it matches strConnId, success is reported at once with no
     * network call. If it differs, an error is reported: -121 for account type 3, -111 for type 4,
     * otherwise -1. Other types go through the login endpoint.
     */
    public void requestVerifyOAuthResult(int nType, String strAccessToken, String strConnId) {
        if (LoginType.isUseSocialConnect(nType)) {
            String strCurrConnId = getConnectedId(nType);
            if(strCurrConnId == null || strCurrConnId.length()<=0) {
                requestSocialControl(nType, strAccessToken, strConnId, true);
            } else if(strCurrConnId.equals(strConnId)) {
                handleLoginResult(new LoginResultData(nType).setSuccessData());
            } else {
                int nServErrCode = -1;
                switch(LoginType.getAccountType(nType)) {
                    case 3:
                        nServErrCode = -121;
                        break;
                    case 4:
                        nServErrCode = -111;
                        break;
                }

                handleLoginResult(new LoginResultData(nType).setServerErrorMsg(nServErrCode, "Connected Social ID is different."));
            }
        } else {
            requestVerifyLoginToken(nType, strAccessToken, false);
        }


    }

    /**
     * Needs a session and an OAuth-kind type. The disconnect request carries null for both token
     * and ID, so on success the stored connected ID becomes null.
     */
    public boolean requestDeleteSocialConnect(int nType) {
        boolean bResult = false;

        if(m_currentLoginData != null && LoginType.isKindOAuth(nType)) {
            requestSocialControl(nType, null, null, false);
            bResult = true;
        }

        return bResult;
    }

    /**
     * Returns null when there is no session or the account type is neither 3 nor 4.
     */
    public String getConnectedId(int nType) {
        String strConnId = null;

        if(m_currentLoginData != null) {
            switch(LoginType.getAccountType(nType)) {
                case 3:
                    strConnId = m_currentLoginData.m_strConnGpId;
                    break;
                case 4:
                    strConnId = m_currentLoginData.m_strConnFbId;
                    break;
            }
        }

        return strConnId;
    }

    /**
     * Login, change-guest and restore-guest results are posted with what 2; every other result
     * uses what 3. This is called from worker threads, so the Message hands the result to the main
     * handler's thread.
     */
    public void handleLoginResult(LoginResultData loginResultData) {
        Message msg = null;
        if(LoginType.isUseLogin(loginResultData.m_nType) || LoginType.isUseChangeGuestAccount(loginResultData.m_nType) ||
                LoginType.isUseRestoreGuestAccount(loginResultData.m_nType)) {
            // Only a process result code of 1 adopts the returned login data; failures keep the
            // previous session.
            if (loginResultData.m_nProcResCode == 1) {
                m_currentLoginData = loginResultData.m_loginData;
                // Moves the new session to the front of the saved list and persists it.
                addSavedLoginDataList(m_currentLoginData);
            }

            msg = Message.obtain(PictoSDK.getInstance().getMainHandler(), 2, loginResultData);
        } else {
            msg = Message.obtain(PictoSDK.getInstance().getMainHandler(), 3, loginResultData);
        }

        PictoSDK.getInstance().getMainHandler().sendMessage(msg);
    }

    /**
     * Builds the plain parameter set, logs it, then returns only the encoded form. For account
     * type 2 outside a saved-data login the first field is viewType=CHANGE or viewType=LOGIN;
     * every other case starts with type=.
     */
    public String getLoginParams(int nType, String strToken, boolean bSavedDataLogin) {
        TelephonyManager telManager = (TelephonyManager) m_context.getSystemService(Context.TELEPHONY_SERVICE);

        String strAgency = "";
        try {
            strAgency = URLEncoder.encode(telManager.getNetworkOperatorName(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LogUtil.e(TAG, "Get networ operator name error:", e);
        }

        String strParams = "";
        if(LoginType.getAccountType(nType) == 2 && !bSavedDataLogin) {
            strParams = "viewType=" + (LoginType.isUseChangeGuestAccount(nType) ? "CHANGE" : "LOGIN");
        } else {
            strParams = "type=" + LoginType.getTypeString(nType);
        }

        strParams += "&serviceCode=" + PictoSDK.getInstance().getServiceCode() +
                "&deviceID=" + PictoSDK.getInstance().getDeviceId(m_context) +
                "&market=" + PictoSDK.getInstance().getMarketCode() +
                "&version=" + PictoSDK.getInstance().getGameVersion() +
                "&number=" + PictoSDK.getInstance().getPhoneNumber() +
                "&product=" + Build.MANUFACTURER +
                "&agency=" + strAgency +
                "&os=" + Build.VERSION.RELEASE +
                "&model=" + Build.MODEL +
                "&debug=" + (PictoSDK.getInstance().isDebugMode() ? '1' : '0');

        // A saved-data login or a guest change sends the token as loginToken; otherwise only OAuth
        // kinds send it as accessToken, and other types send no token.
        if(bSavedDataLogin || LoginType.isUseChangeGuestAccount(nType)) {
            strParams += "&loginToken=" + strToken;
        } else {
            if(LoginType.isKindOAuth(nType)) {
                strParams +="&accessToken=" + strToken;
            }
        }

        // tokens are masked before logging
        LogUtil.d(TAG, "loginParam:" + strParams.replaceAll("(Token=)[^&]*", "$1***"));
        // The returned string holds just the encoded blob and the device ID.
        strParams = "encoded=" + CryptoManager.encryptMD5(strParams, PictoSDK.getInstance().getDeviceId(m_context)) +
                "&deviceID=" + PictoSDK.getInstance().getDeviceId(m_context);

        return strParams;
    }

    /**
     * Extra processing runs only when the request result code is 1; any other result is returned
     * as parsed.
     */
    public LoginResultData parseJsonResultString(int nType, String strJson) {
        LoginResultData loginResultData = new LoginResultData(nType, strJson);
        
        if(loginResultData.m_nReqResCode != 1)  return loginResultData;

        try{
            JSONObject jObjData = loginResultData.getDataJSONObject();

            // optString yields an empty string when marketAppCode is absent, so the stored code is
            // overwritten even then.
            PictoSDK.getInstance().setMarketAppCode(jObjData.optString("marketAppCode"));

            JSONArray jArrItemInfos = null;
            // A missing chargeList is tolerated and leaves the store's item info and the
            // CHARGING_AUTHED flag untouched.
            try{
                jArrItemInfos = jObjData.getJSONArray("chargeList");
            } catch (Exception e) {
                LogUtil.d(TAG, "No item infos - " + e.toString());
            }
            if(jArrItemInfos != null) {
                ArrayList<ItemBuildInfo> itemBuildInfos = new ArrayList<>();
                if (jArrItemInfos != null && jArrItemInfos.length() > 0) {
                    // A missing field in any item throws to the outer catch. The whole result is
                    // then replaced by error -1, although the market app code has already been
                    // set.
                    for (int i = 0; i < jArrItemInfos.length(); i++) {
                        JSONObject jObjItem = jArrItemInfos.getJSONObject(i);
                        itemBuildInfos.add(new ItemBuildInfo(
                                jObjItem.getString("chargeCode"),
                                jObjItem.getString("itemName"),
                                jObjItem.getString("itemCategory"),
                                jObjItem.getDouble("chargePrice"),
                                jObjItem.getString("chargeUnit"),
                                jObjItem.getString("desc"),
                                StoreManager.isConsumableItem(jObjItem.getInt("type"))
                        ));
                    }
                }

                // An empty chargeList array still installs an empty item list and sets
                // CHARGING_AUTHED to "1".
                StoreManager.setItemBuildInfo(itemBuildInfos);

                Utils.setConfig(PictoSDK.getInstance().getMainActivity(), "CHARGING_AUTHED", "1");
            }
        } catch (Exception e) {
            // The replacement result carries no login data, so handleLoginResult will not adopt a
            // session.
            loginResultData = new LoginResultData(nType).setErrorMsg(-1, "Response JSON data parsing error: " + e.toString());
        }

        return loginResultData;
    }

    /**
     * Unlike the restore and change paths, the response here passes through parseJsonResultString
     * before it reaches handleLoginResult.
     */
    private void requestVerifyLoginToken(final int nType, final String strToken, final boolean bSavedDataLogin) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String strUrl = PictoSDKDefine.BASE_URL + "/sdk/auth/login" + ".php";

                String strParams = getLoginParams(nType, strToken, bSavedDataLogin);

                String strResult = Utils.openHttpPostUrl(strUrl, strParams, "UTF-8");
                LogUtil.d(TAG, "Login result:" + strResult);
                if (strResult == null) {
                    handleLoginResult(new LoginResultData(nType).setServerErrorMsg(2, "Network error."));
                } else {
                    handleLoginResult(parseJsonResultString(nType, strResult));
                }
            }
        }).start();
    }

    /**
     * bConnect picks the connect or disconnect endpoint; only connect sends the access token.
     */
    private void requestSocialControl(final int nType, final String strAccessToken, final String strConnId, final boolean bConnect) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String strUrl = PictoSDKDefine.BASE_URL + "/sdk/social/" + (bConnect ? "connect" : "disconnect") + ".php";

                String strParams = "type=" + LoginType.getTypeString(nType) +
                        "&serviceCode=" + PictoSDK.getInstance().getServiceCode() +
                        "&deviceID=" + PictoSDK.getInstance().getDeviceId(m_context) +
                        "&market=" + PictoSDK.getInstance().getMarketCode() +
                        "&loginToken=" + m_currentLoginData.m_strPictoToken +
                        "&debug=" + (PictoSDK.getInstance().isDebugMode() ? '1' : '0');

                if(bConnect) {
                    strParams += "&accessToken=" + strAccessToken;
                }

                strParams = "encoded=" + CryptoManager.encryptMD5(strParams, PictoSDK.getInstance().getDeviceId(m_context)) +
                        "&deviceID=" + PictoSDK.getInstance().getDeviceId(m_context);

                String strResult = Utils.openHttpPostUrl(strUrl, strParams, "UTF-8");
                LogUtil.d(TAG, "Social " + (bConnect ? "connect" : "disconnect") + " result:" + strResult);

                LoginResultData loginResultData = null;
                if(strResult == null) {
                    loginResultData = new LoginResultData(nType).setServerErrorMsg(2, "Network error.");
                } else {
                    loginResultData = new LoginResultData(nType, strResult);
                }

                // Only a request result code of 1 stores strConnId; a disconnect passes null,
                // which clears the stored ID.
                if(loginResultData.m_nReqResCode == 1) {
                    updateConnId(nType, strConnId);
                }

                // A connect result goes through handleLoginResult, which posts it with what 3. A
                // disconnect bypasses that method and posts what 4 directly.
                if(bConnect) {
                    handleLoginResult(loginResultData);
                } else {
                    Message msg = Message.obtain(PictoSDK.getInstance().getMainHandler(), 4, loginResultData);
                    PictoSDK.getInstance().getMainHandler().sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * requestChangeGuestAccount has already checked that a type-1 session exists before this runs.
     */
    private void requestChangeGuestToOAuthAccount(final int nChangeLoginType, final String strAccessToken) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String strUrl = PictoSDKDefine.BASE_URL + "/sdk/auth/change" + ".php";

                String strParams = "type=" + LoginType.getTypeString(nChangeLoginType) +
                        "&serviceCode=" + PictoSDK.getInstance().getServiceCode() +
                        "&deviceID=" + PictoSDK.getInstance().getDeviceId(m_context) +
                        "&market=" + PictoSDK.getInstance().getMarketCode() +
                        "&loginToken=" + m_currentLoginData.m_strPictoToken +
                        "&debug=" + (PictoSDK.getInstance().isDebugMode() ? '1' : '0') +
                        "&accessToken=" + strAccessToken;
                strParams = "encoded=" + CryptoManager.encryptMD5(strParams, PictoSDK.getInstance().getDeviceId(m_context)) +
                        "&deviceID=" + PictoSDK.getInstance().getDeviceId(m_context);


                String strResult = Utils.openHttpPostUrl(strUrl, strParams, "UTF-8");
                LogUtil.d(TAG, "Change guest result:" + strResult);
                if (strResult == null) {
                    handleLoginResult(new LoginResultData(nChangeLoginType).setServerErrorMsg(2, "Network error."));
                } else {
                    handleLoginResult(new LoginResultData(nChangeLoginType, strResult));
                }
            }
        }).start();
    }

    /**
     * Types other than account 3 or 4 change no field but still re-save the session.
     */
    private void updateConnId(int nType, String strConnId) {
        switch(LoginType.getAccountType(nType)) {
            case 3:
                m_currentLoginData.m_strConnGpId = strConnId;
                break;
            case 4:
                m_currentLoginData.m_strConnFbId = strConnId;
                break;
        }

        // Re-adding moves the session to the front of the list and writes the whole list again.
        addSavedLoginDataList(m_currentLoginData);
    }

    /**
     * Removes any entry with the same m_nUserIdx, trims the list, then inserts at index 0. With 32
     * entries and no match, nRemoveCnt = 32 - 32 + 1 = 1, so index 31 is removed, and the add
     * brings the size back to 32.
     */
    private synchronized void addSavedLoginDataList(LoginData loginData) {
        for (int i = 0; i < m_arrSavedLoginData.size(); i++) {
            // Stops at the first match, so each user index appears at most once as long as the
            // list held no duplicates.
            if (loginData.m_nUserIdx == m_arrSavedLoginData.get(i).m_nUserIdx) {
                m_arrSavedLoginData.remove(i);
                break;
            }
        }

        // trim the list so the new entry fits within the limit
        if(m_arrSavedLoginData.size() >= MAX_SAVED_DATA_CNT) {
            int nRemoveCnt = m_arrSavedLoginData.size() - MAX_SAVED_DATA_CNT + 1;
            for(int i=0; i<nRemoveCnt; i++) {
                // Removing from the highest index downward keeps each later index valid: i=0
                // removes 31, i=1 removes 30.
                m_arrSavedLoginData.remove(MAX_SAVED_DATA_CNT - 1 - i);
            }
        }
        m_arrSavedLoginData.add(0, loginData);

        saveList();
    }

    /**
     * Uses the main activity rather than m_context, so both must point at the same app for the
     * file to be shared.
     */
    private SharedPreferences getSharedPrefs() {
        return PictoSDK.getInstance().getMainActivity().getSharedPreferences(LOGIN_DATA_FILE_NAME, Context.MODE_PRIVATE);
    }

    private void loadSavedLoginDataList() {
        boolean bRemoved = false;
        SharedPreferences prefs = getSharedPrefs();
        m_arrSavedLoginData = new ArrayList<>();

        // Stops at the first missing key, so stored keys must be contiguous from 0; saveList keeps
        // them that way.
        for(int i=0; i< MAX_SAVED_DATA_CNT; i++) {
            String strEncData = prefs.getString(String.format(LOGIN_DATA_FIELD, i), null);
            if(strEncData == null)  break;

            LoginData loginData = decodeLoginData(strEncData);
            // An entry that fails to decode is dropped and flags a rewrite, which closes the gap
            // in the stored indices.
            if(loginData == null)   bRemoved = true;
            else m_arrSavedLoginData.add(loginData);
        }

        // Rewrites only when something was dropped, so a normal load does not write.
        if(bRemoved)    saveList();
    }

    private void saveList() {
        SharedPreferences.Editor editor = getSharedPrefs().edit();
        // Clearing first removes keys past the new size; without it, a shorter list would leave
        // old high-index keys that the next load would read back.
        editor.clear();

        for(int i=0; i<m_arrSavedLoginData.size(); i++) {
            editor.putString(String.format(LOGIN_DATA_FIELD, i), encodeLoginData(m_arrSavedLoginData.get(i)));
        }

        // apply writes in the background and does not report failure.
        editor.apply();
    }


    /**
     * Reverses encodeLoginData: decrypt, Base64-decode, unmarshall the Parcel, and read the value.
     * Returns null when decryption gives null or empty text or when readValue throws.
     */
    private LoginData decodeLoginData(String strEncData) {
        LoginData userInfo = null;

        String strDecData = CryptoManager.decrypt(m_context, strEncData);
        if(strDecData!=null && strDecData.length()>0) {
            final byte[] data = Base64.decode(strDecData, Base64.DEFAULT);
            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(data, 0, data.length);
            // unmarshall leaves the read position at the end, so it must be reset before
            // readValue.
            parcel.setDataPosition(0);

            try {
                // readValue needs LoginData's class loader to rebuild the stored Parcelable.
                userInfo = (LoginData) parcel.readValue(LoginData.class.getClassLoader());
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // The parcel is recycled on both the success and the exception path.
            parcel.recycle();
        }

        return userInfo;
    }

    /**
     * writeValue tags the value with its type, which lets readValue in decodeLoginData rebuild it.
     */
    private String encodeLoginData(LoginData loginData) {
        Parcel parcel = Parcel.obtain();
        parcel.writeValue(loginData);
        final byte[] data = parcel.marshall();
        // The marshalled bytes are already in data, so the parcel can go back to the pool before
        // encryption.
        parcel.recycle();

        return CryptoManager.encrypt(m_context, Base64.encodeToString(data, Base64.DEFAULT));
    }
}
