/*
 * On a failed remove-from-menu call, only refreshes the GamesMenuCache, so the shown menu state
 * matches the server again; no message is shown.
 */
package sova.x.fragments;

import com.vk.menu.GamesMenuCache;

import io.reactivex.functions.Consumer;

final class RemoveFromMenuErrorConsumer implements Consumer {
    final HtmlGameFragment this$0;

    RemoveFromMenuErrorConsumer(HtmlGameFragment htmlGameFragment) {
        this.this$0 = htmlGameFragment;
    }

    @Override
    public final void accept(Object obj) throws Exception {
        GamesMenuCache.INSTANCE.refreshGames();
    }
}
