/*
 * Sets up a card-style recycler list whose divider decoration and side padding depend on
 * screenWidth. The decoration is built after the view is created, and again on each configuration
 * change after updateConfiguration runs. Each rebuild removes the old decoration and adds the one
 * from createItemDecoration, which subclasses may override.
 */
package sova.x.fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import me.brasavel.appkit.utils.Dimens;

import sova.x.ui.ItemDividerDecoration;

public abstract class CardRecyclerFragment<T> extends VKRecyclerFragment<T> {
    /**
     * The decoration this fragment put on the list. It is replaced on each update and dropped with
     * the view.
     */
    private ItemDividerDecoration itemDecoration;

    public CardRecyclerFragment(int layoutId) {
        super(layoutId);
    }

    public CardRecyclerFragment(int layoutId, int emptyViewId) {
        super(layoutId, emptyViewId);
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        updateConfiguration();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        list.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        updateItemDecoration();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Width-dependent parts are redone after updateConfiguration runs for the new
        // configuration.
        super.onConfigurationChanged(newConfig);
        updateConfiguration();
        updateItemDecoration();
    }

    /**
     * Removing before adding keeps a single decoration from this fragment on the list, instead of
     * one more for each configuration change.
     */
    protected final void updateItemDecoration() {
        list.removeItemDecoration(itemDecoration);
        itemDecoration = createItemDecoration();
        list.addItemDecoration(itemDecoration);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        itemDecoration = null;
    }

    /**
     * At exactly 924 the screen counts as wide, and the side padding is Dimens.dp(max(16, 0)), so
     * 16.
     */
    protected final boolean isWideScreen() {
        return screenWidth >= 924;
    }


    protected ItemDividerDecoration createItemDecoration() {
        boolean wide = isWideScreen();

        ItemDividerDecoration decoration = new ItemDividerDecoration(list, !wide);
        decoration.setPaddings(Dimens.dp(2.0F), Dimens.dp(3.0F), Dimens.dp(8.0F), 0);

        // The side padding narrows the list on wide screens. At screenWidth 1200, (1200 - 924) / 2 =
        // 138 is passed to Dimens.dp. At 930 it gives 3, which is raised to 16.
        int side = wide ? Dimens.dp(Math.max(16, (screenWidth - 924)/2)) : 0;
        list.setPadding(side, 0, side, 0);

        return decoration;
    }
}
