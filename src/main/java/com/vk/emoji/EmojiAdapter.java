/*
 * Feeds a RecyclerView one flat list of rows. An optional recent block comes first, made of a
 * header and up to two rows of recent emojis. After it, each emoji set appears as a header
 * followed by its emojis. getEmojiAt maps a position back to an emoji string and returns null for
 * headers, and that null decides the view type, the full-span rows and how a row is bound.
 * setOffsets holds each set's header position after the recent block, so a binary search finds
 * headers and their set index. reload must be called again to refresh the recent block.
 */
package com.vk.emoji;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;

final class EmojiAdapter extends RecyclerView.Adapter
        implements EmojiRecyclerView.FullSpanChecker, EmojiHeaderPolicy {

    private final Context context;
    private final EmojiRecyclerView recyclerView;
    private final EmojiClickListener listener;
    private final ArrayList<String> recent = new ArrayList<>();
    private final ArrayList<String[]> emojiSets;
    /**
     * Header position of each set, counted from just after the recent block; the values ascend, so
     * Arrays.binarySearch works on them.
     */
    private final int[] setOffsets;
    private final int totalEmojiCount;

    private final int emojiSetCount;

    /**
     * Replacing this or the typeface later only reaches holders created afterwards, because
     * onCreateViewHolder passes the current values into new holders.
     */
    private EmojiSelectListener clickListener;
    private Typeface typeface;

    public EmojiAdapter(Context context, EmojiRecyclerView recyclerView,
            EmojiClickListener listener, EmojiSelectListener clickListener, Typeface typeface) {
        this.context = context;
        this.recyclerView = recyclerView;
        this.listener = listener;
        this.clickListener = clickListener;
        this.typeface = typeface;

        emojiSets = EmojiData.sets;
        emojiSetCount = emojiSets.size();

        // each set starts with a header, so header positions are shifted by the set index
        int totalEmojis = 0;
        setOffsets = new int[emojiSetCount];
        for (int i = 0; i < emojiSets.size(); i++) {
            // Adding i counts the headers before set i. For example, sets of lengths 3 and 5 give
            // offsets 0 and 4, so set 1's emojis sit at 5..9, and there are 8 emojis and 10 rows
            // in all.
            setOffsets[i] = totalEmojis + i;
            totalEmojis += emojiSets.get(i).length;
        }
        totalEmojiCount = totalEmojis;

        reload();
    }

    public final void setClickListener(EmojiSelectListener clickListener) {
        this.clickListener = clickListener;
    }

    public final void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public final void reload() {
        // Caps the recent block at two full rows; a span count of 8 keeps at most 16 recent emojis
        // and drops the rest.
        final int size = 2 * recyclerView.getSpanCount();
        recent.clear();
        final String[] recentEmojis = listener.getRecentEmojis();
        for (int i = 0; i < Math.min(recentEmojis.length, size); i++) {
            recent.add(recentEmojis[i]);
        }
        notifyDataSetChanged();
    }

    // item listener

    @Override
    public final boolean isFullSpan(int position) {
        // headers take the whole row
        return getItemViewType(position) == 0;
    }

    // view holders

    @Override
    public final int getItemViewType(int position) {
        // A null from getEmojiAt marks a header, so header rows get view type 0 and full span.
        if (getEmojiAt(position) == null) {
            return 0; // header
        } else {
            return 1; // emoji
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            return new EmojiHeaderHolder(context, typeface);
        } else {
            return new EmojiItemHolder(context, listener, clickListener);
        }
    }

    @Override public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final EmojiBaseHolder emojiHolder = (EmojiBaseHolder) viewHolder;
        // The exact class is compared, so only EmojiItemHolder itself is bound as an item; every
        // other holder is treated as a header.
        if (emojiHolder.getClass() == EmojiItemHolder.class) {
            ((EmojiItemHolder) emojiHolder).bind(getEmojiAt(position));
        } else {
            final EmojiHeaderHolder headerHolder = (EmojiHeaderHolder) emojiHolder;
            final int titleResId;
            final Resources resources = context.getResources();

            final int recentCount = getRecentCount();
            // With a recent block, position 0 is its header. Without one, position 0 goes to the
            // search below and matches set 0's offset of 0.
            if (position == 0 && recentCount > 0) {
                titleResId = EmojiResIds.strings.emoji_frequently_used;
            } else {
                position = position - recentCount;
                // The result is non-negative only when the position is exactly a set header, and
                // it then gives the set index that picks the title; set indices above 8 reuse the
                // generic emoji title.
                int index = Arrays.binarySearch(setOffsets, position);
                if (index >= 0) {
                    switch (index) {
                        case 0: {
                            titleResId = EmojiResIds.strings.emoji_emojis;
                            break;
                        }
                        case 1: {
                            titleResId = EmojiResIds.strings.emoji_gestures_and_people;
                            break;
                        }
                        case 2: {
                            titleResId = EmojiResIds.strings.emoji_symbols;
                            break;
                        }
                        case 3: {
                            titleResId = EmojiResIds.strings.emoji_animals_and_plants;
                            break;
                        }
                        case 4: {
                            titleResId = EmojiResIds.strings.emoji_food_and_drink;
                            break;
                        }
                        case 5: {
                            titleResId = EmojiResIds.strings.emoji_sport_and_activity;
                            break;
                        }
                        case 6: {
                            titleResId = EmojiResIds.strings.emoji_travels_and_transport;
                            break;
                        }
                        case 7: {
                            titleResId = EmojiResIds.strings.emoji_objects;
                            break;
                        }
                        case 8: {
                            titleResId = EmojiResIds.strings.emoji_flags;
                            break;
                        }
                        default: {
                            titleResId = EmojiResIds.strings.emoji_emojis;
                            break;
                        }
                    }
                } else {
                    // Reached when a header holder is bound at a position that matches no set
                    // header offset.
                    throw new RuntimeException("Invalid emoji set");
                }
            }

            headerHolder.bindTitle(resources.getString(titleResId));
        }
    }

    // others

    @Override
    public final int getItemCount() {
        // Each set adds its emojis plus one header, and the recent count already includes its own
        // header.
        return totalEmojiCount + emojiSetCount + getRecentCount();
    }

    @Override
    public final int getPositionForScroll(float progress) {
        // Maps a progress fraction in 0..1 to a header position. For example, with recent emojis
        // and 9 sets there are 10 sections, and progress 0.5 gives (int)(9 * 0.5) = 4, which is
        // set 3's offset plus the recent count.
        final boolean hasRecent = recent.size() > 0;
        final int offsets = hasRecent ? setOffsets.length + 1 : setOffsets.length;
        final int scrollIndex = (int) ((offsets - 1) * progress);
        if (scrollIndex == 0 && hasRecent) {
            return 0;
        }
        return getRecentCount() + setOffsets[scrollIndex - (hasRecent ? 1 : 0)];
    }

    private int getRecentCount() {
        // Zero when there are no recent emojis, so no empty recent header is shown.
        return recent.size() == 0 ? 0 : recent.size() + 1; // to take account of header
    }

    private String getEmojiAt(int position) {
        if (position == 0) {
            // the first position is always a header
            return null;
        } else {
            final int recentCount = getRecentCount();
            if (position < recentCount) {
                // Positions 1..recent.size() map to list indices 0..recent.size()-1.
                return recent.get(position - 1); // to take account of header
            } else {
                position = position - recentCount;
            }
            if (Arrays.binarySearch(setOffsets, position) >= 0) {
                return null;
            }
            // Scans from the last set down to the first header that lies before the position. With
            // offsets 0 and 4, position 6 picks set 1 and index 6 - 4 - 1 = 1.
            for (int i = setOffsets.length - 1; i >= 0; i--) {
                if (position > setOffsets[i]) {
                    final int j = position - setOffsets[i] - 1;
                    return emojiSets.get(i)[j];
                }
            }
            return null;
        }
    }
}
