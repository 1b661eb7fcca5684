/*
 * Two stateless helpers: one tells a file's kind from its extension, the other quickly checks
 * whether the live stream answers.
 */
package com.melraren.ion.utils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class Utils {
	private static final List<String> IMAGES = Arrays.asList("jpg", "jpeg", "png", "bmp", "gif");
	private static final List<String> VIDEOS = Arrays.asList("mp4", "mov", "avi", "3gp", "mkv");

	/** "image" or "video" by the name's extension, else "". */
	public static String getMIMEType(String fileName) {
		// Takes the text after the last dot and lower-cases it, so "IMG.JPG" gives "jpg" and then
		// "image". A name without a dot is used whole, so "README" gives "".
		String end = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ENGLISH);
		if (IMAGES.contains(end)) {
			return "image";
		}
		if (VIDEOS.contains(end)) {
			return "video";
		}
		return "";
	}

	/** True when the ION camera's live stream (Const.liveUrl()) answers. */
	public static boolean checkOpenUvc() {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(Const.liveUrl()).openConnection();
			conn.setConnectTimeout(500);
			conn.setReadTimeout(500);
			// Only a 200 answer within the 500 ms limits counts; any exception means false.
			return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
