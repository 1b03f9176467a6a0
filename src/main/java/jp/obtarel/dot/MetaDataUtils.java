package jp.obtarel.dot;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads the application's manifest meta-data.
 */
public class MetaDataUtils {

    /**
     * The application's meta-data Bundle; an empty Bundle when it has none.
     */
    public static Bundle getAppMetaData(Context context) {
        Bundle metaData = null;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            metaData = info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            DotCrittercism.Log.e("MetaDataUtils", e.toString());
        }
        return metaData != null ? metaData : new Bundle();
    }
}
