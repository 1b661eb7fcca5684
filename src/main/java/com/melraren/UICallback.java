/*
 * A single no-argument hook; the implementing activity decides what refreshing means.
 */
package com.melraren;

/**
 * Lets a camera fragment ask its activity to refresh (the ION fragment calls it on a WiFi change).
 */
public interface UICallback {

	void update();
}
