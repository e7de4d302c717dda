/*
 * Wraps a PreferenceStore with typed getters and setters for one preference group, whose name is
 * held in prefsName. The values cover ad settings, cached menu strings, check dates, the last exit
 * time and several flags. Each accessor pairs a fixed key with that group, so a value written by
 * one method is read back only by methods that use the same key string. The methods after the
 * alias note add second names that forward to the original accessors or reuse their keys, so
 * several names can read or write one stored value.
 */
package com.ralderia.app.common;

import com.ralderia.app.data.PreferenceStore;

public class AppInfoPrefs
{
  /**
   * Group name passed as the first argument on every store call; it is filled from getPrefsName
   * during class initialisation, so it is set before any instance exists.
   */
  public static final String prefsName = getPrefsName();
  /**
   * Backing store supplied by the caller; it is never null-checked here, so a null store makes
   * every accessor throw NullPointerException.
   */
  private PreferenceStore store;

  public AppInfoPrefs(PreferenceStore store)
  {
    this.store = store;
  }

  private static final String getPrefsName()
  {
    return "apk_info";
  }

  /**
   * Passes "200" as the default argument rather than an empty string; getAdType reads the same key
   * through this method.
   */
  public String getAdvertimementCode()
  {
    return this.store.getString(prefsName, "zaltero_app_advertimement_code", "200");
  }

  public String getAdvertimementDownloadUrl()
  {
    return this.store.getString(prefsName, "zaltero_app_advertimement_downloadurl", "");
  }

  public String getAdvertimementJumpClient()
  {
    return this.store.getString(prefsName, "zaltero_app_advertimement_jumpclient", "");
  }

  public String getAdvertimementJumpType()
  {
    return this.store.getString(prefsName, "zaltero_app_advertimement_jumptype", "");
  }

  public String getAdvertimementJumpUrl()
  {
    return this.store.getString(prefsName, "zaltero_app_advertimement_jumpurl", "");
  }

  public String getApkErrorReport()
  {
    return this.store.getString(prefsName, "zaltero_apk_error_report", "");
  }

  public String getApkInfoCheckDate()
  {
    return this.store.getString(prefsName, "zaltero_apk_info_check_date", "");
  }

  public String getApplicationHotcodeMenu()
  {
    return this.store.getString(prefsName, "zaltero_app_application_hotcode_menu", "");
  }

  public String getApplicationMenu()
  {
    return this.store.getString(prefsName, "zaltero_app_application_menu", "");
  }

  public String getBannerAdShowCheckDate()
  {
    return this.store.getString(prefsName, "zaltero_banner_ad_show_check_date", "");
  }

  /**
   * Like getAdvertimementCode, passes "200" as the default; getBackupAdType forwards here.
   */
  public String getBannerAdvertimementCode()
  {
    return this.store.getString(prefsName, "zaltero_banner_advertimement_code", "200");
  }

  /**
   * Read as a long with a default argument of 0L, under the key that setLastExitTime writes.
   */
  public long getLastExitTime()
  {
    return this.store.getLong(prefsName, "zaltero_app_lastexit_time", 0L);
  }

  public String getMineHotcodeMenu()
  {
    return this.store.getString(prefsName, "zaltero_app_mine_hotcode_menu", "");
  }

  public String getMineMenu()
  {
    return this.store.getString(prefsName, "zaltero_app_mine_menu", "");
  }

  public String getTgtCheckDate()
  {
    return this.store.getString(prefsName, "zaltero_tgt_check_date", "");
  }

  public String getTransferHotcodeMenu()
  {
    return this.store.getString(prefsName, "zaltero_app_transfer_hotcode_menu", "");
  }

  public String getTransferMenu()
  {
    return this.store.getString(prefsName, "zaltero_app_transfer_menu", "");
  }

  /**
   * Unlike the other string getters, the default passed here is a non-empty literal, so
   * getToolName, which forwards here, returns text even before setTransferText or setIconText has
   * run.
   */
  public String getTransferText()
  {
    return this.store.getString(prefsName, "zaltero_app_transfer_text", "转换");
  }

  /**
   * The key string is shared letter for letter with setAlreadyLoadModules, so changing it in only
   * one of the two methods would make reads fall back to the false default.
   */
  public boolean isAlreadyLoadModules()
  {
    return this.store.getBoolean(prefsName, "zaltero_app_application_already_loadmoudles", false);
  }

  /**
   * Backs four alias methods: isAdEnabled reads this key, and setAdEnabled, setAdVisible and
   * setEnabled all write it, so for example setAdVisible(false) makes isAdEnabled return false.
   */
  public boolean isDocumentListAdShow()
  {
    return this.store.getBoolean(prefsName, "zaltero_app_documentlist_ad_show", false);
  }

  public boolean isDocumentListAdShowOne()
  {
    return this.store.getBoolean(prefsName, "zaltero_app_documentlist_ad_show_one", false);
  }

  public boolean isDoubleClickExit()
  {
    return this.store.getBoolean(prefsName, "zaltero_app_double_click_exit", false);
  }

  public boolean isOuterOpen()
  {
    return this.store.getBoolean(prefsName, "zaltero_app_pdf365_isouteropen", false);
  }

  /**
   * The key written here is "zaltero_ad_show_check_date", which no getter in this class reads.
   */
  public void setAdShowCheckDate(String value)
  {
    // Reached directly and through setAdDate and setSplashAdDate; getSplashAdDate reads this same
    // key back.
    this.store.putString(prefsName, "zaltero_ad_show_check_date", value);
  }

  public void setAdvertimementCode(String value)
  {
    this.store.putString(prefsName, "zaltero_app_advertimement_code", value);
  }

  public void setAdvertimementDownloadUrl(String value)
  {
    this.store.putString(prefsName, "zaltero_app_advertimement_downloadurl", value);
  }

  public void setAdvertimementEndTime(String value)
  {
    this.store.putString(prefsName, "zaltero_app_advertimement_endtime", value);
  }

  public void setAdvertimementJumpClient(String value)
  {
    this.store.putString(prefsName, "zaltero_app_advertimement_jumpclient", value);
  }

  public void setAdvertimementJumpType(String value)
  {
    this.store.putString(prefsName, "zaltero_app_advertimement_jumptype", value);
  }

  public void setAdvertimementJumpUrl(String value)
  {
    this.store.putString(prefsName, "zaltero_app_advertimement_jumpurl", value);
  }

  public void setAdvertimementShowTime(String value)
  {
    this.store.putString(prefsName, "zaltero_app_advertimement_showtime", value);
  }

  public void setAlreadyLoadModules(boolean value)
  {
    this.store.putBoolean(prefsName, "zaltero_app_application_already_loadmoudles", value);
  }

  public void setApkErrorReport(String value)
  {
    this.store.putString(prefsName, "zaltero_apk_error_report", value);
  }

  public void setApkInfoCheckDate(String value)
  {
    this.store.putString(prefsName, "zaltero_apk_info_check_date", value);
  }

  public void setApplicationHotcodeMenu(String value)
  {
    this.store.putString(prefsName, "zaltero_app_application_hotcode_menu", value);
  }

  public void setApplicationMenu(String value)
  {
    this.store.putString(prefsName, "zaltero_app_application_menu", value);
  }

  /**
   * Shares its key with getBannerAdShowCheckDate; setBannerAdDate and setAdCloseDate also write
   * here, so those calls overwrite one another's value.
   */
  public void setBannerAdShowCheckDate(String value)
  {
    this.store.putString(prefsName, "zaltero_banner_ad_show_check_date", value);
  }

  public void setBannerAdvertimementCode(String value)
  {
    this.store.putString(prefsName, "zaltero_banner_advertimement_code", value);
  }

  public void setBannerAdvertimementDownloadUrl(String value)
  {
    this.store.putString(prefsName, "zaltero_banner_advertimement_downloadurl", value);
  }

  public void setBannerAdvertimementEndTime(String value)
  {
    this.store.putString(prefsName, "zaltero_banner_advertimement_endtime", value);
  }

  public void setBannerAdvertimementJumpClient(String value)
  {
    this.store.putString(prefsName, "zaltero_banner_advertimement_jumpclient", value);
  }

  public void setBannerAdvertimementJumpType(String value)
  {
    this.store.putString(prefsName, "zaltero_banner_advertimement_jumptype", value);
  }

  public void setBannerAdvertimementJumpUrl(String value)
  {
    this.store.putString(prefsName, "zaltero_banner_advertimement_jumpurl", value);
  }

  public void setBannerAdvertimementShowTime(String value)
  {
    this.store.putString(prefsName, "zaltero_banner_advertimement_showtime", value);
  }

  public void setDocumentListAdShow(boolean value)
  {
    this.store.putBoolean(prefsName, "zaltero_app_documentlist_ad_show", value);
  }

  public void setDocumentListAdShowOne(boolean value)
  {
    this.store.putBoolean(prefsName, "zaltero_app_documentlist_ad_show_one", value);
  }

  public void setDoubleClickExit(boolean value)
  {
    this.store.putBoolean(prefsName, "zaltero_app_double_click_exit", value);
  }

  /**
   * Stores the value exactly as given with no unit conversion, so readers must assume the same
   * unit the caller used.
   */
  public void setLastExitTime(long time)
  {
    this.store.putLong(prefsName, "zaltero_app_lastexit_time", time);
  }

  public void setMineHotcodeMenu(String value)
  {
    this.store.putString(prefsName, "zaltero_app_mine_hotcode_menu", value);
  }

  public void setMineMenu(String value)
  {
    this.store.putString(prefsName, "zaltero_app_mine_menu", value);
  }

  public void setOuterOpen(boolean value)
  {
    this.store.putBoolean(prefsName, "zaltero_app_pdf365_isouteropen", value);
  }

  public void setTgtCheckDate(String value)
  {
    this.store.putString(prefsName, "zaltero_tgt_check_date", value);
  }

  public void setTransferHotcodeMenu(String value)
  {
    this.store.putString(prefsName, "zaltero_app_transfer_hotcode_menu", value);
  }

  public void setTransferMenu(String value)
  {
    this.store.putString(prefsName, "zaltero_app_transfer_menu", value);
  }

  public void setTransferText(String value)
  {
    this.store.putString(prefsName, "zaltero_app_transfer_text", value);
  }

  /* The same values under the names the modules use. */

  public boolean isAdEnabled() { return isDocumentListAdShow(); }

  /**
   * All three of setAdEnabled, setAdVisible and setEnabled write one key, so whichever runs last
   * decides the stored flag.
   */
  public void setAdEnabled(boolean enabled) { setDocumentListAdShow(enabled); }

  public void setAdVisible(boolean visible) { setDocumentListAdShow(visible); }

  public void setEnabled(boolean enabled) { setDocumentListAdShow(enabled); }

  /**
   * getAdType and getBackupAdType read the two code keys, each getter passing "200" as its
   * default.
   */
  public String getAdType() { return getAdvertimementCode(); }

  public String getBackupAdType() { return getBannerAdvertimementCode(); }

  /**
   * The image and target URLs come from the download-url and jump-url keys, both read with
   * empty-string defaults.
   */
  public String getAdImageUrl() { return getAdvertimementDownloadUrl(); }

  public String getAdTargetUrl() { return getAdvertimementJumpUrl(); }

  public String getAdJumpType() { return getAdvertimementJumpType(); }

  public String getAdJumpPackage() { return getAdvertimementJumpClient(); }

  /**
   * Reads its key straight from the store with an empty-string default instead of going through a
   * named getter.
   */
  public String getAdChannel() { return this.store.getString(prefsName, "zaltero_app_ad_channel", ""); }

  public void setAdDate(String date) { setAdShowCheckDate(date); }

  /**
   * Reads the key that setAdShowCheckDate writes, which setAdDate and setSplashAdDate also reach,
   * so all three setters feed this getter.
   */
  public String getSplashAdDate() { return this.store.getString(prefsName, "zaltero_ad_show_check_date", ""); }

  public void setSplashAdDate(String date) { setAdShowCheckDate(date); }

  public String getBannerAdDate() { return getBannerAdShowCheckDate(); }

  public void setBannerAdDate(String date) { setBannerAdShowCheckDate(date); }

  public void setAdCloseDate(String date) { setBannerAdShowCheckDate(date); }

  /**
   * The update check date is the APK info check-date key under another name, so getUpdateCheckDate
   * and getApkInfoCheckDate return the same value.
   */
  public String getUpdateCheckDate() { return getApkInfoCheckDate(); }

  public void setUpdateCheckDate(String date) { setApkInfoCheckDate(date); }

  /**
   * The menu red state and menu cache are the mine hotcode menu and mine menu strings under other
   * names; strings pass through unchanged.
   */
  public String getMenuRedState() { return getMineHotcodeMenu(); }

  public void saveMenuRedState(String state) { setMineHotcodeMenu(state); }

  public String getMenuCache() { return getMineMenu(); }

  public void saveMenuCache(String menus) { setMineMenu(menus); }

  /**
   * getToolName and setIconText share the transfer text key, so setIconText("x") makes getToolName
   * return "x".
   */
  public String getToolName() { return getTransferText(); }

  public void setIconText(String text) { setTransferText(text); }

  /**
   * Returns the cached transfer menu string as stored; nothing here parses it as JSON.
   */
  public String getIconJson() { return getTransferMenu(); }
}
