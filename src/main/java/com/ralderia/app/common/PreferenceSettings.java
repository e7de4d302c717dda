/*
 * Typed getters and setters over a PreferenceStore. All of them use the "Settings" section except
 * setCurrentAnnotName, which writes under "Annotation". Each getter passes its own default, so a
 * key that was never written reads as that default. Six listener lists let callers follow a few
 * settings: those setters pass the old and new value to the listeners even when the two are equal.
 * Many one-line methods near the end read or write keys already used above, so a value written
 * under one name is seen under all of them.
 */
package com.ralderia.app.common;

import java.util.ArrayList;
import java.util.List;

import com.ralderia.app.data.PreferenceStore;

/**
 * AppPreferenceSettings
 *
 */
public class PreferenceSettings {

    private static final String defaultPrefName() {
        return "Settings";
    }
    private static final String defaultAnnotationName() {
        return "Annotation";
    }
    /**
     * Store section that nearly every key here lives in; getters and setters must use the same
     * section to see each other's values.
     */
    public static final String prefName = defaultPrefName();
    /**
     * Section used by setCurrentAnnotName alone.
     */
    public static final String annotationName = defaultAnnotationName();
    
    /**
     * Created up front, unlike the other lists, so setDocAutoSave loops over it with no null
     * check. Its listeners get an integer code for the setting as well as the old and new value;
     * setDocAutoSave passes 1.
     */
    ArrayList<SettingChangeListener> docSaveListeners = new ArrayList<SettingChangeListener>();
    /**
     * This list and the other PairChangeListener lists stay null until their first add call, and
     * every setter that notifies them checks for null before looping.
     */
    ArrayList<PairChangeListener> highlightLinksListeners = null;
    private List<PairChangeListener> dayNightListeners = null;
    private List<PairChangeListener> titleListeners = null;
    ArrayList<PairChangeListener> highlightFormListeners = null;
    private List<PairChangeListener> keepScaleListeners;
    /**
     * Old and new values arrive boxed as Object, for example Boolean for auto-save, so listeners
     * must cast them to the type of the setting named by the code.
     */
    public interface SettingChangeListener {
        public void onSettingChanged(int pref, Object oldValue, Object newValue);
    }
    
    /**
     * An implementation overrides either method. onPairChanged forwards to onValueChanged, and the
     * default onValueChanged does nothing, so a listener that overrides neither method is called
     * but has no effect.
     */
    public interface PairChangeListener {
        public default void onPairChanged(Object oldValue, Object newValue) {
            onValueChanged(oldValue, newValue);
        }

        /** The same change under the name the link handler uses. */
        public default void onValueChanged(Object oldValue, Object newValue) {
        }
    }
    
    /**
     * contains uses equals, so registering the same listener twice still gives one call per
     * change.
     */
    public void addSettingChangeListener(SettingChangeListener listener) {
        if (!docSaveListeners.contains(listener)) {
            docSaveListeners.add(listener);
        }
    }
    
    private PreferenceStore prefs;
    /**
     * Keeps the store without checking it. Every accessor reads or writes through it, so a null
     * store fails on the first get or set, not here.
     */
    public PreferenceSettings(PreferenceStore prefs) {
        this.prefs = prefs;
    }
    
    /**
     * Defaults to 1 when unset. Neither this setter nor the others in the class check ranges: any
     * int given is stored and read back as is.
     */
    public int getVolumeKeyMode() {
        return prefs.getInt(prefName, "volume_key_mode", 1);
    }
    public void setVolumeKeyMode(int volumnKeyMode) {
        prefs.putInt(prefName, "volume_key_mode", volumnKeyMode);
    }
    
    public int getPageLayoutMode() {
        return prefs.getInt(prefName, "page_layout_mode", 1);
    }
    public void setPageLayoutMode(int pageLayoutMode) {
        prefs.putInt(prefName, "page_layout_mode", pageLayoutMode);
    }
    
    public boolean isRememberLastPosition() {
        return prefs.getBoolean(prefName, "remember_last_position", true);
    }
    public void setRememberLastPosition(boolean rememberLastPosition) {
        prefs.putBoolean(prefName, "remember_last_position", rememberLastPosition);
    }
    
    /**
     * A missing author reads as an empty string, so callers of getAuthor and getAnnotAuthor never
     * get null.
     */
    public String getAuthor() {
        String author = prefs.getString(prefName, "Author", null);
        if (author == null) {
            return "";
        }
        return author;
    }
    public void setAuthor(String author) {
        prefs.putString(prefName, "Author", author);
    }
    
    public boolean isEditToolBar() {
        return prefs.getBoolean(prefName, "edit_tool_bar", false);
    }
    public void setEditToolBar(boolean editToolBar) {
        prefs.putBoolean(prefName, "edit_tool_bar", editToolBar);
    }

    /**
     * Creates the list on the first call; a second add of an equal listener is ignored.
     */
    public void addHighlightLinksListener(PairChangeListener listener) {
        if (highlightLinksListeners == null) highlightLinksListeners = new ArrayList<PairChangeListener>();
        if (!highlightLinksListeners.contains(listener)) {
            highlightLinksListeners.add(listener);
        }
    }

    public boolean isHighlightLinks() {
        return prefs.getBoolean(prefName, "highlight_links", true);
    }
    /**
     * Listeners are called before the write, first registered to last. A listener that calls
     * isHighlightLinks inside the callback therefore still sees the old value.
     */
    public void setHighlightLinks(boolean highlightLinks) {
        boolean isHighlightLinks = isHighlightLinks();
        if (highlightLinksListeners != null)
        for (PairChangeListener listener : highlightLinksListeners) {
            listener.onPairChanged(isHighlightLinks, highlightLinks);
        }
        prefs.putBoolean(prefName, "highlight_links", highlightLinks);
    }

    
    public void addKeepScaleListener(PairChangeListener listener) {
        if (keepScaleListeners == null) keepScaleListeners = new ArrayList<PairChangeListener>();
        if (!keepScaleListeners.contains(listener)) {
            keepScaleListeners.add(listener);
        }
    }

    public boolean isKeepScale() {
        return prefs.getBoolean(prefName, "keep_scale", true);
    }
    /**
     * Writes first, then calls listeners from the last registered to the first, skipping null
     * entries. A listener that reads isKeepScale inside the callback already sees the new value.
     * Because the loop starts at the size taken at entry, a listener added during a callback is
     * not called in this pass.
     */
    public void setKeepScale(boolean keepScale) {
        boolean oldKeepScale = isKeepScale();
        prefs.putBoolean(prefName, "keep_scale", keepScale);
        if (keepScaleListeners == null) {
            return;
        }
        for (int i = keepScaleListeners.size() - 1; i >= 0; i --) {
            PairChangeListener listener = keepScaleListeners.get(i);
            if (listener != null) {
                listener.onPairChanged(oldKeepScale, keepScale);
            }
        }
    }
    
    public boolean isScreenOn() {
        return prefs.getBoolean(prefName, "screen_on", false);
    }
    public void setScreenOn(boolean screenOn) {
        prefs.putBoolean(prefName, "screen_on", screenOn);
    }
    
    /**
     * ScreenWakeManager reads this as seconds and treats -1 as no limit. With the default 0, its
     * delay is negative, so nothing is held awake beyond the system timeout.
     */
    public int getScreenOnTime() {
        return prefs.getInt(prefName, "screen_on_time", 0);
    }
    public void setScreenOnTime(int screenOnTime) {
        prefs.putInt(prefName, "screen_on_time", screenOnTime);
    }
    
    public void addDayNightListener(PairChangeListener listener) {
        if (dayNightListeners == null) dayNightListeners = new ArrayList<PairChangeListener>();
        if (!dayNightListeners.contains(listener)) {
            dayNightListeners.add(listener);
        }
    }
    public int getDayNight() {
        return prefs.getInt(prefName, "day_night", 0);
    }
    /**
     * Same write-then-notify order, walking the list in reverse, as setKeepScale. setNightMode and
     * applyReadColors also reach these listeners.
     */
    public void setDayNight(int dayNight) {
        int oldDayNight = getDayNight();
        prefs.putInt(prefName, "day_night", dayNight);
        if (dayNightListeners == null) {
            return;
        }
        for (int i = dayNightListeners.size() - 1; i >= 0; i--) {
            PairChangeListener listener = dayNightListeners.get(i);
            if (listener != null) {
                listener.onPairChanged(oldDayNight, dayNight);
            }
        }
    }
    
    public int getReadBackgroundColor() {
        return prefs.getInt(prefName, "read_background_color", 0xFFFFFFFF);
    }
    
    public int getReadTextColor() {
        return prefs.getInt(prefName, "read_text_color", 0xFF323232);
    }
    
    public int getReadIntervalColor() {
        return prefs.getInt(prefName, "read_interval_color", 0xFFE6E6E6);
    }
    
    public boolean isReadUseMatchColor() {
        return prefs.getBoolean(prefName, "read_use_match_color", false);
    }
   
    /**
     * apply the colors,
     * if matchColor is true, save these colors as the current read colors.
     * In either case, reset the day/night mode to 0 and store matchColor.
     * @param backgroundColor the background color
     * @param textColor the text color
     * @param intervalColor the interval color
     * @param matchColor "isReadUseMatchColor"
     */
    public void applyReadColors(int backgroundColor, int textColor, int intervalColor, boolean matchColor){
        // The old mode is read before the reset so listeners get the real previous value. They are
        // told the pair (old, 0) even when the mode was already 0.
        int oldMode = getDayNight();
        if (matchColor) {
            // OR with 0xFF000000 forces the top eight bits on before storing. For example,
            // 0x00336699 is saved as 0xFF336699, while 0xFF112233 is stored unchanged. When
            // matchColor is false the stored colors stay as they were.
            prefs.putInt(prefName, "read_background_color", backgroundColor | 0xFF000000);
            prefs.putInt(prefName, "read_text_color", textColor | 0xFF000000 );
            prefs.putInt(prefName, "read_interval_color", intervalColor | 0xFF000000);
        }
        prefs.putInt(prefName, "day_night", 0);
        prefs.putBoolean(prefName, "read_use_match_color", matchColor);

        if (null != dayNightListeners) {
            for (int i = dayNightListeners.size() - 1; i >= 0; i--) {
                PairChangeListener listener = dayNightListeners.get(i);
                if (listener != null) {
                    listener.onPairChanged(oldMode, 0);
                }
            }
        }
    }
    
    public boolean isPsiModePencil() {
        return prefs.getBoolean(prefName, "psi_mode_pencil", false);
    }
    public void setPsiModePencil(boolean psiModePencil) {
        prefs.putBoolean(prefName, "psi_mode_pencil", psiModePencil);
    }
    
    public boolean isUseLoginAccountAsAuthor() {
        return prefs.getBoolean(prefName, "use_login_account_as_author", true);
    }
    public void setUseLoginAccountAsAuthor(boolean useLoginAccountAsAuthor) {
        prefs.putBoolean(prefName, "use_login_account_as_author", useLoginAccountAsAuthor);
    }
    
    public boolean isScreenRotation() {
        return prefs.getBoolean(prefName, "screen_rotation", false);
    }
    public void setScreenRotation(boolean screenRotation) {
        prefs.putBoolean(prefName, "screen_rotation", screenRotation);
    }
    
    /**
     * Reads any caller-named key in the Settings section with default false. getBooleanPrefDefault
     * reads the same section with a caller default, so for one key the two differ only when
     * nothing is stored.
     */
    public boolean getBooleanPref(String key){
        return prefs.getBoolean(prefName, key, false);
    }
    
    public void setBooleanPref(String key, boolean value){
        prefs.putBoolean(prefName, key, value);
    }
    
    public String getLastCheckPurchasedTime() {
        return prefs.getString(prefName, "zaltero_iab_lastCheckPurchasedTime", "");
    }
    public void setLastCheckPurchasedTime(String lastCheckPurchasedTime) {
        prefs.putString(prefName, "zaltero_iab_lastCheckPurchasedTime", lastCheckPurchasedTime);
    }
    
    public boolean isPayPurchased() {
        return prefs.getBoolean(prefName, "zaltero_iab_hasPayPurchased", false);
    }
    public void setPayPurchased(boolean payPurchased) {
        prefs.putBoolean(prefName, "zaltero_iab_hasPayPurchased", payPurchased);
    }
    
    /**
     * The stored key is the caller's key plus a fixed suffix: "merge" is read and written as
     * "merge_use_old_succeed".
     */
    public boolean isUseOldSucceed(String key) {
        return prefs.getBoolean(prefName, key+"_use_old_succeed", false);
    }
    public void setUseOldSucceed(String key, boolean useOldSucceed) {
        prefs.putBoolean(prefName, key+"_use_old_succeed", useOldSucceed);
    }
    
    /**
     * listen on the review title changed: including the email review title,
     * cpdf review title, share review title.
     */
    public void addTitleListener(PairChangeListener listener) {
        // The three review-title setters share this list, so a listener can tell the titles apart
        // only by the values it receives.
        if (titleListeners == null) titleListeners = new ArrayList<PairChangeListener>();
        if (!titleListeners.contains(listener)) {
            titleListeners.add(listener);
        }
    }

    /**
     * get current share review titile.
     */
    public String getSharedReviewTitle() {
        return prefs.getString(prefName, "shared_review_title", "");
    }
    
    /**
     * Writes first, then notifies from last to first, skipping null entries; the old value is read
     * before the write.
     */
    public void setSharedReviewTitle(String shareReviewTitle){
        String oldTitle = getSharedReviewTitle();
        prefs.putString(prefName, "shared_review_title", shareReviewTitle);
        if (titleListeners == null) {
            return;
        }
        for (int i = titleListeners.size() - 1; i >= 0; i--) {
            PairChangeListener listener = titleListeners.get(i);
            if (listener != null) {
                listener.onPairChanged(oldTitle, shareReviewTitle);
            }
        }
    }
    
    public String getCpdfReviewTitle() {
        return prefs.getString(prefName, "cpdfreview_title", "");
    }
    
    /**
     * Same order and the same shared title listeners as setSharedReviewTitle.
     */
    public void setCpdfReviewTitle(String cpdfReviewTitle){
        String oldTitle = getCpdfReviewTitle();
        prefs.putString(prefName, "cpdfreview_title", cpdfReviewTitle);
        if (titleListeners == null) {
            return;
        }
        for (int i = titleListeners.size() - 1; i >= 0; i--) {
            PairChangeListener listener = titleListeners.get(i);
            if (listener != null) {
                listener.onPairChanged(oldTitle, cpdfReviewTitle);
            }
        }
    }
    
    public void setAttachmentTitle(String attachmentTitle) {
        prefs.putString(prefName, "attachment_title", attachmentTitle);
    }
    
    public boolean getBooleanPrefDefault(String key,boolean defaultValue){
        return prefs.getBoolean(prefName, key, defaultValue);
    }
    
    public void setBooleanPrefDefault(String key, boolean value){
        prefs.putBoolean(prefName, key, value);
    }
    
    public String getEmailReviewTitle() {
        return prefs.getString(prefName, "emailreview_title", "");
    }
    /**
     * Same pattern again: the old email title is captured, the new one stored, and then every
     * title listener is called in reverse order.
     */
    public void setEmailReviewTitle(String emailReviewTitle){
        String title = getEmailReviewTitle();
        prefs.putString(prefName, "emailreview_title", emailReviewTitle);
        if (titleListeners == null) {
            return;
        }
        for (int i = titleListeners.size() - 1; i >= 0; i--) {
            PairChangeListener listener = titleListeners.get(i);
            if (listener != null) {
                listener.onPairChanged(title, emailReviewTitle);
            }
        }
    }
    
    
    public void addHighlightFormListener(PairChangeListener listener) {
        if (highlightFormListeners == null) highlightFormListeners = new ArrayList<PairChangeListener>();
        if (!highlightFormListeners.contains(listener)) {
            highlightFormListeners.add(listener);
        }
    }
    
    public boolean isHighlightForm() {
        return prefs.getBoolean(prefName, "highlight_form", true);
    }
    /**
     * Like setHighlightLinks: listeners are called first to last before the write, so
     * isHighlightForm inside a callback returns the old value.
     */
    public void setHighlightForm(boolean highlightForm) {
        boolean isHighlightForm = isHighlightForm();
        if (highlightFormListeners != null)
        for (PairChangeListener listener : highlightFormListeners) {
            listener.onPairChanged(isHighlightForm, highlightForm);
        }
        prefs.putBoolean(prefName, "highlight_form", highlightForm);
    }
    public String getRmsEmailKey() {
        return prefs.getString(prefName, "RMS_EMAIL_KEY", "");
    }
    public void setRmsEmailKey(String rmsEmailKey) {
        prefs.putString(prefName, "RMS_EMAIL_KEY", rmsEmailKey);
    }
    public String getRmsCurUserKey() {
        return prefs.getString(prefName, "RMS_CUR_USER_KEY", "");
    }
    public void setRmsCurUserKey(String rmsCurUserKey) {
        prefs.putString(prefName, "RMS_CUR_USER_KEY", rmsCurUserKey);
    }
    public String getRmsOwnerKey() {
        return prefs.getString(prefName, "RMS_OWNER_KEY", "");
    }
    public void setRmsOwnerKey(String rmsOwnerKey) {
        prefs.putString(prefName, "RMS_OWNER_KEY", rmsOwnerKey);
    }
    
    public String getRmsContentId() {
        return prefs.getString(prefName, "RMS_CONTENTID_KEY", "");
    }
    public void setRmsContentId(String rmsContentId) {
        prefs.putString(prefName, "RMS_CONTENTID_KEY", rmsContentId);
    }
    
    
    /**
     * Returns true whatever is stored; it reads no key.
     */
    public boolean isEnabled() {
        return true;
    }
    /**
     * Stored as the text "true" or "false", not as a boolean. parseBoolean accepts only "true",
     * ignoring case, so the default "none" or any other text reads as false.
     */
    public boolean isDataStatistic() {
        return Boolean.parseBoolean(prefs.getString(prefName, "data_statistic", "none"));
    }
    public void setDataStatistic(boolean dataStatistic) {
        prefs.putString(prefName, "data_statistic", dataStatistic ? "true" : "false");
    }
    public boolean isCpdfConvertAuto() {
        return prefs.getBoolean(prefName, "setting_cpdf_convert_auto", false);
    }
    public void setCpdfConvertAuto(boolean autoConvert) {
        prefs.putBoolean(prefName, "setting_cpdf_convert_auto", autoConvert);
    }
    public int getCpdfCollectType() {
        return prefs.getInt(prefName, "setting_cpdf_collect_type", 3);
    }
    public void setCpdfCollectType(int collectType) {
        prefs.putInt(prefName, "setting_cpdf_collect_type", collectType);
    }
    public boolean isPageFlippingByTouchBorder() {
        return prefs.getBoolean(prefName, "page_flipping_by_touch_border", false);
    }
    public void setPageFlippingByTouchBorder(boolean isAllowed) {
        prefs.putBoolean(prefName, "page_flipping_by_touch_border", isAllowed);
    }
    public boolean isDocAutoSave() {
    	return prefs.getBoolean(prefName, "doc_auto_save", true);
    }
    /**
     * After the write, calls every docSaveListener, first to last, with code 1 and boxed old and
     * new values, even when autoSave equals the old value.
     */
    public void setDocAutoSave(boolean autoSave) {
        boolean oldValue = isDocAutoSave();
        prefs.putBoolean(prefName, "doc_auto_save", autoSave);
        for (SettingChangeListener listener : docSaveListeners) {
            listener.onSettingChanged(1, oldValue, autoSave);
        }
    }
    public boolean isRestoreLastDocument() {
        return prefs.getBoolean(prefName, "restore_last_document", true);
    }
    public void setRestoreLastDocument(boolean restoreLastDocument) {
        prefs.putBoolean(prefName, "restore_last_document", restoreLastDocument);
    }
    /**
     * Reads true until setCloudSyncFirstSet or setSyncPrompted stores false.
     */
    public boolean isCloudSyncFirstSet() {
        return prefs.getBoolean(prefName, "setting_cloud_sync_firstset", true);
    }
    public void setCloudSyncFirstSet(boolean firstSet) {
        prefs.putBoolean(prefName, "setting_cloud_sync_firstset", firstSet);
    }
    /**
     * Writes the key that isSyncEnabled and its aliases read, which default to false.
     */
    public void setCloudSyncAuto(boolean autoSync) {
        prefs.putBoolean(prefName, "setting_cloud_sync_auto", autoSync);
    }
    public int getCloudSyncSize() {
        return prefs.getInt(prefName, "setting_cloud_sync_size", 10);
    }
    public void setCloudSyncSize(int collectSize) {
        prefs.putInt(prefName, "setting_cloud_sync_size", collectSize);
    }
    public int getCloudSyncCollection() {
        return prefs.getInt(prefName, "setting_cloud_sync_collection", 3);
    }
    public void setCloudSyncCollection(int collectMode) {
        prefs.putInt(prefName, "setting_cloud_sync_collection", collectMode);
    }
    public boolean isCloudSyncBySecurity() {
        return prefs.getBoolean(prefName, "setting_cloud_sync_by_security", false);
    }
    public void setCloudSyncBySecurity(boolean byssecurity) {
        prefs.putBoolean(prefName, "setting_cloud_sync_by_security", byssecurity);
    }
    
    public void setIabUserinfoTag(String userinfo){
        prefs.putString(prefName,"zaltero_iab_userinfo_tag",userinfo);
    }
    
    public String getIabUserinfoTag(){
        return prefs.getString(prefName, "zaltero_iab_userinfo_tag", "");
    }
    
    public void setIabUserinfoPrice(int payed){
        prefs.putInt(prefName, "zaltero_iab_userinfo_price", payed);
    }
    
    /**
     * Defaults to 1, not 0, when unset; getPlanType and setPlanType share this key.
     */
    public int getIabUserinfoPrice(){
        return prefs.getInt(prefName, "zaltero_iab_userinfo_price", 1);
    }
    
    public void setIabUserinfoApp(String app){
        prefs.putString(prefName, "zaltero_iab_userinfo_app", app);
    }
    
    public String getIabUserinfoApp(){
        return prefs.getString(prefName, "zaltero_iab_userinfo_app", "");
    }
    
    public void setIabUserinfoDate(String date){
        prefs.putString(prefName, "zaltero_iab_userinfo_date", date);
    }
    
    public String getIabUserinfoDate(){
        return prefs.getString(prefName, "zaltero_iab_userinfo_date", "");
    }
    
    public void setPagesShow(boolean bshow){
        prefs.putBoolean(prefName, "pages_show", bshow);
    }
    
    public boolean isPagesShow(){
        return prefs.getBoolean(prefName, "pages_show", true);
    }
    
    public void setVoiceShow(boolean bshow){
        prefs.putBoolean(prefName, "voice_show", bshow);
    }
    
    public boolean isVoiceShow(){
        return prefs.getBoolean(prefName, "voice_show", false);
    }
    
    public void setHomeAdShow(boolean bshow){
        prefs.putBoolean(prefName, "home_ad_show", bshow);
    }
    
    public boolean isHomeAdShow(){
        return prefs.getBoolean(prefName, "home_ad_show", true);
    }
    
    public void setPermissionRequest(boolean bshow){
        prefs.putBoolean(prefName, "permission_request", bshow);
    }
    
    public boolean isPermissionRequest(){
        return prefs.getBoolean(prefName, "permission_request", false);
    }
    
    public void setDocumentBarTool(boolean bHide) {
        prefs.putBoolean(prefName, "document_bar_tool", bHide);
    }

    public boolean isDocumentBarTool() {
        return prefs.getBoolean(prefName, "document_bar_tool", false);
    }

    /* ------------------------------------------------------------------------------------------
     * The same settings under the names the modules use, and the few settings that have no
     * other name. Each synonym hands on to one getter or setter above.
     * ------------------------------------------------------------------------------------------ */

    public void addChangeListener(SettingChangeListener listener) { addSettingChangeListener(listener); }

    // general

    public int getVolumeKeyAction() { return getVolumeKeyMode(); }
    /**
     * Both names read the page layout mode, default 1.
     */
    public int getLayoutMode() { return getPageLayoutMode(); }
    public int getDefaultViewMode() { return getPageLayoutMode(); }
    public String getAnnotAuthor() { return getAuthor(); }
    public void setAnnotAuthor(String author) { setAuthor(author); }
    public boolean isKeepEditToolbar() { return isEditToolBar(); }
    public boolean isKeepZoomScale() { return isKeepScale(); }
    public boolean isKeepScreenOn() { return isScreenOn(); }
    public int getScreenTimeout() { return getScreenOnTime(); }
    public boolean isRememberScreenOrientation() { return isScreenRotation(); }
    public boolean isHighlightFormFields() { return isHighlightForm(); }
    public boolean isLoginAsAuthor() { return isUseLoginAccountAsAuthor(); }
    public boolean isPressureSensitivity() { return isPsiModePencil(); }
    public int getNightMode() { return getDayNight(); }
    /**
     * Goes through setDayNight, so the day/night listeners are called.
     */
    public void setNightMode(int nightMode) { setDayNight(nightMode); }
    public boolean isAutoSave() { return isDocAutoSave(); }
    /**
     * Goes through setDocAutoSave, so docSaveListeners get code 1.
     */
    public void setAutoSave(boolean autoSave) { setDocAutoSave(autoSave); }
    public boolean isShowPages() { return isPagesShow(); }
    public void setShowPages(boolean show) { setPagesShow(show); }
    public boolean isShowVoice() { return isVoiceShow(); }
    public void setShowVoice(boolean show) { setVoiceShow(show); }
    /**
     * Inverts the home-ad flag, so with nothing stored this returns false.
     */
    public boolean isAdDisabled() { return !isHomeAdShow(); }

    // usage data

    public boolean isDataTrackingAllowed() { return isDataStatistic(); }
    /**
     * These two setters and the two getters beside them use the same string-encoded data_statistic
     * key as setDataStatistic.
     */
    public void setDataTrackingAllowed(boolean allowed) { setDataStatistic(allowed); }
    public void setShareStatistics(boolean share) { setDataStatistic(share); }
    public boolean isShareUsageEnabled() { return isDataStatistic(); }
    /**
     * The getter and setStatisticsLevel share the statistics_level key, default 0, under different
     * names.
     */
    public int getShareUsageMode() { return prefs.getInt(prefName, "statistics_level", 0); }
    public void setStatisticsLevel(int level) { prefs.putInt(prefName, "statistics_level", level); }

    // connected PDF and cloud sync

    public boolean isConvertToCpdf() { return isCpdfConvertAuto(); }
    public int getCollectMode() { return getCpdfCollectType(); }
    public void setCollectMode(int mode) { setCpdfCollectType(mode); }
    public int getCloudSyncCollectMode() { return getCloudSyncCollection(); }
    public int getSyncMode() { return getCloudSyncCollection(); }
    /**
     * Reads the key that setCloudSyncAuto writes, default false. isAutoSync and the other cloud
     * aliases below all come back here.
     */
    public boolean isSyncEnabled() { return prefs.getBoolean(prefName, "setting_cloud_sync_auto", false); }
    /** Cloud documents are brought down as they open until the user was asked about sync. */
    public boolean isAutoUpdateEnabled() { return isCloudSyncFirstSet(); }
    public void setConvertEnabled(boolean enabled) { setCpdfConvertAuto(enabled); }
    public void setCpdfSessionId(String id) { prefs.putString(prefName, "cpdf_session_id", id); }
    public void setCpdfSessionToken(String token) { prefs.putString(prefName, "cpdf_session_token", token); }

    // reviews

    public String getShareReviewTitle() { return getSharedReviewTitle(); }
    /**
     * Both return the shared review title.
     */
    public String getCommonState() { return getSharedReviewTitle(); }
    /**
     * These return the stored email and cpdf review titles, read from the same keys as the title
     * getters above.
     */
    public String getEmailReviewUrl() { return getEmailReviewTitle(); }
    public String getCloudReviewUrl() { return getCpdfReviewTitle(); }
    /**
     * Writes the reviewer_key that getCountAccount and getUserName read, default empty.
     */
    public void setReviewerKey(String key) { prefs.putString(prefName, "reviewer_key", key); }
    public String getCountAccount() { return prefs.getString(prefName, "reviewer_key", ""); }
    public String getUserName() { return getCountAccount(); }
    public void setCurrentModuleTag(String tag) { prefs.putString(prefName, "current_module_tag", tag); }

    // rights management

    public String getRmsUser() { return getRmsEmailKey(); }
    public void setRmsUser(String user) { setRmsEmailKey(user); }
    /**
     * Returns the same RMS email value as getRmsUser.
     */
    public String getStoredValue() { return getRmsEmailKey(); }
    public String getAuthorEmail() { return getRmsOwnerKey(); }
    public String getCurrentUserEmail() { return getRmsCurUserKey(); }
    public String getContentId() { return getRmsContentId(); }

    // purchase and account: "Free" until a purchase is verified

    public String getAccountType() { return prefs.getString(prefName, "vip_level", "Free"); }
    public String getVersionType() { return getAccountType(); }
    public void setVipLevel(String level) { prefs.putString(prefName, "vip_level", level); }
    public String getUserTag() { return getIabUserinfoTag(); }
    public int getPlanType() { return getIabUserinfoPrice(); }
    public void setPlanType(int type) { setIabUserinfoPrice(type); }
    public String getExpireDate() { return getIabUserinfoDate(); }
    public void setExpireDate(String date) { setIabUserinfoDate(date); }
    /**
     * These four getters all return the one value that setIabUserinfoApp and setAppCode write.
     */
    public String getUserSku() { return getIabUserinfoApp(); }
    public String getAppCode() { return getIabUserinfoApp(); }
    public String getAppKey() { return getIabUserinfoApp(); }
    public String getEdition() { return getIabUserinfoApp(); }
    public void setAppCode(String code) { setIabUserinfoApp(code); }
    public String getLastOnlineTime() { return getLastCheckPurchasedTime(); }
    public void setLastOnlineTime(String time) { setLastCheckPurchasedTime(time); }
    /**
     * Writes the flag that isPayPurchased reads.
     */
    public void setSubscriptionVerified(boolean verified) { setPayPurchased(verified); }
    /**
     * A per-product flag whose key is store_product_ plus the SKU, defaulting to true; for
     * example, the SKU "pro" reads store_product_pro.
     */
    public boolean isStoreProduct(String sku) { return prefs.getBoolean(prefName, "store_product_" + sku, true); }
    public boolean isLoginPromptEnabled() { return prefs.getBoolean(prefName, "login_prompt", true); }
    public boolean getBooleanSetting(String key) { return getBooleanPref(key); }
    public void setBooleanSetting(String key, boolean value) { setBooleanPref(key, value); }

    // per-tool switches (continuous creation and the like), by the tool's name

    public boolean getBoolean(String key, boolean defaultValue) { return getBooleanPrefDefault(key, defaultValue); }
    public boolean getSetting(String key, boolean defaultValue) { return getBooleanPrefDefault(key, defaultValue); }
    public boolean isContinuousCreate(String key, boolean defaultValue) { return getBooleanPrefDefault(key, defaultValue); }
    public void setBoolean(String key, boolean value) { setBooleanPrefDefault(key, value); }
    public void putBoolean(String key, boolean value) { setBooleanPrefDefault(key, value); }
    public void setContinuousCreate(String key, boolean value) { setBooleanPrefDefault(key, value); }

    // annotation properties: when set, a restyled annotation's style becomes its tool's style too;
    // off until set, so restyling an annotation leaves tools that were never opened alone

    public boolean isSyncAnnotProperties() { return prefs.getBoolean(prefName, "sync_annot_properties", false); }
    public boolean isApplyToDefault() { return isSyncAnnotProperties(); }
    public boolean isSyncPropertyToTool() { return isSyncAnnotProperties(); }
    public boolean isSetAsDefault() { return isSyncAnnotProperties(); }
    public boolean isPropertySyncEnabled() { return isSyncAnnotProperties(); }
    public boolean isSyncDefaultStyle() { return isSyncAnnotProperties(); }
    public boolean isSyncProperties() { return isSyncAnnotProperties(); }
    public boolean isSyncToolProperties() { return isSyncAnnotProperties(); }
    public boolean isSyncToolSettings() { return isSyncAnnotProperties(); }
    public boolean isSyncToolStyle() { return isSyncAnnotProperties(); }
    /**
     * This is the only write to the Annotation section rather than Settings.
     */
    public void setCurrentAnnotName(String name) { prefs.putString(annotationName, "current_annot_name", name); }

    // reading aids and app state

    public boolean isSystemTtsEnabled() { return prefs.getBoolean(prefName, "system_tts", true); }
    public boolean isFormFillEnabled() { return prefs.getBoolean(prefName, "form_fill", true); }
    public boolean isRedCodeEnabled() { return prefs.getBoolean(prefName, "red_code", false); }
    public void setNeedRefresh(boolean needRefresh) { prefs.putBoolean(prefName, "need_refresh", needRefresh); }
    public void setOpenedAppSettings(boolean opened) { prefs.putBoolean(prefName, "opened_app_settings", opened); }
    public void setSplashAdFinished(boolean finished) { prefs.putBoolean(prefName, "splash_ad_finished", finished); }

    // cloud sync: on or off, and over which networks (1 never, 2 Wi-Fi, 3 any)

    public boolean isAutoSync() { return isSyncEnabled(); }
    public boolean isAutoSyncEnabled() { return isSyncEnabled(); }
    public boolean isCloudTransferEnabled() { return isSyncEnabled(); }
    public boolean isCloudUploadEnabled() { return isSyncEnabled(); }
    public void setAutoSyncEnabled(boolean enabled) { setCloudSyncAuto(enabled); }
    public void setCloudSyncEnabled(boolean enabled) { setCloudSyncAuto(enabled); }
    /**
     * Both transfer-mode getters and setSyncMode share the collection key, default 3.
     */
    public int getCloudTransferMode() { return getCloudSyncCollection(); }
    public int getUploadNetworkMode() { return getCloudSyncCollection(); }
    public void setSyncMode(int mode) { setCloudSyncCollection(mode); }
    /**
     * Writes the first-set flag read by isCloudSyncFirstSet and isAutoUpdateEnabled.
     */
    public void setSyncPrompted(boolean prompt) { setCloudSyncFirstSet(prompt); }
    /**
     * A single doc_modified flag in preferences, default false, shared by every caller.
     */
    public boolean isModified() { return prefs.getBoolean(prefName, "doc_modified", false); }
    public void setModified(boolean modified) { prefs.putBoolean(prefName, "doc_modified", modified); }

    // setters of the switches on the settings page

    public void setKeepEditToolbar(boolean keep) { setEditToolBar(keep); }
    /**
     * Goes through setKeepScale, so the keep-scale listeners are called after the write.
     */
    public void setKeepZoomScale(boolean keep) { setKeepScale(keep); }
    public void setRememberScreenOrientation(boolean remember) { setScreenRotation(remember); }
    /**
     * Goes through setHighlightForm, which calls its listeners before the write.
     */
    public void setHighlightFormFields(boolean highlight) { setHighlightForm(highlight); }
    public void setLoginAsAuthor(boolean login) { setUseLoginAccountAsAuthor(login); }
    public void setPressureSensitivity(boolean pencil) { setPsiModePencil(pencil); }
    public void setConvertToCpdf(boolean convert) { setCpdfConvertAuto(convert); }

    /** The pressure-sensitive pencil draws its strokes of changing width into a bitmap. */
    public boolean isDrawInkToBitmap() { return isPsiModePencil(); }
}
