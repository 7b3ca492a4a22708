/*
 * Shows a grid of emoji with a fast scroller drawn over it, and keeps the recently tapped emoji in
 * the default shared preferences. The adapter gets this view as its EmojiClickListener, so each
 * tap updates the stored recent list and the adapter can read it back through getRecentEmojis.
 * When the list reports a new span count, the adapter rebuilds its rows. Callers can swap the
 * outside listener, the colours and the top offsets at any time.
 */
package com.vk.emoji;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * The emoji page of the keyboard: the recently used emoji (kept in the preferences, newest first,
 * up to 40), then every set under its title, with a fast scroller at the side. A tap tells the
 * keyboard listener.
 */
public class EmojiKeyboardView extends FrameLayout implements EmojiClickListener {

    private static final String RECENT_KEY = "emoji_recent";
    private static final int RECENT_MAX = 40;

    private final EmojiRecyclerView list;
    private final EmojiAdapter adapter;
    private final FastScroller fastScroller;
    private final SharedPreferences prefs;
    /**
     * Starts as NONE, and setEmojiKeyboardListener replaces null with NONE, so the adapter never
     * holds a null listener.
     */
    private EmojiSelectListener keyboardListener = EmojiSelectListener.NONE;

    public EmojiKeyboardView(Context context) {
        super(context);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        list = new EmojiRecyclerView(context);
        list.setLayoutManager(new GridLayoutManager(context, 1));
        list.setClipToPadding(false);
        // At this point keyboardListener is still NONE; a later setEmojiKeyboardListener hands the
        // adapter the real one.
        adapter = new EmojiAdapter(context, list, this, keyboardListener, null);
        // The adapter tells the list which rows take the full width of the grid.
        list.setFullSpanChecker(adapter);
        list.setSpanCountListener(new EmojiRecyclerView.SpanCountListener() {
            @Override
            public void onSpanCountChanged() {
                adapter.reload();
            }
        });
        list.setAdapter(adapter);
        // The fast scroller is added after the list, so FrameLayout draws it on top and offers it
        // touches first.
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        fastScroller = new FastScroller(context);
        fastScroller.attachRecyclerView(list, adapter);
        addView(fastScroller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setHeadersTypeface(Typeface typeface) {
        adapter.setTypeface(typeface);
    }

    public void setEmojiKeyboardListener(EmojiSelectListener listener) {
        keyboardListener = listener != null ? listener : EmojiSelectListener.NONE;
        adapter.setClickListener(keyboardListener);
    }

    public void setOnScrollListener(RecyclerView.OnScrollListener listener) {
        if (listener != null) {
            // Each call adds one more listener and none is removed; null is ignored.
            list.addOnScrollListener(listener);
        }
    }

    public void setFastScrollBarColor(int color) {
        fastScroller.setTrackColor(color);
    }

    public void setFastScrollHandleColor(int color) {
        fastScroller.setHandleColor(color);
    }

    /** listTop: room above the list's first row; scrollerTop: where the fast scroller's track starts. */
    public void setTopOffset(int listTop, int scrollerTop) {
        // With clipToPadding off, rows still scroll up into the padded area above the first row.
        list.setPadding(list.getPaddingLeft(), listTop, list.getPaddingRight(), list.getPaddingBottom());
        FastScroller.TOP_OFFSET.set(fastScroller, scrollerTop);
        fastScroller.invalidate();
    }

    public FastScroller getFastScroller() {
        return fastScroller;
    }

    /** Back to the top with the recent emoji read again. */
    public void reset() {
        // Reload first so the recent row shows what the preferences hold now, then jump to the
        // top.
        adapter.reload();
        list.scrollToPosition(0);
    }

    @Override
    public void onEmojiClick(String emoji) {
        // The tapped emoji goes first and any earlier copy of it is skipped. For example, stored
        // [a, b, c] and a tap on b gives [b, a, c]; with 40 stored, a new emoji keeps itself plus
        // the first 39 old ones, dropping the oldest.
        ArrayList<String> recent = new ArrayList<>();
        recent.add(emoji);
        for (String e : getRecentEmojis()) {
            if (!e.equals(emoji) && recent.size() < RECENT_MAX) {
                recent.add(e);
            }
        }
        // The list is stored as one newline-joined string; apply() writes it without waiting.
        prefs.edit().putString(RECENT_KEY, TextUtils.join("\n", recent)).apply();
    }

    @Override
    public String[] getRecentEmojis() {
        String stored = prefs.getString(RECENT_KEY, "");
        // An empty string would split into one blank entry, so it yields an empty array instead.
        return TextUtils.isEmpty(stored) ? new String[0] : stored.split("\n");
    }
}
