/*
 * Displays one mask in the picker list. On each bind it loads the thumbnail and sets alpha,
 * enabled state and overlays from the selection, availability, intrigue and compatibility checks.
 * Clicks reach the adapter's listener only for masks the device can run.
 */
package com.vk.masks;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vk.dto.masks.Mask;
import com.vk.extensions.ViewKt;
import com.vk.imageloader.ImageSize;
import com.vk.imageloader.view.VKImageView;

import com.vk.stories.masks.MasksAdapter;

import sova.x.R;

/**
 * Вью-холдер маски.
 * Нужен для того, чтобы неактивные маски показывать тусклее.
 */
public final class MaskViewHolder extends RecyclerView.ViewHolder {

    /**
     * Shared by every holder; getInstance creates the manager on first use, which also initialises
     * the camera utilities.
     */
    private static final MaskManager manager = MaskManager.getInstance();

    private final VKImageView imageView;
    private final View unsupportedView;
    private final View selectedBackgroundView;
    private final View intrigueView;
    private final View newView;

    private Mask mask;

    public MaskViewHolder(Context context, ViewGroup parent, final MasksAdapter adapter) {
        super(LayoutInflater.from(context).inflate(R.layout.layout_mask, parent, false));

        ViewKt.setGuardedClickListener(itemView, new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Reads the mask set by the latest bind. Unavailable masks are ignored here even
                // when the item is enabled, e.g. a selected but unsupported mask.
                if (MaskManager.isAvailable(mask))
                    adapter.getListener().onMaskSelected(mask.getSectionId(), mask);
            }
        });

        imageView = (VKImageView) itemView.findViewById(R.id.iv_image);
        imageView.forceHasOverlappingRendering(false);
        unsupportedView = itemView.findViewById(R.id.view_unsupported);
        selectedBackgroundView = itemView.findViewById(R.id.view_selected_bg);
        intrigueView = itemView.findViewById(R.id.view_intrigue);
        newView = itemView.findViewById(R.id.view_new);
    }

    /**
     * Привязывание модели виджета
     */
    public final void bind(Mask mask, boolean selected) {
        // Stored for the click listener, which reads it when the click happens rather than when
        // the listener was created.
        this.mask = mask;
        // Loads the thumbnail whose width is closest to the very-small size.
        imageView.load(mask.getImage().findClosestByWidth(ImageSize.VERY_SMALL.getSize()).getUrl(), ImageSize.VERY_SMALL);
        // A selected mask is shown at full alpha and enabled, whatever this holder showed before.
        if (selected) {
            imageView.setAlpha(1f);
            itemView.setEnabled(true);
            selectedBackgroundView.setBackgroundResource(R.drawable.bg_stories_replied_card_active);
            unsupportedView.setVisibility(View.INVISIBLE);
            intrigueView.setVisibility(View.INVISIBLE);
            newView.setVisibility(View.INVISIBLE);
        } else {
            selectedBackgroundView.setBackgroundResource(R.drawable.bg_stories_replied_card);
            // The new badge can appear only on unselected masks; selection always hides it.
            newView.setVisibility(mask.isNew() ? View.VISIBLE : View.INVISIBLE);

            boolean available = MaskManager.isAvailable(mask);

            // Usable masks are shown at full alpha with no overlay. The later branches dim
            // intrigue masks and masks with an unmet dependency but keep them clickable, and
            // disable everything else.
            if (available && !mask.isIntrigue() && manager.isCompatible(mask)) {
                imageView.setAlpha(1f);
                itemView.setEnabled(true);
                unsupportedView.setVisibility(View.INVISIBLE);
                intrigueView.setVisibility(View.INVISIBLE);
            } else if (available && mask.isIntrigue()) {
                imageView.setAlpha(0.3f);
                itemView.setEnabled(true);
                unsupportedView.setVisibility(View.INVISIBLE);
                intrigueView.setVisibility(View.VISIBLE);
            } else if (available && mask.hasDependency() && !manager.isCompatible(mask)) {
                imageView.setAlpha(0.3f);
                itemView.setEnabled(true);
                unsupportedView.setVisibility(View.INVISIBLE);
                intrigueView.setVisibility(View.VISIBLE);
            } else {
                imageView.setAlpha(0.3f);
                itemView.setEnabled(false);
                unsupportedView.setVisibility(View.VISIBLE);
                intrigueView.setVisibility(View.INVISIBLE);
            }
        }
    }
}
