/*
 * Has the same progress and cancel methods as ActionSdcardCallback, without the no-argument
 * completion call.
 */
package com.melraren.snapcam.task;

/**
 * Progress of a single download from the camera's card (HttpMultipartRequest).
 */
public interface DownSignFileCallback {

	void updateData(long downSize, int fileSize);

	void updateData(int position);

	void cancel(int position);
}
