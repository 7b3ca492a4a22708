/*
 * Fires the statistics addresses of one video showing. onPlay sends a start event the first time
 * and a resume event after that, and onPause sends a pause event. onProgress records the last
 * second and sends a play event for each quarter of the duration reached, each quarter at most
 * once, even when one call jumps past several.
 */
package sova.media;

import android.support.annotation.Nullable;

import sova.api.VideoFile;
import sova.x.data.StatisticSender;
import sova.x.statistics.Statistic;
import sova.x.statistics.StatisticUrl;

/**
 * Playback statistics of one video showing: an advertised video's statistics addresses fire on
 * start, pause, resume and at each quarter of the duration.
 */
public final class PlaybackStats {
    private final VideoFile video;
    @Nullable
    private final Statistic statistics;
    final int position;
    final int adId;
    final String sourceName;
    final String qoeToken;
    boolean preferStream;
    /** The last second reported; -1 after a seek or restart. */
    int lastSecond = -1;
    private boolean started;
    private int quarter;

    PlaybackStats(VideoFile video, @Nullable Statistic statistics, int position, int adId, String sourceName,
                  boolean preferStream, String qoeToken) {
        this.video = video;
        this.statistics = statistics;
        this.position = position;
        this.adId = adId;
        this.sourceName = sourceName;
        this.preferStream = preferStream;
        this.qoeToken = qoeToken;
    }

    public void onPlay() {
        send(started ? "video_resume" : "video_start");
        started = true;
    }

    public void onPause() {
        send("video_pause");
    }

    void onProgress(int second, int qualityIndex) {
        lastSecond = second;
        // A zero or negative duration would divide by zero below, so quarter events are skipped,
        // but lastSecond is still recorded.
        if (video.duration <= 0) {
            return;
        }
        // For example, with a duration of 100 and second 60, 240 / 100 gives 2, so from quarter 0
        // the loop sends video_play_25 and video_play_50; the cap of 4 stops a second past the end
        // from going beyond video_play_100.
        int reached = Math.min(4, second * 4 / video.duration);
        while (quarter < reached) {
            quarter++;
            send("video_play_" + quarter * 25);
        }
    }

    private void send(String type) {
        // With no statistics, every event is silently dropped.
        if (statistics != null) {
            for (StatisticUrl url : statistics.getStatisticByType(type)) {
                StatisticSender.send(url);
            }
        }
    }
}
