/*
 * Static shared state of one live stream. The packet receiver fills rtpNoMap and videoFrame.
 * ManageDataThread moves calRtpNo forward and records resend requests in lostSeqNo.
 * MediaPlayThread moves playRtpNo forward, removing played packets and frames and recording them
 * in jumpRtpNo. A value of -1 in calRtpNo or playRtpNo means the state has been reset, and both
 * threads wait until MediaPlayThread sets a new start.
 */
package com.raltania.stream;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * State of the live stream, shared by the receiving loop of the camera fragment,
 * {@link ManageDataThread} and {@link MediaPlayThread}. Packet and frame numbers are 16 bits.
 */
public class ApplicationConst {
	/**
	 * Both thread loops test this once per pass, so clearing it ends them only after their current
	 * wait returns.
	 */
	public static volatile boolean threadRun = false;
	/** packet number -> packet as received (header included) */
	public static Map<Integer, byte[]> rtpNoMap = new ConcurrentHashMap<Integer, byte[]>();
	/** frame number -> frame; its methods lock the map, so readers may iterate it under its lock */
	public static HashMap<Integer, VideoFrameInfo> videoFrame = new HashMap<Integer, VideoFrameInfo>() {
		// Each override locks the map object itself, which is the same monitor MediaPlayThread
		// holds while it iterates values(), so a put cannot change the map during that scan.
		@Override
		public synchronized VideoFrameInfo get(Object key) { return super.get(key); }
		@Override
		public synchronized VideoFrameInfo put(Integer key, VideoFrameInfo value) { return super.put(key, value); }
		@Override
		public synchronized boolean containsKey(Object key) { return super.containsKey(key); }
		@Override
		public synchronized VideoFrameInfo remove(Object key) { return super.remove(key); }
		@Override
		public synchronized void clear() { super.clear(); }
	};
	/** frame number -> first packet number, of the frames already played or dropped */
	public static Map<Integer, Integer> jumpRtpNo = new ConcurrentHashMap<Integer, Integer>();
	/** lost packet number -> the highest packet number when it was last asked for again */
	public static Map<Integer, Integer> lostSeqNo = new ConcurrentHashMap<Integer, Integer>();
	/** first packet number not yet received or given up */
	public static volatile int calRtpNo = -1;
	/** first packet number of the next frame to play */
	public static volatile int playRtpNo = -1;
	/**
	 * Read by MediaPlayThread.oldestIFrame as the newest packet number; -1 means no packet yet.
	 */
	public static volatile int maxRtpNo = -1;
}
