package com.vk.attachpicker.analytics;

import com.vk.analytics.eventtracking.Event;
import com.vk.analytics.eventtracking.VkTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * What was used in the story editor (and the photo editor): the kind of story, its length, the stickers, unsourced
 * (picked) images, text stickers, drawing, crop, filter and auto enhance. Reports collect here and flush() sends
 * them as one "stories_editor" event.
 */
public final class EditorAnalytics {
    private static final EditorAnalytics INSTANCE = new EditorAnalytics();

    private String editorType;
    private int duration;
    private final ArrayList<String> stickers = new ArrayList<>();
    private boolean unsourced;
    private boolean textStickers;
    private boolean drawing;
    private boolean crop;
    private boolean filter;
    private boolean autoEnhance;
    private boolean finished;

    private EditorAnalytics() {
    }

    public static EditorAnalytics getInstance() {
        return INSTANCE;
    }

    public void setEditorType(String type) {
        this.editorType = type;
    }

    /** The story's length in seconds. */
    public void setDuration(int seconds) {
        this.duration = seconds;
    }

    public void reportStickers(List<String> sources, boolean editorFinished) {
        for (String source : sources) {
            if (!stickers.contains(source)) {
                stickers.add(source);
            }
        }
        finished |= editorFinished;
    }

    public void reportUnsourced(boolean editorFinished) {
        unsourced = true;
        finished |= editorFinished;
    }

    public void reportTextStickers(boolean editorFinished) {
        textStickers = true;
        finished |= editorFinished;
    }

    public void reportDrawing(boolean hasDrawing) {
        drawing |= hasDrawing;
    }

    /** The photo was cropped (applied), or the crop was only opened. */
    public void logCrop(boolean applied) {
        crop |= applied;
    }

    public void logFilter(boolean applied) {
        filter |= applied;
    }

    public void logAutoEnhance(boolean applied) {
        autoEnhance |= applied;
    }

    /** Sends what was collected and starts over. */
    public void flush() {
        VkTracker.INSTANCE.trackEvent(new Event.Builder().name("stories_editor")
                .addParam("type", editorType)
                .addParam("duration", duration)
                .addParam("stickers", android.text.TextUtils.join(",", stickers))
                .addParam("unsourced", unsourced)
                .addParam("text", textStickers)
                .addParam("drawing", drawing)
                .addParam("finished", finished)
                .addParam("crop", crop)
                .addParam("filter", filter)
                .addParam("auto_enhance", autoEnhance)
                .build());
        stickers.clear();
        unsourced = false;
        textStickers = false;
        drawing = false;
        crop = false;
        filter = false;
        autoEnhance = false;
        finished = false;
    }
}
