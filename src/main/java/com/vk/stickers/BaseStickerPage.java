package com.vk.stickers;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;

/**
 * A page of the emoji and stickers keyboard: makes its view, follows configuration changes and the
 * keyboard header's offset of its fast scroller, and frees what it holds.
 */
abstract class BaseStickerPage {

    abstract View createView(Context context);

    abstract void applyConfiguration(Configuration newConfiguration);

    abstract void setFastScrollOffset(boolean offsetHeader);

    abstract void release();
}
