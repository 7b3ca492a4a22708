/*
 * After a game is removed from the menu, refreshes the GamesMenuCache and shows the
 * removed-from-menu toast. The emitted value is ignored.
 */
package sova.x.fragments;

import com.vk.core.util.ToastUtils;
import com.vk.menu.GamesMenuCache;

import io.reactivex.functions.Consumer;

import sova.x.R;

final class RemoveFromMenuConsumer implements Consumer<Object> {
    final HtmlGameFragment this$0;

    RemoveFromMenuConsumer(HtmlGameFragment htmlGameFragment) {
        this.this$0 = htmlGameFragment;
    }

    @Override
    public final void accept(Object obj) throws Exception {
        GamesMenuCache.INSTANCE.refreshGames();
        ToastUtils.showToast(R.string.game_removed_from_menu);
    }
}
