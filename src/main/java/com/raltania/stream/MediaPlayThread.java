/*
 * Puts the live stream back into whole frames for the player. playFrame finds the frame that
 * starts at playRtpNo, takes its end from the frame itself or from the next frame's start, and
 * joins the payloads of its packets. It then sends or drops the frame, frees its packets and moves
 * playRtpNo past it. It returns false, so run waits up to 200 ms or until call, while the frame is
 * unknown, its end is unknown, or it lacks packets that may still be resent.
 */
package com.raltania.stream;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * Plays the live stream: from playRtpNo, joins the payloads of each whole frame in packet order and
 * sends the frame as one datagram to the local player (udp://@:8765). A frame that lacks packets the
 * camera will not send again (calRtpNo has passed it) is dropped, and so are the frames after it up
 * to the next I-frame.
 */
public class MediaPlayThread extends Thread {
	/** the port of the player's source udp://@:8765 */
	public static final int PLAYER_PORT = 8765;
	/** bytes before the payload in each packet */
	public static final int HEADER_LENGTH = 8;

	private final InetAddress address;
	private final DatagramSocket socket;
	private boolean wait;
	/**
	 * Set when a frame is dropped and cleared only when a whole I-frame is sent, so the P-frames
	 * between them are skipped.
	 */
	private boolean waitIFrame;

	public MediaPlayThread(InetAddress address, DatagramSocket socket) {
		this.address = address;
		this.socket = socket;
	}

	public synchronized boolean isWait() {
		return wait;
	}

	/** A new frame has begun, so the one before it may be whole. */
	public synchronized void call() {
		wait = false;
		notify();
	}

	@Override
	public void run() {
		try {
			while (ApplicationConst.threadRun) {
				if (!playFrame()) {
					synchronized (this) {
						wait = true;
						// The 200 ms limit makes the frame be checked again even if call never
						// comes.
						wait(200);
						wait = false;
					}
				}
			}
		} catch (InterruptedException e) {
			// stopped
		}
	}

	/** Sends or drops the frame at playRtpNo; false while it is not yet settled. */
	private boolean playFrame() {
		int start = ApplicationConst.playRtpNo;
		if (start < 0) {
			// the stream's state was reset while packets came (a new player screen): start at the oldest I-frame
			start = oldestIFrame();
			if (start < 0) {
				return false;
			}
			// calRtpNo is moved along with the play place, so ManageDataThread does not ask for
			// packets from before it.
			ApplicationConst.calRtpNo = start;
			ApplicationConst.playRtpNo = start;
		}
		VideoFrameInfo info = null;
		VideoFrameInfo next = null;
		synchronized (ApplicationConst.videoFrame) {
			// Picks the frame that starts exactly at start, and the nearest frame that starts
			// after it (less than half the range ahead).
			for (VideoFrameInfo f : ApplicationConst.videoFrame.values()) {
				int d = ManageDataThread.distance(start, f.getStart());
				if (d == 0) {
					info = f;
				} else if (d < 32768 && (next == null || d < ManageDataThread.distance(start, next.getStart()))) {
					next = f;
				}
			}
		}
		if (info == null || (info.getEnd() < 0 && next == null)) {
			return false;
		}
		// Without a known end, the frame runs to one before the next frame's start; for example,
		// start 500 and next 512 give end 511, and next 0 gives end 65535.
		int end = info.getEnd() >= 0 ? info.getEnd() : (next.getStart() - 1) & 0xffff;
		byte[] frame = new byte[0];
		boolean whole = true;
		for (int n = start; ; n = (n + 1) & 0xffff) {
			byte[] packet = ApplicationConst.rtpNoMap.get(n);
			if (packet == null) {
				// Once a packet is missing, no more payloads are appended, but the loop still runs
				// on to end.
				whole = false;
			} else if (whole) {
				frame = PacketUtils.Append(frame, Arrays.copyOfRange(packet, HEADER_LENGTH, packet.length));
			}
			if (n == end) {
				break;
			}
		}
		int cal = ApplicationConst.calRtpNo;
		// An incomplete frame is kept waiting while calRtpNo is unset, equal to end, or behind
		// end; it is dropped only when calRtpNo has moved past end, which means every missing
		// packet has been given up.
		if (!whole && (cal < 0 || ManageDataThread.distance(end, cal) == 0 || ManageDataThread.distance(end, cal) >= 32768)) {
			return false;
		}
		for (int n = start; ; n = (n + 1) & 0xffff) {
			ApplicationConst.rtpNoMap.remove(n);
			if (n == end) {
				break;
			}
		}
		ApplicationConst.videoFrame.remove(info.getSeqNo());
		ApplicationConst.jumpRtpNo.put(info.getSeqNo(), start);
		// The entry half the frame-number range away is dropped, so entries from before the last
		// wrap do not stay in the map.
		ApplicationConst.jumpRtpNo.remove((info.getSeqNo() + 32768) & 0xffff);
		ApplicationConst.playRtpNo = (end + 1) & 0xffff;
		// A frame is sent only if it is whole and either no drop is pending or it is an I-frame
		// (type 1).
		if (!whole || (waitIFrame && info.getType() != 1)) {
			waitIFrame = true;
		} else {
			waitIFrame = false;
			try {
				socket.send(new DatagramPacket(frame, frame.length, address, PLAYER_PORT));
			} catch (IOException e) {
				// A send failure loses only this frame; playRtpNo has already moved past it.
				e.printStackTrace();
			}
		}
		return true;
	}

	/** The first packet number of the oldest I-frame known; -1 if none. */
	private int oldestIFrame() {
		int max = ApplicationConst.maxRtpNo;
		int start = -1;
		if (max < 0) {
			return start;
		}
		synchronized (ApplicationConst.videoFrame) {
			for (VideoFrameInfo f : ApplicationConst.videoFrame.values()) {
				int d = ManageDataThread.distance(f.getStart(), max);
				// Keeps the type-1 frame that lies farthest behind max, among frames at most half
				// the range behind it.
				if (f.getType() == 1 && d < 32768 && (start < 0 || d > ManageDataThread.distance(start, max))) {
					start = f.getStart();
				}
			}
		}
		return start;
	}
}
