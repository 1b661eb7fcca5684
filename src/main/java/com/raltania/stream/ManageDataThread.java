/*
 * Finds gaps in the received packet numbers and asks for them again through
 * SendRtcpRequestCallback. run sleeps until call reports a new highest packet number, then
 * findLost scans from calRtpNo up to that number. Each request is recorded in lostSeqNo so the
 * same number is not asked for again until ASK_AGAIN newer packets have come. All comparisons go
 * through distance, so they keep working when the 16-bit numbers wrap.
 */
package com.raltania.stream;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches the received packet numbers and asks the camera, through the callback, for the ones that
 * are missing; a number still missing is asked for again, then given up, as newer packets come.
 */
public class ManageDataThread extends Thread {
	/** a lost packet is asked for again once this many newer packets have come */
	private static final int ASK_AGAIN = 64;
	/** and given up once this many have come */
	private static final int GIVE_UP = 3 * ASK_AGAIN;

	private final SendRtcpRequestCallback callback;
	/**
	 * Set by run before it sleeps and cleared by call; the loop around wait() sleeps again if it
	 * wakes while this is still set.
	 */
	private boolean wait;
	/**
	 * Written by call under the lock, then copied by run under the same lock before findLost runs
	 * without it.
	 */
	private int maxRtpNo;

	public ManageDataThread(int firstRtpNo, SendRtcpRequestCallback callback) {
		this.maxRtpNo = firstRtpNo;
		this.callback = callback;
	}

	public synchronized boolean isWait() {
		return wait;
	}

	/** A packet came; maxRtpNo is the highest number received. */
	public synchronized void call(int rtpNo, int maxRtpNo) {
		this.maxRtpNo = maxRtpNo;
		wait = false;
		notify();
	}

	@Override
	public void run() {
		try {
			while (ApplicationConst.threadRun) {
				int max;
				synchronized (this) {
					wait = true;
					while (wait) {
						wait();
					}
					max = maxRtpNo;
				}
				List<Integer> lost = findLost(max);
				if (!lost.isEmpty()) {
					callback.send(lost);
				}
			}
		} catch (InterruptedException e) {
			// stopped
		}
	}

	/**
	 * The missing numbers from calRtpNo (or the player's place, if that is further) to max that are due
	 * to be asked for; calRtpNo moves past the numbers received or given up.
	 */
	private List<Integer> findLost(int max) {
		List<Integer> lost = new ArrayList<Integer>();
		int cal = ApplicationConst.calRtpNo;
		if (cal < 0 || ApplicationConst.playRtpNo < 0) {
			return lost; // the stream's state was reset: MediaPlayThread sets the place first
		}
		// When playback is already ahead of cal (by less than half the number range), the packets
		// before it are no longer needed, so scanning starts at the play place.
		if (distance(cal, ApplicationConst.playRtpNo) < 32768) {
			cal = ApplicationConst.playRtpNo;
		}
		boolean settled = true;
		// The loop stops at max; if cal is already past max, distance is at least 32768 and
		// nothing is scanned.
		for (int n = cal; distance(n, max) < 32768; n = (n + 1) & 0xffff) {
			if (ApplicationConst.rtpNoMap.containsKey(n) || distance(n, max) >= GIVE_UP) {
				ApplicationConst.lostSeqNo.remove(n);
				if (settled) {
					// cal moves only across the unbroken run of settled numbers from the start.
					// For example, with cal 100, max 110 and only 105 missing, cal ends at 105
					// even though 106–110 arrived.
					cal = (n + 1) & 0xffff;
				}
			} else {
				settled = false;
				Integer asked = ApplicationConst.lostSeqNo.get(n);
				// Continuing that example, 105 is asked for with max 110 recorded. It is asked for
				// again once max reaches 174 (64 later), and it is given up when max reaches 297
				// (192 past 105).
				if (asked == null || distance(asked, max) >= ASK_AGAIN) {
					lost.add(n);
					ApplicationConst.lostSeqNo.put(n, max);
				}
			}
			if (n == max) {
				break;
			}
		}
		ApplicationConst.calRtpNo = cal;
		return lost;
	}

	/** How far b is after a, counting packet numbers round at 65536. */
	static int distance(int a, int b) {
		// The & 0xffff wraps the result into 0–65535; for example, distance(65530, 5) is 11. A
		// result of 32768 or more is read as b being before a.
		return (b - a) & 0xffff;
	}
}
