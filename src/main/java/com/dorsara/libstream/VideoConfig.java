/*
 * Mutable video settings that default to a bitrate of 2,000,000, 30 frames per second and an
 * I-frame interval of 2, with sizing and profile level starting as null.
 */
package com.dorsara.libstream;

import android.media.MediaCodecInfo;

@SuppressWarnings("unused")
public final class VideoConfig {
    public int bitrate;
    public float frameRate;
    public int iFrameInterval;
    public Streamer.Sizing sizing;
    public MediaCodecInfo.CodecProfileLevel profileLevel;

    public VideoConfig() {
        this.bitrate = 2000000;
        this.frameRate = 30f;
        this.iFrameInterval = 2;
        this.sizing = null;
        this.profileLevel = null;
    }
}
