/*
 * Inflates the default camera header and routes a tap on the photo tile to onPhotoClick and a tap
 * on the video tile to onVideoClick.
 */
package com.vk.attachpicker.holder;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vk.attachpicker.adapter.CameraListener;

import sova.x.R;

/**
 * The gallery's leading row when it shows no camera: the photo and video capture tiles, handed to
 * the listener.
 */
public final class HeaderHolder extends RecyclerView.ViewHolder {

    public HeaderHolder(ViewGroup parent, final CameraListener listener) {
        // Inflated with attachToRoot false, as RecyclerView adds the row itself.
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.picker_layout_camera_header_default, parent, false));
        itemView.findViewById(R.id.fl_photo_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener is allowed: the tiles still show and taps do nothing.
                if (listener != null) listener.onPhotoClick();
            }
        });
        itemView.findViewById(R.id.fl_video_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onVideoClick();
            }
        });
    }
}
