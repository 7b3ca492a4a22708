/*
 * Extends the basic track row with an action icon that reflects whether the track is in the shared
 * selection. A selected track shows one icon, and every view except the icon is dimmed to 0.4
 * alpha. An unselected track shows the other icon at full alpha. The selection is read on each
 * bind, so a rebind picks up changes to the collection.
 */
package com.vk.music.view.adapter;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;

import java.util.Collection;

import sova.x.R;
import sova.x.audio.MusicTrack;

public final class TrackActionBinder extends TrackBinder {
    /**
     * The action view is excluded by this id, so it stays at full alpha while the rest of the row
     * dims.
     */
    private final int[] actionIds = {R.id.audio_action};
    private final sova.x.functions.Action<View> dimAction = new sova.x.functions.Action<View>() {
        @Override
        public final void accept(View view) {
            view.setAlpha(0.4f);
        }
    };

    private final sova.x.functions.Action<View> showAction = new sova.x.functions.Action<View>() {
        @Override
        public final void accept(View view) {
            view.setAlpha(1f);
        }
    };
    /**
     * Membership is checked with the collection's contains, so it follows MusicTrack equality.
     */
    private final Collection<MusicTrack> selected;

    public TrackActionBinder(@NonNull Collection<MusicTrack> selected) {
        this.selected = selected;
    }

    @Override
    @NonNull
    public final ViewList createHolder(@NonNull View itemView) {
        // The action view is added after the three base views, so bind reaches it with the first
        // next() after super.bind.
        return super.createHolder(itemView)
                .add(itemView.findViewById(R.id.audio_action));
    }

    @Override
    public final void bind(@NonNull ViewList viewList, @NonNull MusicTrack track, int position) {
        super.bind(viewList, track, position);

        //настраиваем множественный выбор треков
        if (selected.contains(track)) {
            //добавлен
            ((ImageView)viewList.next()).setImageResource(R.drawable.ic_add_24);
            // forEachExcept walks the whole list regardless of the iterator. Setting alpha in both
            // branches undoes the dimming left on a recycled row.
            viewList.forEachExcept(actionIds, dimAction);
        } else {
            //не добавлен
            ((ImageView)viewList.next()).setImageResource(R.drawable.picker_ic_close_24);
            viewList.forEachExcept(actionIds, showAction);
        }
    }
}
