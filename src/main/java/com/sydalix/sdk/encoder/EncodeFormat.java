/*
 * Plain mutable holder for video size, audio channel and sample-rate settings, and bitrates.
 */
package com.sydalix.sdk.encoder;

public class EncodeFormat {
    public int width;
    public int height;
    public int channels;
    public int sampleRate;
    public int audioBitrate;
    public int videoBitrate;
}
