/*
 * Frames are pulled only while they are being asked for, and Remote.bitmap is the single slot
 * between the reader and drawImg. The reader overwrites the slot with each decoded frame, and
 * drawImg takes the frame and empties the slot, so a frame is returned at most once and null means
 * nothing new.
 */
package com.melraren.ion.utils;

import android.graphics.BitmapFactory;
import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * The ION camera's live view. A background thread reads the camera's MJPEG stream
 * (Const.liveUrl(): multipart parts, each with a Content-Length header) into Remote.bitmap while
 * frames are asked for; drawImg() hands out the newest frame once, without waiting.
 */
public class ImageSurfaceView {
	private static Thread reader;
	private static volatile long lastAsked;

	public Bitmap drawImg() {
		lastAsked = System.currentTimeMillis();
		synchronized (ImageSurfaceView.class) {
			// The class lock keeps two calls from starting two readers.
			if (reader == null || !reader.isAlive()) {
				reader = new Thread(new Runnable() {
					@Override
					public void run() {
						read();
					}
				});
				reader.setDaemon(true);
				reader.start();
			}
		}
		Bitmap frame = Remote.bitmap;
		Remote.bitmap = null;
		return frame;
	}

	private static boolean asked() {
		// Outside this 1000 ms window both loops end and the thread dies, so the next drawImg call
		// starts a new reader.
		return System.currentTimeMillis() - lastAsked < 1000;
	}

	@SuppressWarnings("deprecation")
	private static void read() {
		while (asked()) {
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) new URL(Const.liveUrl()).openConnection();
				conn.setConnectTimeout(500);
				conn.setReadTimeout(1000);
				DataInputStream in = new DataInputStream(new BufferedInputStream(conn.getInputStream()));
				int length = -1;
				String line;
				while (asked() && (line = in.readLine()) != null) {
					if (line.toLowerCase(Locale.ENGLISH).startsWith("content-length:")) {
						// 15 is the length of the header name with its colon, so "Content-Length:
						// 2048" gives 2048.
						length = Integer.parseInt(line.substring(15).trim());
					} else if (line.isEmpty() && length > 0) {
						byte[] jpeg = new byte[length];
						in.readFully(jpeg);
						Remote.bitmap = BitmapFactory.decodeByteArray(jpeg, 0, length);
						length = -1;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
			try {
				// After a dropped or failed stream, the reader waits half a second before
				// reconnecting.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
