package com.selvotra.android.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.selvotra.android.MainApplication;

import java.util.Map;

import net.tsz.afinal.http.AjaxParams;

public class AppUtil {

	/**
	 * Images that the server names by path are served from this host.
	 */
	private static final String IMAGE_URL = "http://www.cardshop.example/upload/";
	/**
	 * Thumbnails sit under "thumb/" on the same host.
	 */
	private static final String IMAGE_THUMB_URL = IMAGE_URL + "thumb/";

	/**
	 * The device's line number, or "" when the SIM reports none.
	 */
	public static String getUserPhone(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return StringUtil.from(tm.getLine1Number());
	}

	/**
	 * Request parameters from a map; entries with a null value are left out, so an unset filter
	 * sends no parameter.
	 */
	public static AjaxParams makeAjaxParams(Map<String, String> params) {
		AjaxParams ajaxParams = new AjaxParams();
		// params must not be null; the loop dereferences it.
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (entry.getValue() != null) {
				ajaxParams.put(entry.getKey(), entry.getValue());
			}
		}
		return ajaxParams;
	}

	public static String makeImageUrl(String path) {
		// A null path gives just the base URL.
		return IMAGE_URL + StringUtil.from(path);
	}

	public static String makeImageThumbUrl(String path) {
		return IMAGE_THUMB_URL + StringUtil.from(path);
	}

	/**
	 * True when version is newer than the app's own versionName. Versions are dotted numbers
	 * compared part by part; a missing or non-numeric part counts as 0.
	 */
	public static boolean compareVersion(String version) {
		// Needs MainApplication to be created, since getInstance is null before that.
		Context context = MainApplication.getInstance();
		String current;
		try {
			current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// When the app's own version can't be read, no upgrade is reported.
			return false;
		}
		// Example: "1.1.0" against own "1.0.0": part 0 is 1 = 1, part 1 is 1 > 0, so the result is
		// true.
		String[] given = StringUtil.from(version).split("\\.");
		String[] own = StringUtil.from(current).split("\\.");
		// Runs to the longer list, so "2.0" and "2.0.0" compare equal.
		for (int i = 0; i < Math.max(given.length, own.length); i++) {
			int a = versionPart(given, i);
			int b = versionPart(own, i);
			if (a != b) {
				return a > b;
			}
		}
		// Equal versions do not count as newer.
		return false;
	}

	private static int versionPart(String[] parts, int index) {
		if (index >= parts.length) {
			return 0;
		}
		try {
			// Surrounding spaces are allowed; "0a" is not a number and counts as 0.
			return Integer.parseInt(parts[index].trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
