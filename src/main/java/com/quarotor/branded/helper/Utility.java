/*
 * Two environment checks, each reading a platform service on every call with nothing cached. One
 * tells whether the manifest marks the multi-station build; the other tells whether the device is
 * in car UI mode.
 */
package com.quarotor.branded.helper;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import com.quarotor.branded.BrandedApplication;

public class Utility {
    /**
     * The multi-station build switch: the manifest's "radiopup" meta-data.
     */
    public static boolean isRadiopup() {
        Context context = BrandedApplication.getContext();
        try {
            // A missing "radiopup" key reads as false. The tests turn the multi-station tree on by
            // installing package info whose meta-data sets it to true.
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getBoolean("radiopup");
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isCarUiMode(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // The tests switch this check on by setting the shadow UiModeManager to UI_MODE_TYPE_CAR.
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }
}
