/*
 * Makes a per-install id once and caches it in a static field and in SharedPreferences, so later
 * calls and later processes get the same string.
 */
package jp.obtarel.dot;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

/**
 * A per-install device id (OpenUDID style): 40 random hex digits, made on first use and kept in
 * SharedPreferences.
 */
public class OpenUDID2 {

    private static final String PREFS_NAME = "openudid_prefs";
    private static final String PREF_KEY = "openudid";

    private static String openUDID = null;

    /**
     * Synchronized so that two first calls cannot each generate and store a different id.
     */
    public static synchronized String getOpenUDID(Context context) {
        if (openUDID == null) {
            SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            openUDID = pref.getString(PREF_KEY, null);
            if (openUDID == null) {
                // 20 random bytes give 40 hex digits; "%02x" with b & 0xff keeps each byte to two
                // digits, so 0x0f becomes "0f" and -1 becomes "ff".
                byte[] bytes = new byte[20];
                new SecureRandom().nextBytes(bytes);
                StringBuilder sb = new StringBuilder();
                for (byte b : bytes) {
                    sb.append(String.format("%02x", b & 0xff));
                }
                openUDID = sb.toString();
                pref.edit().putString(PREF_KEY, openUDID).commit();
            }
        }
        return openUDID;
    }
}
