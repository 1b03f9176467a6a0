/*
 * Looks up the application's manifest meta-data through the package manager.
 */
package jp.obtarel.dot;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads the application's manifest meta-data.
 */
public class MetaDataUtils {

    public static Bundle getAppMetaData(Context context) {
        try {
            // metaData is null when the manifest declares none, and the catch also returns null,
            // so callers must check.
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            DotCrittercism.Log.e("MetaDataUtils", e.toString());
            return null;
        }
    }
}
