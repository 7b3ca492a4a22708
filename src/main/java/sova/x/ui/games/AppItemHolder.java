/*
 * Catalog row for one app: its icon, title, subtitle and an optional bubble marker. bind fills
 * these from an ApiApplication. A tap, from either the view listener or UsableRecyclerView's
 * Clickable, reaches onClick(). That method asks the AppListSource for its current list and opens
 * GameCardActivity at the bound app's position, with the source "catalog".
 */
package sova.x.ui.games;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.vk.imageloader.view.VKImageView;

import java.util.ArrayList;

import me.brasavel.appkit.views.UsableRecyclerView;

import sova.x.GameCardActivity;
import sova.x.R;
import sova.x.data.ApiApplication;
import sova.ui.holder.BaseHolder;

public final class AppItemHolder extends BaseHolder implements View.OnClickListener, UsableRecyclerView.Clickable {
	@NonNull
	private final AppItemHolder.AppListSource listSource;
	@NonNull
	private final String parentTitle;
	private final VKImageView icon = (VKImageView) findView(R.id.app_icon);
	private final TextView titleView = (TextView) findView(R.id.app_title);
	private final TextView subtitleView = (TextView) findView(R.id.app_subtitle);
	private final View bubbleView = findView(R.id.app_bubble);

	public AppItemHolder(@NonNull AppItemHolder.AppListSource listSource, @NonNull Context ctx, @NonNull String parentTitle) {
		super(R.layout.installed_apps_item, ctx);
		this.listSource = listSource;
		this.parentTitle = parentTitle;
	}

	@Override
	public final void bind(Object o) {
		ApiApplication app = (ApiApplication) o;
		titleView.setText(app.title);
		subtitleView.setText(app.subtitle);
		// Visibility is only set when it differs from the wanted state: VISIBLE when hasBubble is
		// true, GONE when it is false.
		if (app.hasBubble && bubbleView.getVisibility() != View.VISIBLE) {
			bubbleView.setVisibility(View.VISIBLE);
		} else if (!app.hasBubble && bubbleView.getVisibility() != View.GONE) {
			bubbleView.setVisibility(View.GONE);
		}

		icon.load(getIconUrl(app));
	}

	public static String getIconUrl(ApiApplication app) {
		// Picks the icon variant whose width is closest to 72dp converted to pixels.
		return app.icon.findClosestByWidth(me.brasavel.appkit.utils.Dimens.dp(72.0F)).getUrl();
	}

	@Override
	public final void onClick(View v) {
		onClick();
	}

	@Override
	public final void onClick() {
		ArrayList<ApiApplication> apps = this.listSource.getApps();
		// indexOf gives -1 when the bound app is not in the source's current list.
		GameCardActivity.openFromList(itemView.getContext(), parentTitle, "catalog", apps, apps.indexOf(getItem()));
	}

	/**
	 * Supplies the list a tapped row opens the game card with, which is normally the page
	 * adapter's current apps.
	 */
	public interface AppListSource {
		ArrayList<ApiApplication> getApps();
	}
}
