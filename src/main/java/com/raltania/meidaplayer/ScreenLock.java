/*
 * Keeps the screen fully awake and controls screen orientation for an activity. The constructor
 * creates the wake lock and applies the rotation setting at once. onResume and onPause acquire and
 * release that lock, so they are meant to be called in matching pairs from the activity lifecycle.
 */
package com.raltania.meidaplayer;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.PowerManager;

public class ScreenLock {

	private boolean canRotate = true;

	protected static final String TAG = "screenlock";

	private Context context;

	private PowerManager.WakeLock wakeLock;

	public ScreenLock(boolean canRotate, Context context) {
		this.canRotate = canRotate;
		this.context = context;
		PowerManager powerManager = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,
				"My Lock");
		setCanRotate(canRotate);
	}

	public boolean isCanRotate() {
		return canRotate;
	}

	/**
	 * The context is cast to Activity here, so it must be one. Passing false locks the current
	 * orientation, and true lets the sensor choose between the two landscape orientations.
	 */
	public void setCanRotate(boolean canRotate) {
		this.canRotate = canRotate;
		if (!canRotate) {
			((Activity) context)
					.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		} else {
			((Activity) context)
					.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
	}

	public void onResume() {
		wakeLock.acquire();
	}

	public void onPause() {
		wakeLock.release();
	}
}
