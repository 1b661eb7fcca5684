/*
 * Implementers must supply all four methods; StoragePhotoActivity's delete uses only the
 * no-argument completion and leaves the rest empty.
 */
package com.melraren.snapcam.task;

/**
 * Progress of a batch on the camera's card (HttpMultipartRequest): bytes of the running file,
 * one file done, every file deleted, one file aborted.
 */
public interface ActionSdcardCallback {

	void updateData(long downSize, int fileSize);

	void updateData(int position);

	void updateData();

	void cancel(int position);
}
