package com.vk.stickers;

import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.vk.core.util.AppContextHolder;
import com.vk.dto.stickers.StickerItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnimationConstantsTest {

    /**
     * The composer's keyboard: a tapped emoji goes to the composer, and the next time the emoji page
     * opens it heads the page as recently used.
     */
    @Test
    public void tappedEmojiReachesComposerAndRecents() {
        Application app = RuntimeEnvironment.getApplication();
        AppContextHolder.appContext = app;
        final List<String> typed = new ArrayList<>();
        AnimationConstants keyboard = new AnimationConstants(app);
        keyboard.setListener(new AnimationConstants.Listener() {
            @Override
            public void onEmojiClick(String emoji) {
                typed.add(emoji);
            }

            @Override
            public void onBackspaceClick() {
            }

            @Override
            public void onStickerClick(int stickerId, StickerItem stickerItem, String referrer) {
            }

            @Override
            public List<Integer> getForwardIds() {
                return Collections.emptyList();
            }
        });
        layout(keyboard);
        // The third emoji of the first set (no recent row yet).
        findEmoji(keyboard, 2).performClick();
        assertEquals(1, typed.size());

        keyboard.onEmojiInserted();
        keyboard.showPack(0);
        keyboard.setStickersEnabled(false);
        layout(keyboard);
        // The page starts with the recent row now: its header, then the emoji just typed.
        findEmoji(keyboard, 0).performClick();
        assertEquals(typed.get(0), typed.get(1));
    }

    /** Lays the view out at 1080x1200 (the keyboard tests of this package share it). */
    static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1200);
    }

    private static View findEmoji(View view, int index) {
        if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            int n = 0;
            for (int i = 0; i < list.getChildCount(); i++) {
                // Headers are text; the emoji cells are the clickable ones.
                if (list.getChildAt(i).hasOnClickListeners() && n++ == index) {
                    return list.getChildAt(i);
                }
            }
            return null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i).getVisibility() != View.VISIBLE) continue;
                View found = findEmoji(group.getChildAt(i), index);
                if (found != null) return found;
            }
        }
        return null;
    }
}
