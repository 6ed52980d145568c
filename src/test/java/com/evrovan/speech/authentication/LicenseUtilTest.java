/*
 * Checks that LicenseUtil.isLocalLicenseValid refuses a licence in four cases: none is stored, or
 * the stored one has a valid date in the past with -1 or 0 available times, or it names another
 * app id. Each store call builds the licence JSON, encrypts it with EncryptUtil and writes it into
 * the app's files directory. Every stored case is checked against the same app info read at the
 * start.
 */
package com.evrovan.speech.authentication;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class LicenseUtilTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A licence stored where AuthenticationManager stores it; never one that passes. */
    private void store(String appid, long validDate, int availableTimes) throws Exception {
        String body = new JSONObject().put("appid", appid).put("package_name", context.getPackageName())
                .put("valid_date", validDate).put("available_times", availableTimes).toString();
        // The file path is the files directory, IAuthenticationSetting.FILE_SEP and
        // LicenseUtil.LICENSE_FILE joined together.
        LicenseUtil.writeBytes(EncryptUtil.encrypt(body.getBytes("utf-8"), true).getBytes("utf-8"),
                context.getFilesDir() + IAuthenticationSetting.FILE_SEP + LicenseUtil.LICENSE_FILE);
    }

    @Test
    public void missingExpiredUsedUpOrForeignLicenceIsRefused() throws Exception {
        ArrayList<String> info = LicenseUtil.getAppInfo(context);
        // The first entry of the app info is the app id that the stored licences are compared
        // against.
        assertEquals("host-app-id", info.get(0));
        assertFalse(LicenseUtil.isLocalLicenseValid(context, info));
        // The valid date is one second in the past in each stored case.
        store("host-app-id", System.currentTimeMillis() - 1000, -1);
        assertFalse(LicenseUtil.isLocalLicenseValid(context, info));
        store("host-app-id", System.currentTimeMillis() - 1000, 0);
        assertFalse(LicenseUtil.isLocalLicenseValid(context, info));
        store("another-app", System.currentTimeMillis() - 1000, -1);
        assertFalse(LicenseUtil.isLocalLicenseValid(context, info));
    }
}
