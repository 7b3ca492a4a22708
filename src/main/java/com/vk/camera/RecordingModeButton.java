/*
 * Shows a small image button that, when tapped, opens a single-choice dialog of recording modes
 * built from a fixed item list. Choosing an item runs its apply method. For plain items, apply
 * sets a true flag named after the label in the features preferences and sets the recording type
 * on the CameraControl. The static helpers read those flags and build the button's layout
 * parameters.
 */
package com.vk.camera;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import com.vk.camera.focus.CameraControl;
import com.vk.core.preference.Preference;
import com.vk.core.util.Screen;
import com.vk.media.recorder.RecorderBase;

import java.util.ArrayList;

import sova.x.R;
import sova.x.VKApplication;

public final class RecordingModeButton extends AppCompatImageView implements View.OnClickListener {

    private CameraControl cameraControl;
    private ArrayList<ModeItem> items = new ArrayList<>();

    public RecordingModeButton(final Context context, CameraControl cameraControl) {
        super(context);
        this.cameraControl = cameraControl;

        setImageResource(R.drawable.ic_bug_24);
        setColorFilter(0xFF0000FF, PorterDuff.Mode.SRC_IN);
        setScaleType(ScaleType.CENTER);
        setBackgroundResource(R.drawable.picker_white_ripple_unbounded);

        setOnClickListener(this);

        // The order here is the dialog order, with reset on top.
        items.add(new ResetModeItem());
        items.add(new ModeItem("ping-pong", RecorderBase.RecordingType.LOOP));
        items.add(new ModeItem("animations"));

        if (!TextUtils.isEmpty("")) {
            items.add(new LiveModeItem());
        }
    }

    @Override
    public final void onClick(View view) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(cameraControl.getContext());
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(cameraControl.getContext(), android.R.layout.select_dialog_singlechoice);
        for (ModeItem item : items) {
            adapter.add(item.label);
        }
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // The tapped row is mapped back by comparing labels, and the first match wins, so
                // two items sharing a label would both resolve to the first one.
                for (ModeItem i : items) {
                    if (i.label.equals(adapter.getItem(which))) {
                        i.apply();
                        break;
                    }
                }
            }
        });
        builder.show();
    }

    /**
     * False for an empty or null name. Otherwise returns the stored flag, which ModeItem.apply
     * sets and ResetModeItem clears.
     */
    public static boolean isFeatureEnabled(String name) {
        return !TextUtils.isEmpty(name) && Preference.getBoolean("features", name);
    }

    public static boolean isAppDebug() {
        return VKApplication.isEnabled();
    }

    private static final int BUTTON_SIZE = Screen.dp(48);
    /**
     * Yields a 48dp square at the top-start corner, inset 52dp (48 + 4) from the start edge and
     * 4dp from the top.
     */
    public static FrameLayout.LayoutParams createLayoutParams() {
        final FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(BUTTON_SIZE, BUTTON_SIZE, Gravity.TOP | Gravity.START);
        p.setMarginStart(Screen.dp(48 + 4));
        p.topMargin = Screen.dp(4);
        return p;
    }

    private class ModeItem {
        public final String label;
        public final RecorderBase.RecordingType recordingType;

        /**
         * A one-argument item records a flag but leaves the recording type at ORIGINAL, as the
         * animations entry does.
         */
        public ModeItem(String name) {
            this(name, RecorderBase.RecordingType.ORIGINAL);
        }

        public ModeItem(String name, RecorderBase.RecordingType recordingType) {
            this.label = name;
            this.recordingType = recordingType;
        }

        public void apply() {
            Preference.putBoolean("features", label, true);
            cameraControl.setRecordingType(recordingType);
        }
    }

    private final class LiveModeItem extends ModeItem {
        public LiveModeItem() {
            super("live", RecorderBase.RecordingType.LIVE);
        }

        @Override
        public final void apply() {
            // Acts as a toggle: a running live session is stopped. Otherwise the type switches to
            // LIVE and the streaming URL is set.
            if (cameraControl.isLive()) {
                cameraControl.stopLive();
            } else {
                cameraControl.setRecordingType(recordingType);
                cameraControl.setStreamingUrl("");
            }
        }
    }

    private final class ResetModeItem extends ModeItem {
        public ResetModeItem() {
            super("-= reset =-");
        }

        @Override
        public final void apply() {
            // Clears the flag of every listed item, its own label included, without changing the
            // recording type.
            for (ModeItem i : items) {
                Preference.putBoolean("features", i.label, false);
            }
        }
    }
}
