/*
 * Builds string maps describing the installed app and the device. getClientInfo reads the app
 * label and version code from PackageManager, then adds build, OS and IdentifierUtil values under
 * fixed ci_ keys. getClientVersion returns only the version code and name. When the package lookup
 * fails, both methods keep going and store empty strings for the values they could not read.
 */
package com.ralnevan.android.sphybrid.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import jp.obtarel.dot.IdentifierUtil;
import jp.obtarel.dot.OpenUDID2;

// clientinfo情報を取得する
public class ClientInfo {

	/**
	 * appinternal is unboxed by the ternary, so a null Boolean throws NullPointerException; TRUE
	 * stores "1" and FALSE stores "0". Only the app name, model and install referrer are
	 * URL-encoded with the platform default charset, so a label "My App" is stored as "My+App".
	 * ci_logical_screen_height is always "480" whatever the screen, and ci_systemversion holds the
	 * API level, for example "19", not the release name.
	 */
	public static Map<String, String> getClientInfo(Context context, Boolean appinternal) {

		Map<String, String> store = new HashMap<String, String>();

		// These empty defaults are stored if the lookup below throws; appname keeps its value if
		// only the version lookup fails.
		String appname = "";
		String appversion = "";

		try {
			PackageManager pm = context.getPackageManager();
			// getApplicationLabel returns a CharSequence, which may be styled, so its text is taken.
			appname = pm.getApplicationLabel(pm.getApplicationInfo(context.getPackageName(), 0)).toString();
			appversion = String.valueOf(pm.getPackageInfo(context.getPackageName(), 0).versionCode);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// アプリ名
		store.put("ci_appname", URLEncoder.encode(appname));
		// アプリバージョン
		store.put("ci_appversion", appversion);
		// 内部ビルド
		store.put("ci_appinternal", (appinternal ? "1" : "0"));
		// デバイス情報
		store.put("ci_device", URLEncoder.encode(Build.MODEL));
		// UDID
		store.put("ci_udid", OpenUDID2.getOpenUDID(context));
		// ODIN1
		store.put("ci_odin1", IdentifierUtil.odin1(context));
		// SHA1 hash of hardware address
		store.put("ci_sha1_mac_address", IdentifierUtil.sha1MacAddress(context));
		// android.provider.Settings.Secure.ANDROID_ID
		store.put("ci_android_id", IdentifierUtil.androidId(context));
		// TelephonyManager:getDeviceId
		store.put("ci_tm_device_id", IdentifierUtil.tmDeviceId(context));
		// TelephonyManager:getSimSerialNumber
		store.put("ci_tm_sim_serial_number", IdentifierUtil.tmSimSerialNumber(context));
		// TelephonyManager:getSubscriberId
		store.put("ci_tm_subscriber_id", IdentifierUtil.tmSubscriberId(context));
		// アプリの流入元
		store.put("ci_install_referrer", URLEncoder.encode(IdentifierUtil.installReferrer(context)));
		// OS種別
		store.put("ci_systemname", "Android");
		// OSバージョン
		store.put("ci_systemversion", String.valueOf(android.os.Build.VERSION.SDK_INT));
		// 論理的な縦画素数
		store.put("ci_logical_screen_height", "480");
		// GooglePlayから取得可能なID
		store.put("ci_gps_adid", IdentifierUtil.gpsAdId(context));
		// SHA1/MD5 hash of MAC address
		store.put("ci_mac_sha1", IdentifierUtil.macSha1(context));
		store.put("ci_mac_md5",  IdentifierUtil.macMd5(context));

		return store;
	}

	public static Map<String, String> getClientVersion(Context context) {
		Map<String, String> map = new HashMap<String, String>();

		String versionCode = "";
		String versionName = "";
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionCode = String.valueOf(pi.versionCode);
			// String.valueOf turns a null versionName into the text "null", not an empty string.
			versionName = String.valueOf(pi.versionName);
		} catch (Exception e) {
			e.printStackTrace();
		}

		map.put("versionCode", versionCode);
		map.put("versionName", versionName);

		return map;
	}

}
