/*
 * Holds screen metrics for the process in static fields that init fills from the Activity's
 * display, or from fixed values for a few device models. init picks the metrics through
 * getDisplayMetricsByModel, then a status bar height from the density bucket. The getters only
 * read these fields, so init must run first; otherwise sDisplayMetrics is null and they throw
 * NullPointerException.
 */
package com.ralnevan.android.sphybrid.utils;

import android.app.Activity;
import android.os.Build;
import android.util.DisplayMetrics;

import com.ralnevan.android.sphybrid.widgets.WGFViewRect;

import java.util.HashMap;

public class ScreenUtils {

	// デフォルトパラメータ
	private static DisplayMetrics sDisplayMetrics;
	private static int statusBarHeight;
	private static final int HIGH_DPI_STATUS_BAR_HEIGHT = 38;
	private static final int XHIGH_DPI_STATUS_BAR_HEIGHT = 50;
	private static final int MEDIUM_DPI_STATUS_BAR_HEIGHT = 25;
	private static final int LOW_DPI_STATUS_BAR_HEIGHT = 19;
	/**
	 * Set to true only in the Nexus 9 branch and never reset.
	 */
	private static boolean hasLeftPadding = false;

	/**
	 * Googleが提供dpiに対応していない端末の処理。
	 */
	private static DisplayMetrics getDisplayMetricsByModel(Activity activity) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		String deviceModel = Build.MODEL;
		String product = Build.PRODUCT;
		// Models are matched by substring of Build.MODEL, the Nexus 7 variants also by
		// Build.PRODUCT, and the first match wins. The fixed branches set densityDpi and size but
		// leave density at 0.
		if (deviceModel.indexOf("GT-I9100") != -1) {
			displayMetrics.densityDpi = 240;
			displayMetrics.widthPixels = 480;
			displayMetrics.heightPixels = 800;
		} else if (deviceModel.indexOf("Nexus 7") != -1 && product.indexOf("nakasi") != -1) {
			displayMetrics.densityDpi = 213;
			displayMetrics.widthPixels = 800;
			displayMetrics.heightPixels = 1205;
		} else if (deviceModel.indexOf("Nexus 7") != -1 && product.indexOf("razor") != -1) {
			displayMetrics.densityDpi = 323;
			displayMetrics.widthPixels = 1200;
			displayMetrics.heightPixels = 1808;
		} else if (deviceModel.indexOf("Nexus 9") != -1) {
			hasLeftPadding = true;
			activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		} else if (deviceModel.indexOf("GT-N7000") != -1) {
			displayMetrics.densityDpi = 320;
			displayMetrics.widthPixels = 800;
			displayMetrics.heightPixels = 1280;
		} else if (deviceModel.indexOf("GT-N7100") != -1) {
			displayMetrics.densityDpi = 320;
			displayMetrics.widthPixels = 720;
			displayMetrics.heightPixels = 1280;
		} else if (deviceModel.indexOf("KFTT") != -1) {
			// KFTT sets only the size, so densityDpi stays 0 and the check below copies density
			// from the real display.
			displayMetrics.widthPixels = 800;
			displayMetrics.heightPixels = 1200;
		} else {
			activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		}
		if (displayMetrics.densityDpi <= 0) {
			DisplayMetrics dm = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			displayMetrics.density = dm.density;
		}
		// For the fixed branches, density is densityDpi over the 160 baseline, for example 240
		// gives 1.5 and 213 gives 1.33125.
		if (displayMetrics.density <= 0) {
			displayMetrics.density = displayMetrics.densityDpi / 160.0F;
		}
		return displayMetrics;
	}

	public static void init(Activity activity) {
		sDisplayMetrics = getDisplayMetricsByModel(activity);
		// Only 120, 160, 240 and 320 have their own heights. Any other value, such as 213 for the
		// nakasi Nexus 7, 0 for KFTT or 480, falls back to the medium height of 25.
		switch (sDisplayMetrics.densityDpi){
			case DisplayMetrics.DENSITY_LOW:
				//120
				statusBarHeight = LOW_DPI_STATUS_BAR_HEIGHT;
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				//160
				statusBarHeight = MEDIUM_DPI_STATUS_BAR_HEIGHT;
				break;
			case DisplayMetrics.DENSITY_HIGH:
				//240
				statusBarHeight = HIGH_DPI_STATUS_BAR_HEIGHT;
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				//320
				statusBarHeight = XHIGH_DPI_STATUS_BAR_HEIGHT;
				break;
			default:
				statusBarHeight = MEDIUM_DPI_STATUS_BAR_HEIGHT;
				break;
		}
	}

	public static int getScreenWidth() {
		return sDisplayMetrics.widthPixels;
	}

	public static int getScreenHeight() {
		return sDisplayMetrics.heightPixels;
	}

	public static float getScreenDensity() {
		// API 19未満では常に1を返す
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			return sDisplayMetrics.density;
		} else {
			return 1f;
		}
	}

	public static int getStatusBarHeight() {
		return statusBarHeight;
	}

	public static boolean hasLeftPadding() {
		return hasLeftPadding;
	}

	/**
	 * Returns a new map with the same keys and leaves the input map's entries in place; a null
	 * value throws NullPointerException when convertWVGAtoScreenSize is called on it.
	 */
	public static HashMap<String, WGFViewRect> convertRectsToScreenSize(HashMap<String, WGFViewRect> rects) {
		HashMap<String, WGFViewRect> scaledRects = new HashMap<>();
		for (String id : rects.keySet()) {

			WGFViewRect rect = rects.get(id);
			WGFViewRect newRect = rect.convertWVGAtoScreenSize();

			scaledRects.put(id, newRect);
		}
		return scaledRects;
	}

}
