/*
 * Supplies the overlay bitmap laid over story video frames. When the editor's stickers report no
 * animation frame duration, it hands out the editor's finished overlay bitmap. Otherwise, reported
 * as isFlipped, it renders the drawing and sticker states into its own buffer, refreshing at most
 * once per frame duration. The editor is held weakly and used again only by clearStickers.
 */
package com.vk.stories;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;

import com.vk.attachpicker.drawing.DrawingRenderer;
import com.vk.attachpicker.drawing.DrawingState;
import com.vk.attachpicker.stickers.Sticker2;
import com.vk.attachpicker.stickers.StickersState;
import com.vk.media.FrameSource;
import com.vk.media.MediaUtils;
import com.vk.stories.editor.BaseStoryEditorView;

import java.lang.ref.WeakReference;

public final class StoryOverlayRenderer extends FrameSource.BitmapConverter {
    private Bitmap overlayBitmap;
    private int frameDurationMs;
    private DrawingRenderer drawing;
    private DrawingState drawingState;
    private StickersState stickerState;
    private long lastFrameTime = 0;
    private DrawingRenderer.BitmapCanvas drawingBuffer;
    private WeakReference<BaseStoryEditorView> editorRef;
    private final boolean mirrored;

    public StoryOverlayRenderer(BaseStoryEditorView view) {
        editorRef = view != null ? new WeakReference<>(view) : null;
        mirrored = view.isMirrored();
        // Zero when there is no stickers view, which selects the static-bitmap mode; a positive
        // value implies the stickers view exists, so the else branch can use it.
        frameDurationMs = view.getStickersView() != null ? view.getStickersView().getAnimationFrameDurationMs(): 0;
        if(!isFlipped()) {
            overlayBitmap = view.getOverlayBitmap();
        } else {
            view.getStickersView().prepareForRendering();
            MediaUtils.FrameSize frameSize = view.getOverlaySize(BaseStoryEditorView.getAspectRatio());
            drawingBuffer = new DrawingRenderer.BitmapCanvas(frameSize.getWidth(), frameSize.getHeight());
            drawing = new DrawingRenderer(drawingBuffer.bitmap);
            drawingState = view.getDrawingView().getDrawingStateCopy();
            stickerState = view.getStickersView().getDrawingStateCopy();
        }
    }

    @Override
    public final boolean hasAlpha() {
        // Animated mode always reports alpha because its buffer is cleared to transparent before
        // each redraw.
        return overlayBitmap != null || isFlipped();
    }

    @Override
    public final boolean isFlipped() {
        return frameDurationMs > 0;
    }

    @Override
    public final Bitmap getBitmap() {
        if (!isFlipped()) {
            return overlayBitmap;
        }

        // the overlay is redrawn at most once per animation frame
        final long now = System.currentTimeMillis();
        // E.g. with 40 ms frames, a redraw at 1000 serves the same buffer at 1030 and redraws at
        // 1040; lastFrameTime starts at 0, so the first call always draws.
        if (now - lastFrameTime < frameDurationMs) {
            return this.drawingBuffer.bitmap;
        }

        // Clearing with CLEAR mode wipes the previous frame so strokes and stickers do not pile
        // up.
        drawingBuffer.canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        lastFrameTime = now;

        drawingState.setSize(drawingBuffer.width, drawingBuffer.height);
        drawing.render(drawingState);

        // Stickers are drawn after the drawing layer, so they appear on top of it.
        stickerState.setCanvasSize(drawingBuffer.width, drawingBuffer.height);
        stickerState.draw(drawingBuffer.canvas);

        return drawingBuffer.bitmap;
    }

    /** The overlay goes on a mirrored video (the editor's isMirrored). */
    public final boolean isMirrored() {
        return mirrored;
    }

    public final void clearStickers() {
        // The editor may have been collected; then nothing is cleared.
        if(editorRef.get() != null) {
            editorRef.get().getStickersView().setSelectedSticker((Sticker2) null);
        }
    }
}
