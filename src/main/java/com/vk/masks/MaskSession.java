package com.vk.masks;

import android.os.SystemClock;

import com.vk.dto.masks.Mask;

import sova.x.data.StatsTracker;

/**
 * One stay in the story camera with masks, for the statistics: a mask put on (and how long it was
 * worn when it is taken off or the editor opens), mask downloads finished, failed or cancelled.
 */
public final class MaskSession {
    private String appliedMaskId;
    private int appliedSectionId;
    private long appliedAt;

    private MaskSession() {
    }

    public static MaskSession create() {
        return new MaskSession();
    }

    public void onMaskApplied(int sectionId, String maskId) {
        onMaskCleared();
        appliedMaskId = maskId;
        appliedSectionId = sectionId;
        appliedAt = SystemClock.elapsedRealtime();
        StatsTracker.event("masks_mask_applied").put("mask_id", maskId).put("section_id", sectionId).send();
    }

    /** The mask worn is taken off: how long it was on is reported. */
    public void onMaskCleared() {
        if (appliedMaskId == null) {
            return;
        }
        StatsTracker.event("masks_mask_used").put("mask_id", appliedMaskId).put("section_id", appliedSectionId)
                .put("duration", (SystemClock.elapsedRealtime() - appliedAt) / 1000).send();
        appliedMaskId = null;
    }

    /** A story was taken with the mask on. */
    public void onEditorOpened() {
        if (appliedMaskId != null) {
            StatsTracker.event("masks_mask_story").put("mask_id", appliedMaskId).send();
            StatsTracker.event("masks_mask_used").put("mask_id", appliedMaskId).put("section_id", appliedSectionId)
                    .put("duration", (SystemClock.elapsedRealtime() - appliedAt) / 1000).send();
        }
    }

    /** Back to the camera: the mask worn counts from now. */
    public void onEditorClosed() {
        if (appliedMaskId != null) {
            appliedAt = SystemClock.elapsedRealtime();
        }
    }

    public void onDownloaded(Mask mask) {
        StatsTracker.event("masks_download").put("mask_id", mask.getId()).put("result", "ok").send();
    }

    public void onDownloadFailed(Mask mask) {
        StatsTracker.event("masks_download").put("mask_id", mask.getId()).put("result", "error").send();
    }

    public void onDownloadCancelled(Mask mask) {
        if (mask != null) {
            StatsTracker.event("masks_download").put("mask_id", mask.getId()).put("result", "cancel").send();
        }
    }
}
