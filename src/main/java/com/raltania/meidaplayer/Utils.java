/*
 * Static helpers for the player screen: fitting the video into its view, formatting a playing
 * time, telling local paths from stream URLs, and naming the phone's current connection type.
 */
package com.raltania.meidaplayer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class Utils {

	/** The largest size of the video's shape that fits the box, {width, height}; the box if no video size. */
	public static int[] fitSurfaceSize(int boxWidth, int boxHeight, int videoWidth, int videoHeight) {
		// With no known video size (0 or negative), the whole box is used unscaled.
		if (videoWidth <= 0 || videoHeight <= 0) {
			return new int[] { boxWidth, boxHeight };
		}
		// The products are widened to long so that large sizes cannot overflow. The box is wider
		// in shape than the video when boxW·videoH > boxH·videoW, so height is the limit. For
		// example, box 1080×1920 and video 1280×720: 777600 is not greater than 2457600, so width
		// is the limit and the result is {1080, 1080·720/1280 = 607}.
		if ((long) boxWidth * videoHeight > (long) boxHeight * videoWidth) {
			return new int[] { boxHeight * videoWidth / videoHeight, boxHeight };
		}
		return new int[] { boxWidth, boxWidth * videoHeight / videoWidth };
	}

	/** "mm:ss", or "h:mm:ss" from an hour on. */
	public static String formatDuration(long ms) {
		// Milliseconds are truncated to whole seconds, so 65999 ms shows as "01:05".
		long s = ms / 1000;
		if (s >= 3600) {
			// For example, 3725000 ms is 3725 s, which gives "1:02:05". The minutes are taken mod
			// 60 because the hours are shown on their own.
			return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
		}
		return String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
	}

	public static boolean isNetWorkStream(String url) {
		return url != null && url.contains("://") && !url.startsWith("file://");
	}

	/** "WIFI", "2G", "3G" or "4G" for the phone's connected network, else "". */
	public static String getNetworkType(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return "";
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return "WIFI";
		}
		// A connected network that is neither WiFi nor mobile, such as Ethernet, also gives "".
		if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return "";
		}
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
		case TelephonyManager.NETWORK_TYPE_GSM:
			return "2G";
		case TelephonyManager.NETWORK_TYPE_LTE:
		case TelephonyManager.NETWORK_TYPE_NR:
			return "4G";
		// Every mobile subtype not listed above, including unknown ones, is reported as 3G.
		default:
			return "3G";
		}
	}
}
