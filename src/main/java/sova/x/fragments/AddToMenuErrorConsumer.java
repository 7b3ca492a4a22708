/*
 * Handles a failed add-to-menu call. Only an APIException with code 1259 produces a toast, the
 * menu-limit message; every other error stays silent. The GamesMenuCache is refreshed in all
 * cases.
 */
package sova.x.fragments;

import com.vk.core.util.ToastUtils;
import com.vk.menu.GamesMenuCache;

import io.reactivex.functions.Consumer;

import sova.x.R;
import sova.api.APIException;

final class AddToMenuErrorConsumer implements Consumer {
    final HtmlGameFragment this$0;

    AddToMenuErrorConsumer(HtmlGameFragment htmlGameFragment) {
        this.this$0 = htmlGameFragment;
    }

    @Override
    public final void accept(Object obj) throws Exception {
        Throwable th = (Throwable) obj;
        if (th instanceof APIException) {
            if (((APIException) th).code == 1259) {
                ToastUtils.showToast(R.string.game_menu_limit_reached);
            }
        }
        GamesMenuCache.INSTANCE.refreshGames();
    }
}
