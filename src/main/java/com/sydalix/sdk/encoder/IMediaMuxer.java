/*
 * Declares a muxer contract: register tracks by MediaFormat, start and stop with a started query,
 * and write samples described by MediaCodec.BufferInfo.
 */
package com.sydalix.sdk.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public interface IMediaMuxer{
	
	int addTrack(MediaFormat mediaFormat);
	
	boolean isStarted();
	
	void stop();
	
	void writeSampleData(int trackIndex, ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo);
	
	boolean start();
}
