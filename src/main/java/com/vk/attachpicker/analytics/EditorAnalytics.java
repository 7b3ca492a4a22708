package com.vk.attachpicker.analytics;

import com.vk.analytics.eventtracking.Event;
import com.vk.analytics.eventtracking.VkTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * What was used in the story editor: the kind of story, its length, the stickers, unsourced
 * (picked) images, text stickers and drawing. Reports collect here and flush() sends them as one
 * "stories_editor" event.
 */
public final class EditorAnalytics {
    private static final EditorAnalytics INSTANCE = new EditorAnalytics();

    private String editorType;
    private int duration;
    private final ArrayList<String> stickers = new ArrayList<>();
    private boolean unsourced;
    private boolean textStickers;
    private boolean drawing;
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
                .build());
        stickers.clear();
        unsourced = false;
        textStickers = false;
        drawing = false;
        finished = false;
    }
}
