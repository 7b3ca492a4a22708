package com.vk.emoji;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Callable;

import okhttp3.Cache;
import okhttp3.Call;

/**
 * Puts emoji pictures from the {@link EmojiSource} into text as spans; without a source the font draws
 * the emoji. Keeps the HTTP cache and call factory that emoji pictures are downloaded with.
 */
public final class EmojiManager {

    private static volatile EmojiManager instance;
    private static volatile EmojiSource source;

    private final Context context;
    private Cache cache;
    private Call.Factory callFactory;

    private EmojiManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static EmojiManager getInstance(Context context) {
        if (instance == null) {
            synchronized (EmojiManager.class) {
                if (instance == null) {
                    instance = new EmojiManager(context);
                }
            }
        }
        return instance;
    }

    public static void initSource(EmojiSource emojiSource) {
        source = emojiSource;
    }

    public synchronized Cache getCache() {
        if (cache == null) {
            cache = OkHttpDownloader.createDefaultCache(context);
        }
        return cache;
    }

    public EmojiManager setCallFactory(Call.Factory callFactory) {
        this.callFactory = callFactory;
        return this;
    }

    public Call.Factory getCallFactory() {
        return callFactory;
    }

    /** Prepares the download cache off the main thread; emits once it is ready. */
    public Observable<Object> load() {
        return Observable.fromCallable(new Callable<Object>() {
            @Override
            public Object call() {
                return getCache();
            }
        }).subscribeOn(Schedulers.io());
    }

    /** The picture of one emoji, or null while there is no source. */
    public Drawable getDrawable(String emoji) {
        EmojiSource s = source;
        if (s == null) {
            return null;
        }
        int size = (int) context.getResources().getDimension(EmojiResIds.dimens.emoji_keyboard_item_height);
        return s.getDrawable(emoji, size);
    }

    /** The text with each emoji drawn by the source; the text itself while there is no source. */
    public CharSequence replaceEmoji(CharSequence text) {
        EmojiSource s = source;
        if (s == null || text == null || text.length() == 0) {
            return text;
        }
        SpannableStringBuilder out = null;
        int i = 0;
        while (i < text.length()) {
            int end = emojiEnd(text, i);
            if (end > i) {
                Drawable d = s.getDrawable(text.subSequence(i, end).toString(), (int) (context.getResources().getDisplayMetrics().scaledDensity * 16));
                if (d != null) {
                    if (out == null) {
                        out = new SpannableStringBuilder(text);
                    }
                    if (d.getBounds().isEmpty()) {
                        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                    }
                    out.setSpan(new EmojiLoaderImpl(d), i, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                i = end;
            } else {
                i += Character.charCount(Character.codePointAt(text, i));
            }
        }
        return out != null ? out : text;
    }

    /** The end of the emoji that starts at start (with its modifiers and joined parts), or start. */
    private static int emojiEnd(CharSequence text, int start) {
        int cp = Character.codePointAt(text, start);
        if (!isEmoji(cp)) {
            return start;
        }
        int i = start + Character.charCount(cp);
        while (i < text.length()) {
            int next = Character.codePointAt(text, i);
            if (next == 0x200D && i + 1 < text.length()) {
                i += 1;
                i += Character.charCount(Character.codePointAt(text, i));
            } else if (next == 0xFE0F || (next >= 0x1F3FB && next <= 0x1F3FF) || (next >= 0x1F1E6 && next <= 0x1F1FF && cp >= 0x1F1E6 && cp <= 0x1F1FF && i == start + Character.charCount(cp))) {
                i += Character.charCount(next);
            } else {
                break;
            }
        }
        return i;
    }

    private static boolean isEmoji(int cp) {
        return (cp >= 0x1F000 && cp <= 0x1FAFF) || (cp >= 0x2600 && cp <= 0x27BF) || (cp >= 0x2B00 && cp <= 0x2BFF);
    }
}
