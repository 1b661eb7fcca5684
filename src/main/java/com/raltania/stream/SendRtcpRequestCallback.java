/*
 * Lets ManageDataThread ask the camera for lost packet numbers without knowing how the request is
 * sent.
 */
package com.raltania.stream;

import java.util.List;

/** Asks the camera to send the given packet numbers again. */
public interface SendRtcpRequestCallback {
	void send(List<Integer> rtcpList);
}
