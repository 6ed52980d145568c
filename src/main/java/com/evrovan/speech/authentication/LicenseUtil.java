/*
 * Reads the app's identity and checks the stored licence. getAppInfo takes the appid from manifest
 * meta-data and pairs it with the package name. isLocalLicenseValid expects that two-element list:
 * it reads the licence file from the app's files directory, decrypts the Base64 content with
 * EncryptUtil, and compares the JSON fields against it.
 */
package com.evrovan.speech.authentication;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * 本地license的读取与校验
 */
public class LicenseUtil implements IAuthenticationSetting {
    static final String LICENSE_FILE = "sogou_speech_authentication";

    /**
     * @return [appid, package name], or null when the manifest holds no appid
     */
    public static ArrayList<String> getAppInfo(Context context) throws PackageManager.NameNotFoundException {
        ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                context.getPackageName(), PackageManager.GET_META_DATA);
        // metaData is null when the manifest declares no meta-data at all, so it is checked before
        // the lookup.
        String appId = appInfo.metaData == null ? null : appInfo.metaData.getString("com.evrovan.speech.appid");
        // TextUtils.isEmpty treats an empty appid the same as a missing one, which is the case
        // emptyAppIdIsRefused sets up.
        if (TextUtils.isEmpty(appId)) {
            return null;
        }
        ArrayList<String> info = new ArrayList<String>();
        info.add(appId);
        info.add(context.getPackageName());
        return info;
    }

    /**
     * The licence stored by AuthenticationManager is valid for this app while its appid and
     * package name match, its valid_date has not passed and available_times is -1 or above 0.
     */
    public static boolean isLocalLicenseValid(Context context, ArrayList<String> info) {
        File license = new File(context.getFilesDir() + FILE_SEP + LICENSE_FILE);
        if (!license.isFile()) {
            return false;
        }
        try {
            // The file holds Base64 text, so decrypt is called with base64 true.
            JSONObject json = new JSONObject(EncryptUtil.decrypt(Files.readAllBytes(license.toPath()), true));
            // optLong and optInt give 0 for missing keys. A licence without valid_date therefore
            // counts as expired, and one without available_times fails the count check. For
            // example, available_times -1 or 3 passes, while 0 fails.
            long validDate = json.optLong("valid_date");
            int availableTimes = json.optInt("available_times");
            return info.get(0).equals(json.optString("appid"))
                    && info.get(1).equals(json.optString("package_name"))
                    && System.currentTimeMillis() <= validDate
                    && (availableTimes == -1 || availableTimes > 0);
        } catch (Exception e) {
            // Any failure ends up here and counts as invalid: bad Base64, a wrong key, malformed
            // JSON, or a null info list.
            AuthLogUtil.loge("read local license failed:" + e.getMessage());
            return false;
        }
    }

    /**
     * Replaces any existing file at path.
     */
    public static void writeBytes(byte[] content, String path) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(path)) {
            fos.write(content);
        }
    }
}
