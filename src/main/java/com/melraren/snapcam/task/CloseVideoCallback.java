/*
 * One no-argument hook; the implementer decides what closing involves.
 */
package com.melraren.snapcam.task;

/**
 * Called by a live-view fragment when its panel is closed.
 */
public interface CloseVideoCallback {

	void close();
}
