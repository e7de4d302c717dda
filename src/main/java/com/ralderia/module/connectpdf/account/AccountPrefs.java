/*
 * Persists the signed-in user's profile, login tickets and VIP state as separate string and
 * boolean entries in a PreferenceStore, all under one section name, and derives login status from
 * them. Each accessor pair reads or writes one key, and getters fall back to an empty string or
 * false. The many alias methods forward to a few core accessors. Login checks reduce to
 * isAccountMissing, VIP checks to the stored VIP flag, and logout to clear. A static helper builds
 * a device identifier by hashing the Android ID and serial number with MD5.
 */
package com.ralderia.module.connectpdf.account;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.ralderia.app.data.PreferenceStore;
import com.ralderia.app.util.LogUtil;
import com.ralderia.common.ConfigUtil;
import com.sohu.snsbridge.StringUtil2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * @description this class contains preference for all account related.
 *              getter and setter
 */
@SuppressWarnings("deprecation")
public class AccountPrefs
{
    /**
     * Initialised through a method call, so this is not a compile-time constant and other classes
     * read it at run time instead of copying the literal. Every read and write in this class
     * passes it as the section name, so changing it points all accessors at an empty section.
     */
    public static final String PREFS_NAME      = defaultPrefsName();
    /**
     * Backing store for every accessor; only the constructor sets it, and it does not check it for
     * null.
     */
    private PreferenceStore    storage;

    /**
     * The string values, not the constant names, are what is saved on the device. Editing a value,
     * such as the figure1 or channelparters spellings, makes earlier saved data unreachable under
     * the new key.
     */
    private static final String ZALTERO_USER_NEW_HEADURL       = "zaltero_user_new_headurl";
    private static final String ZALTERO_USER_NEW_USERID        = "zaltero_user_new_userid";
    private static final String ZALTERO_USER_NEW_NICKNAME      = "zaltero_user_new_nickname";
    private static final String ZALTERO_USER_NEW_CITY          = "zaltero_user_new_city";
    private static final String ZALTERO_USER_NEW_YEAR          = "zaltero_user_new_year";
    private static final String ZALTERO_USER_NEW_GENDER        = "zaltero_user_new_gender";
    private static final String ZALTERO_USER_NEW_PROVINCE      = "zaltero_user_new_province";
    private static final String ZALTERO_USER_NEW_REGISTTERFROM  = "zaltero_user_new_registterfrom";
    private static final String ZALTERO_USER_NEW_TEL           = "zaltero_user_new_tel";
    private static final String ZALTERO_USER_NEW_CHANNELPARTNERS      = "zaltero_user_new_channelparters";
    private static final String ZALTERO_USER_NEW_FIGURE        = "zaltero_user_new_figure1";
    private static final String ZALTERO_USER_NEW_TGT           = "zaltero_user_new_tgt";
    private static final String ZALTERO_USER_NEW_EMAIL           = "zaltero_user_new_email";
    private static final String ZALTERO_USER_NEW_OPENIDTYPE      = "zaltero_user_new_openidtype";
    private static final String ZALTERO_NET_HASPAYPURCHASED     = "zaltero_net_hasPayPurchased";
    private static final String ZALTERO_VIP_VALIDTIME             = "zaltero_vip_validtime";
    private static final String ZALTERO_VIP_SIGNOUT               = "zaltero_vip_signout";
    private static final String ZALTERO_VIP_ISVIPUSER             = "zaltero_vip_isvipuser";
    private static final String ZALTERO_CLOUD_ACCESSTOKEN     = "zaltero_cloud_accesstoken";
    private static final String ZALTERO_NET_UNIQUE_DEVICE_ID     = "zaltero_net_unique_device_id";
    private static final String ZALTERO_YDMM_MD5SIGN     = "zaltero_ydmm_md5sign";
    public AccountPrefs(PreferenceStore prefs)
    {
        this.storage = prefs;
    }

    /**
     * Logs the user out locally by overwriting twenty entries with empty strings or false rather
     * than removing them, so getters afterwards return the same values as for a key that was never
     * written. The Ydmm MD5 sign and the logout-state entry are not touched and survive a clear.
     */
    public void clear()
    {
        setTgt("");
        setAccessToken("");
        setVipSignOut(false);
        setVipUser(false);
        setValidTime("");
        setPayPurchased(false);
        setUniqueDeviceId("");
        setChannelPartners("");
        setCity("");
        setEmail("");
        setFigure("");
        setGender("");
        setHeadUrl("");
        setNickname("");
        setOpenIdType("");
        setProvince("");
        setRegisterFrom("");
        setTel("");
        setUserId("");
        setYear("");
    }

    /**
     * Resets only the four VIP and payment entries. The user id and tgt are kept, so
     * isAccountMissing still reports a signed-in user afterwards.
     */
    public void clearVipState()
    {
        setVipSignOut(false);
        setValidTime("");
        setVipUser(false);
        setPayPurchased(false);
    }

    /**
     * 是否有帐号
     */
    public boolean isAccountMissing()
    {
        try
        {
            LogUtil.log("判断帐号是否为空userid", getUserId());
            LogUtil.log("判断帐号是否为空tgt", String.valueOf(StringUtil2.isEmpty(getTgt())));
            // True when either the user id or the tgt is empty; for example, a stored user id with
            // an empty tgt still counts as missing.
            return (StringUtil2.isEmpty(getUserId()))
                    || StringUtil2.isEmpty(getTgt());

        }
        catch (Exception e)
        {
            // Any failure while reading, such as a null store, is treated as no account, so
            // callers fall back to the logged-out path.
            LogUtil.log("Exception", "报错啦1！！！"+getClass()+e.getMessage());
            return true;
        }
    }


    /**
     * 帐号来源
     * @param openidtype
     */
    public void  setOpenIdType(String openidtype) {
        storage.putString(PREFS_NAME, ZALTERO_USER_NEW_OPENIDTYPE, openidtype);
    }

    /**
     * 帐号头像类型
     * @param figure
     */
    public void  setFigure(String figure) {
        storage.putString(PREFS_NAME, ZALTERO_USER_NEW_FIGURE, figure);
    }
    /**
     * 帐号邮箱
     */
    public String  getEmail() {
        // Like the other string getters, returns an empty string when the key has never been
        // written.
        return storage.getString(PREFS_NAME, ZALTERO_USER_NEW_EMAIL, "");
    }
    public void  setEmail(String email) {
        storage.putString(PREFS_NAME, ZALTERO_USER_NEW_EMAIL, email);
    }

    /**
     * 帐号昵称
     */
    public String  getNickname() {
        return storage.getString(PREFS_NAME, ZALTERO_USER_NEW_NICKNAME, "");
    }
    public void  setNickname(String nickname) {
        storage.putString(PREFS_NAME, ZALTERO_USER_NEW_NICKNAME, nickname);
    }

    /**
     * 帐号id
     */
    public String  getUserId() {
        return storage.getString(PREFS_NAME, ZALTERO_USER_NEW_USERID, "");
    }
    public void  setUserId(String userid) {
        storage.putString(PREFS_NAME, ZALTERO_USER_NEW_USERID, userid);
    }


    /**
     * channelPartners
     * @param channelPartners
     */
    public void  setChannelPartners(String channelPartners) {
        storage.putString(PREFS_NAME, ZALTERO_USER_NEW_CHANNELPARTNERS, channelPartners);
    }
    /**
     * tel
     * @param tel
     */
    public void  setTel(String tel) {
        storage.putString(PREFS_NAME, ZALTERO_USER_NEW_TEL, tel);
    }
    /**
     * registerFrom
     * @param registerFrom
     */
    public void  setRegisterFrom(String registerFrom) {
        storage.putString(PREFS_NAME, ZALTERO_USER_NEW_REGISTTERFROM, registerFrom);
    }
    /**
     * province
     * @param province
     */
    public void  setProvince(String province) {
        storage.putString(PREFS_NAME, ZALTERO_USER_NEW_PROVINCE, province);
    }
    /**
     * gender
     * @param gender
     */
    public void  setGender(String gender) {
        storage.putString(PREFS_NAME, ZALTERO_USER_NEW_GENDER, gender);
    }

    /**
     * year
     * @param year
     */
    public void  setYear(String year) {
        storage.putString(PREFS_NAME, ZALTERO_USER_NEW_YEAR, year);
    }
    /**
     * city
     * @param city
     */
    public void  setCity(String city) {
        storage.putString(PREFS_NAME, ZALTERO_USER_NEW_CITY, city);
    }

    /**
     * 帐号头像链接
     */
    public String  getHeadUrl() {
        return storage.getString(PREFS_NAME, ZALTERO_USER_NEW_HEADURL, "");
    }
    public void  setHeadUrl(String headurl) {
        storage.putString(PREFS_NAME, ZALTERO_USER_NEW_HEADURL, headurl);
    }

    /**
     * 帐号tgt
     */
    public String  getTgt() {
        return storage.getString(PREFS_NAME, ZALTERO_USER_NEW_TGT, "");
    }
    public void  setTgt(String tgt) {
        storage.putString(PREFS_NAME, ZALTERO_USER_NEW_TGT, tgt);
    }

    /**
     * 如果用户充值了，标记一下
     *
     */
    public void  setPayPurchased(boolean hasPayPurchased) {
        storage.putBoolean(PREFS_NAME, ZALTERO_NET_HASPAYPURCHASED, hasPayPurchased);
    }

    /**
     * vip有效期
     *
     */
    public String  getValidTime() {
        return storage.getString(PREFS_NAME, ZALTERO_VIP_VALIDTIME, "");
    }
    /**
     * The setVip time and tip aliases below all write this same entry, so it can hold either an
     * expiry value or plain text; the grid adapter keeps only the part before the first space when
     * showing it.
     */
    public void  setValidTime(String validTime) {
        storage.putString(PREFS_NAME, ZALTERO_VIP_VALIDTIME, validTime);
    }
    /**
     * 标记注销状态
     *
     */
    public void  setVipSignOut(boolean vipSignOut) {
        storage.putBoolean(PREFS_NAME, ZALTERO_VIP_SIGNOUT, vipSignOut);
    }
    /**
     * 标记vip状态
     *
     */
    public boolean isVipUser() {
        // Defaults to false, so a fresh install or a cleared account is treated as non-VIP.
        return storage.getBoolean(PREFS_NAME, ZALTERO_VIP_ISVIPUSER, false);
    }
    public void  setVipUser(boolean vipUser) {
        storage.putBoolean(PREFS_NAME, ZALTERO_VIP_ISVIPUSER, vipUser);
    }
    /**
     * 标记access_token
     *
     */
    public String  getAccessToken() {
        return storage.getString(PREFS_NAME, ZALTERO_CLOUD_ACCESSTOKEN, "");
    }
    public void  setAccessToken(String accessToken) {
        storage.putString(PREFS_NAME, ZALTERO_CLOUD_ACCESSTOKEN, accessToken);
    }

    /**
     * 标记deviceid
     *
     */
    public void  setUniqueDeviceId(String deviceId) {
        storage.putString(PREFS_NAME, ZALTERO_NET_UNIQUE_DEVICE_ID, deviceId);
    }

    /**
     * ydmm_md5sign
     *
     */
    public void  setYdmmMd5Sign(String md5sign) {
        storage.putString(PREFS_NAME, ZALTERO_YDMM_MD5SIGN, md5sign);
    }
    /**
     * Written only by setLogoutState; clear leaves it in place.
     */
    private static final String ZALTERO_USER_LOGOUT_STATE     = "zaltero_user_logout_state";

    /**
     * 是否需要登录：与 isAccountMissing 相同，没有 userid 或 tgt 时为 true
     */
    public boolean needsLogin() {
        // Every login-status alias below goes through here, so they all share isAccountMissing's
        // two-key rule and its exception fallback; isLoggedIn is the only one that negates it.
        return isAccountMissing();
    }
    public boolean needLogin() { return needsLogin(); }
    public boolean isLoginRequired() { return needsLogin(); }
    public boolean isNotLoggedIn() { return needsLogin(); }
    public boolean isGuest() { return needsLogin(); }
    public boolean isLoggedOut() { return needsLogin(); }
    public boolean isSignedOut() { return needsLogin(); }
    public boolean isEmpty() { return needsLogin(); }
    public boolean isLoggedIn() { return !needsLogin(); }
    /** The cloud browser's name for it: true while no one is signed in ("用户为空了"). */
    public boolean isConnected() { return needsLogin(); }

    /**
     * 注销后 tgt 已清空
     */
    public boolean isSessionCleared() {
        // Checks the tgt alone, unlike isAccountMissing: with the user id empty and the tgt set,
        // this returns false while needsLogin returns true.
        return StringUtil2.isEmpty(getTgt());
    }

    /**
     * 是否为vip：读取已保存的vip标记
     */
    public boolean isVip() { return isVipUser(); }
    /**
     * All VIP query and setter aliases read or write the single isvipuser flag; none of them
     * consults the validity time.
     */
    public boolean hasVipRights() { return isVipUser(); }
    public boolean isVipValid() { return isVipUser(); }
    public void setVip(boolean vip) { setVipUser(vip); }
    public void setVipChecked(boolean vip) { setVipUser(vip); }
    public void setVipMember(boolean vip) { setVipUser(vip); }
    public void setVipState(boolean vip) { setVipUser(vip); }
    public void setVipStatus(boolean vip) { setVipUser(vip); }
    public void setVipVerified(boolean vip) { setVipUser(vip); }

    /**
     * vip有效期（或未开通vip时的提示文字）
     */
    public String getVipExpireDate() { return getValidTime(); }
    public void setVipValidTime(String validTime) { setValidTime(validTime); }
    public void setVipExpireTime(String validTime) { setValidTime(validTime); }
    public void setExpireTime(String validTime) { setValidTime(validTime); }
    public void setExpireDate(String validTime) { setValidTime(validTime); }
    public void setVipDeadline(String validTime) { setValidTime(validTime); }
    public void setVipStatusText(String validTime) { setValidTime(validTime); }
    public void setVipInfo(String validTime) { setValidTime(validTime); }
    public void setVipTip(String validTime) { setValidTime(validTime); }

    /**
     * 注销（被强制退出）标记
     */
    public void setSignOut(boolean signOut) { setVipSignOut(signOut); }
    /**
     * Each of these writes the same sign-out flag, which clear and clearVipState both reset to
     * false.
     */
    public void setSignedOut(boolean signOut) { setVipSignOut(signOut); }
    public void setForcedLogout(boolean signOut) { setVipSignOut(signOut); }
    public void setVipExpired(boolean signOut) { setVipSignOut(signOut); }
    public void setNeedsRefresh(boolean signOut) { setVipSignOut(signOut); }
    public void setRefreshing(boolean signOut) { setVipSignOut(signOut); }
    public void setRefreshRequired(boolean signOut) { setVipSignOut(signOut); }

    /**
     * 注销结果的状态
     */
    public void setLogoutState(String state) {
        // Stores the string as given; nothing in this class interprets the value.
        storage.putString(PREFS_NAME, ZALTERO_USER_LOGOUT_STATE, state);
    }

    /**
     * 本地退出登录
     */
    public void logout() { clear(); }
    /**
     * All of these reset the same twenty entries as clear.
     */
    public void reset() { clear(); }
    public void clearAccount() { clear(); }
    public void clearUserInfo() { clear(); }
    public void clearLoginState() { clear(); }

    /**
     * tgt 的其他叫法
     */
    public String getToken() { return getTgt(); }
    /**
     * Each of these returns the stored tgt, the same value that isAccountMissing and getTokenUrl
     * depend on.
     */
    public String getSessionToken() { return getTgt(); }
    public String getServerId() { return getTgt(); }
    public String getAccountId() { return getTgt(); }
    public String hideProgress() { return getTgt(); }

    /**
     * 云文档的 access_token（网盘暂停时清空，下次重新授权）
     */
    public void setToken(String accessToken) { setAccessToken(accessToken); }
    /**
     * Both write the cloud access-token entry, not the tgt that getToken reads.
     */
    public void setLoginToken(String accessToken) { setAccessToken(accessToken); }

    public String getNickName() { return getNickname(); }
    public String getUserName() { return getNickname(); }
    public String getServerName() { return getNickname(); }
    /**
     * Unlike the neighbouring name getters, this one returns the user id rather than the nickname.
     */
    public String getAccountName() { return getUserId(); }
    public String getUserEmail() { return getEmail(); }
    public String getAvatarUrl() { return getHeadUrl(); }
    public String getHeadPortrait() { return getHeadUrl(); }

    /**
     * 心跳地址：用 tgt 访问单点登录的票据地址
     */
    public String getTokenUrl() {
        return ConfigUtil.getValue("url_protocol") + "://" + ConfigUtil.getValue("url_sso") + "/"
                + ConfigUtil.getValue("url_loginsecond_path") + "/" + getTgt();
    }

    /**
     * 让帐号模块上报在线状态
     */
    public void checkLoginStatus() {
        // Does nothing when the account module instance has not been created yet.
        ZalteroAccountModule module = ZalteroAccountModule.getInstance();
        if (module != null) module.checkLoginStatus();
    }

    private final static String defaultPrefsName() {
        return "zaltero_user_new_info";
    }

    /** 由 android_id 和设备序列号生成的唯一标识（MD5） */
    public static String getDeviceId(Context context)
    {
        try
        {
            String deviceId;
            String androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
            String serial = Build.SERIAL;

            StringBuilder sb = new StringBuilder();
            // StringBuilder appends a null Android ID or serial as the four characters null, so
            // hashing still receives a non-null input.
            sb.append(androidId).append(serial);
            deviceId = sb.toString();
            
            
        	try
            {
                // toMd5Hex catches every exception itself, including a missing algorithm, and
                // returns null after logging, so a null result here can come from either method.
                deviceId = toMd5Hex(deviceId);
            }
            catch (NoSuchAlgorithmException e)
            {
                e.printStackTrace();
            }
            
            // When hashing succeeds, the result is a 32-character lowercase hex string.
            return deviceId;
        }
        catch (Exception e)
        {
            LogUtil.log("Exception", "报错啦2！！！"+e.getMessage());
            return null;
        }
    }
    
    private static String toMd5Hex(String sourceStr) throws NoSuchAlgorithmException
    {
        try
        {
            String result = "";
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the same text can hash differently if
            // that charset differs.
            byte[] digest = md.digest(sourceStr.getBytes());

            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < digest.length; i++)
            {
                // Masking with 0xFF maps the signed byte into 0 to 255; without it a byte of -1
                // would become ffffffff instead of ff.
                String hex = Integer.toHexString(0xFF & digest[i]);
                // toHexString drops a leading zero, so a byte of 10 gives a and is padded to 0a;
                // this keeps every byte at two characters and the whole digest at 32.
                if (hex.length() < 2)
                {
                    hexString.append(0);
                }
                hexString.append(hex);
            }
            result = hexString.toString();
            return result;
        }
        catch (Exception e)
        {
            LogUtil.log("Exception", "报错啦3！！！"+e.getMessage());
            return null;
        }
    }
}
