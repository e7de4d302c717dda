/*
 * Runs a 30-day trial check each time activate is called, using a file on external storage whose
 * first line is an install time in milliseconds and whose later lines are keys. activate works in
 * a fixed order: it builds the file path, records a first-open time in preferences once, creates
 * or rewrites the file, then checks expiry. The private helpers all read licenseFilePath, so they
 * only work after activate has set it. getFirstInstallTime is the shared source of the install
 * time, with the preference value as its fallback. When the trial is over, a dialog that cannot be
 * dismissed ends the process.
 */
package com.ralderia.license;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.ralderia.app.AppCore;
import com.ralderia.app.common.ApiCompat;
import com.ralderia.app.common.PreferenceSettings;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.LogUtil;
import com.ralderia.config.AppConfig;
import com.readdle.PDFExpert5.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * License Checker
 * Enforces a 30-day trial based on the first install time kept in a hidden file on external storage.
 */
public class LicenseChecker extends com.ralderia.activation.LicenseChecker {
    /**
     * This line is written after the timestamp; whether the file already contains it decides if
     * activate extends the file or only corrects its first line.
     */
    private String licenseKey = "XXXXX-XXXXX-XXXXX-XXXXX-XXXXX-XXXXX";
    /**
     * Empty until activate builds the path; writeLicenseFile, createLicenseFile and isTrialExpired
     * all depend on it being set first.
     */
    private String licenseFilePath = "";

    public LicenseChecker() {
    }

    /**
     * Records the first install time in the license file and shows an exit dialog
     * once the trial has expired.
     *
     * @param context
     *            Current context.
     */
    @Override
    public void activate(Activity context) {
        // The path lies under the external storage root in dot-prefixed folders named after the
        // package, outside app-private storage.
        licenseFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.android/.data/." + context.getPackageName() + "/.lcactivate.data";
        // The default of true means only the very first call takes this branch; the flag is then
        // cleared, so the stored time is written once and never replaced. getFirstInstallTime
        // later uses it as a fallback.
        if (AppCore.getInstance().getPreferences().getBoolean(PreferenceSettings.prefName, "app_first_open", true) ) {
            AppCore.getInstance().getPreferences().putBoolean(PreferenceSettings.prefName, "app_first_open", false);
            AppCore.getInstance().getPreferences().putString(PreferenceSettings.prefName, "app_first_open_time", String.valueOf(System.currentTimeMillis()));
            AppLog.info("==checkLicense","app_first_open_time:"+AppCore.getInstance().getPreferences().getString(PreferenceSettings.prefName, "app_first_open_time", String.valueOf(System.currentTimeMillis())));
        }
        // When storage is not mounted, the file is not touched, and isTrialExpired falls back to
        // getFirstInstallTime.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File file = new File(licenseFilePath);
            if (file.exists()) {
                BufferedReader br = null;
                String sLineContent, longfirstRunTime = "";
                List<String> contentList = new ArrayList<String>();
                try {
                    br = new BufferedReader(new FileReader(licenseFilePath));

                    // first line holds the install time, the rest are license keys
                    longfirstRunTime = br.readLine().trim();
                    // Every line after the first is kept, including the key, so writeLicenseFile
                    // can write the same lines back under a new first line.
                    while ((sLineContent = br.readLine()) != null) {
                        contentList.add(sLineContent);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (br != null) {
                        try {
                            br.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // With the key present, the file is rewritten only if the stored time is empty,
                // negative or later than the current install time. For example, a stored 2000
                // against an install time of 1000 is replaced by 1000, which moves the trial start
                // earlier.
                if (contentList.contains(licenseKey)) {
                    try {
                        if (longfirstRunTime == null || "".equals(longfirstRunTime) || Long.valueOf(longfirstRunTime) < 0 || Long.valueOf(longfirstRunTime) > getFirstInstallTime(context)) {
                            writeLicenseFile(context, contentList);
                        }
                    } catch (Exception e) {
                        // A non-numeric first line makes Long.valueOf throw, and the catch then
                        // rewrites the file with the current install time in place of the bad
                        // value.
                        LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                        e.printStackTrace();
                        writeLicenseFile(context, contentList);
                    }
                } else {
                    // Without the key, it is appended to the existing lines and the whole file is
                    // rewritten, which also resets the first line to the current install time.
                    contentList.add(licenseKey);
                    writeLicenseFile(context, contentList);
                }
            } else {
                // No file yet: it is created with the install time and the key as its two lines.
                createLicenseFile(context);
                AppLog.info("==checkLicense","firstOpen:!file.exists():createAndWrite");
            }
        }

        // This runs even when storage was unavailable, so expiry is always judged.
        if (isTrialExpired(context)) {
            String message = AppResource.getStringRes(context, "rv_license_info_trial_expired", R.string.rv_license_info_trial_expired);
            showExitDialog(context, message);
        }
    }

    /**
     * The dialog cannot be cancelled, so its only way out is OK, which calls System.exit(0) and
     * ends the whole process.
     */
    private void showExitDialog(Activity context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(AppResource.getStringRes(context, "fx_string_ok",
                R.string.fx_string_ok), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                System.exit(0);
            }
        });
        builder.show();
    }

    /**
     * Each entry is prefixed with CRLF and the file is overwritten rather than appended, so the
     * install time is always the first line. For example, the list [K] with a time of 1000 gives
     * "1000\r\nK".
     */
    private void writeLicenseFile(Activity context, List<String> contentList) {
        BufferedWriter bw = null;
        String s = "";
        for (int i = 0; i < contentList.size(); i++) {
            s = s + "\r\n" + contentList.get(i);
        }
        try {
            bw = new BufferedWriter(new FileWriter(licenseFilePath, false));
            bw.write(getFirstInstallTime(context) + s);
            bw.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Produces the same layout that writeLicenseFile gives for a single key: the install time,
     * CRLF, then the key.
     */
    private void createLicenseFile(Activity context) {
        BufferedWriter bw = null;
        boolean append = false;
        try {
            File file = new File(licenseFilePath);
            // The dot-prefixed parent folders may not exist yet, and FileWriter does not create
            // them.
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            if (!file.exists()) {
                file.createNewFile();
            }
            bw = new BufferedWriter(new FileWriter(licenseFilePath, append));
            String s = "" + licenseKey;
            bw.write(getFirstInstallTime(context) + "\r\n" + s);
            bw.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The file's first line takes priority over the package install time. If that line cannot be
     * parsed, the install time is used instead. Days are whole days, truncated by integer
     * division.
     */
    private boolean isTrialExpired(Activity context) {
        long firstInstallTime = getFirstInstallTime(context);
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File file = new File(licenseFilePath);
            if (file.exists()) {
                BufferedReader br = null;
                try {
                    br = new BufferedReader(new FileReader(licenseFilePath));
                    String sLineContent = br.readLine();
                    if (sLineContent != null) {
                        // Unlike activate, the line is parsed without trim, so surrounding
                        // whitespace sends it to the fallback in the catch.
                        firstInstallTime = Long.valueOf(sLineContent);
                        AppLog.info("==isExpired", "exists:File:" + firstInstallTime);
                    }
                } catch (Exception ee) {
                    LogUtil.log("Exception", "报错啦1！！！" + getClass() + ee.getMessage());
                    ee.printStackTrace();
                    firstInstallTime = getFirstInstallTime(context);
                } finally {
                    if (br != null) {
                        try {
                            br.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        // Example: 31 days and 5 hours is 2696400000 ms, which gives 2696400 s, 44940 min, 749 h
        // and 31 days; 31 is over 30, so the trial has expired. At 30 days and 23 hours passDay is
        // still 30. A start time in the future gives a negative count and never expires.
        long passtime = System.currentTimeMillis() - firstInstallTime;
        long passSecond = passtime / 1000;
        long passMinute = passSecond / 60;
        long passHour = passMinute / 60;
        int passDay = (int) (passHour / 24);
        AppLog.info("==isExpired", "firstInstallTime:" + firstInstallTime);
        AppLog.info("==isExpired", "passtime:" + passtime + "ms=" + passSecond + "s=" + passMinute + "min=" + passHour + "h=" + passDay + "days");
        if (passDay > 30) {
            return true;
        }
        return false;
    }

    /**
     * Starts from the current time, so if the package lookup fails the app counts as just
     * installed. A negative value from ApiCompat falls back to the stored first-open time, which
     * itself defaults to now.
     */
    private long getFirstInstallTime(Activity context) {
        long firstInstallTime = System.currentTimeMillis();
        try {
            firstInstallTime = ApiCompat.getFirstInstallTime(context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
            if (firstInstallTime < 0) {
                firstInstallTime = Long.valueOf(AppCore.getInstance().getPreferences().getString(PreferenceSettings.prefName, "app_first_open_time", String.valueOf(System.currentTimeMillis())));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return firstInstallTime;
    }

    @Override
    public boolean isActivated() {
        // In trial builds this reports activated without asking the superclass; the time limit is
        // enforced by activate alone.
        if(AppConfig.IS_TRIAL)
            return true;

        return super.isActivated();
    }
}
