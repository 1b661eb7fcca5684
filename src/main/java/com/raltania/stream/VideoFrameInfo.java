/*
 * Describes one frame of the live stream for MediaPlayThread. Its start and end bound the frame's
 * packets. seqNo is the key in videoFrame and jumpRtpNo, and type 1 marks a frame that playback
 * can restart from.
 */
package com.raltania.stream;

/** One video frame of the live stream: its first and last packet numbers (end -1 while unknown). */
public class VideoFrameInfo {
	private int start;
	/**
	 * While it is -1, MediaPlayThread takes one before the next frame's start as the end.
	 */
	private int end = -1;
	private int seqNo;
	/** 1 I-frame, 2 other */
	private int type;

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getEnd() {
		return end;
	}

	public void setEnd(int end) {
		this.end = end;
	}

	public int getSeqNo() {
		return seqNo;
	}

	public void setSeqNo(int seqNo) {
		this.seqNo = seqNo;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
