/*
 * Opens the game's popup menu anchored at the clicked view. The menu has a copy-link entry and one
 * more entry chosen by the fragment's inMenu flag.
 */
package sova.x.fragments;

import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.View;

import sova.x.R;

final class GameMenuClickListener implements View.OnClickListener {
    final HtmlGameFragment this$0;

    GameMenuClickListener(HtmlGameFragment htmlGameFragment) {
        this.this$0 = htmlGameFragment;
    }

    @Override
    public final void onClick(View anchor) {
        PopupMenu menu = new PopupMenu(this.this$0.getContext(), anchor);
        menu.getMenu().add(Menu.NONE, R.id.copy_link, Menu.NONE, R.string.copy_link);
        // Only one of add or remove is offered: add when the game is not yet in the menu, remove
        // when it is.
        if (!this.this$0.inMenu) {
            menu.getMenu().add(Menu.NONE, R.id.game_add_to_menu, Menu.NONE, R.string.game_add_to_menu);
        } else {
            menu.getMenu().add(Menu.NONE, R.id.game_remove_from_menu, Menu.NONE, R.string.game_remove_from_menu);
        }
        // Item clicks are handled by the fragment itself.
        menu.setOnMenuItemClickListener(this.this$0);
        menu.show();
    }
}
