package sova.x.fragments;

import com.vk.menu.GamesMenuCache;

import io.reactivex.b.g;

final class RemoveFromMenuErrorConsumer implements g {
    final HtmlGameFragment this$0;

    RemoveFromMenuErrorConsumer(HtmlGameFragment htmlGameFragment) {
        this.this$0 = htmlGameFragment;
    }

    @Override
    public final void a(Object obj) throws Exception {
        // No message is shown. The refresh keeps the menu in step with the server.
        GamesMenuCache.INSTANCE.refreshGames();
    }
}
