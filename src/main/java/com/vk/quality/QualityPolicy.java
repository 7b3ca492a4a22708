package com.vk.quality;

import sova.app.cache.TimeFormatter;

/**
 * Which video quality a player may pick now: an adaptive stream when one is preferred, else the
 * best file up to the screen's limit (quality levels as in TimeFormatter: 2 = 240p ... 8 = 2160p).
 */
public final class QualityPolicy {
    public final boolean preferStream;
    public final int maxQuality;

    private QualityPolicy(boolean preferStream, int maxQuality) {
        this.preferStream = preferStream;
        this.maxQuality = maxQuality;
    }

    public static QualityPolicy get(boolean preferStream) {
        return new QualityPolicy(preferStream, TimeFormatter.getMaxVideoQuality());
    }
}
