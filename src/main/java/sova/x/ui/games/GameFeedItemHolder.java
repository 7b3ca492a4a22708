/*
 * Renders one GameFeedEntry: the user's avatar, the game icon, and one styled sentence saying what
 * the user did, followed by a date. The sentence is built with spans the first time the entry is
 * bound and stored on the entry, so later binds reuse it. Compact mode hides the game icon, uses
 * the date-variant strings without the game name and puts an absolute date on a new line. Full
 * mode adds the game name in link colour and a relative date. setSource decides whether onClick()
 * opens the game card or the HTML game launcher, and with which title and subtitle. Avatar taps
 * open the profile whose uid bind stored in the avatar's tag.
 */
package sova.x.ui.games;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vk.core.ui.Font;
import com.vk.dto.games.GameFeedEntry;
import com.vk.imageloader.view.VKImageView;
import com.vk.profile.base.BaseProfileFragment;

import me.brasavel.appkit.views.UsableRecyclerView;

import sova.x.GameCardActivity;
import sova.x.R;
import sova.x.TimeUtils;
import sova.x.data.HtmlGameLauncher;
import sova.ui.holder.BaseHolder;
import sova.app.utils.CustomTypefaceSpan;
import sova.app.utils.TextFormatter;

/**
 * Feed row for a user's game event. Tapping the avatar opens that user's profile; onClick() opens the
 * game.
 */
public final class GameFeedItemHolder extends BaseHolder implements View.OnClickListener, UsableRecyclerView.Clickable {
	private final TextView nameView;
	private final VKImageView userPhoto;
	private final VKImageView postPhoto;
	/**
	 * This stays false until setSource is called, so by default a tap goes to the HTML launcher.
	 */
	private boolean openInGameCard = false;
	private final boolean compact;
	private String title;
	private String subtitle;

	public GameFeedItemHolder(@NonNull ViewGroup parent, boolean compactLook) {
		super(R.layout.apps_feed_item, parent);
		compact = compactLook;
		nameView = (TextView) findView(R.id.nc_user_name);
		userPhoto = (VKImageView) findView(R.id.nc_user_photo);
		userPhoto.setOnClickListener(this);
		postPhoto = (VKImageView) findView(R.id.nc_post_photo);
		// In compact mode the game icon is hidden for good. bind still loads it.
		if (compactLook)
			postPhoto.setVisibility(View.GONE);
	}

	@Override
	public final void bind(Object o) {
		GameFeedEntry entry = (GameFeedEntry) o;
		// onClick(View) reads this tag back to open the profile.
		userPhoto.setTag(Integer.valueOf(entry.user.uid));
		userPhoto.load(entry.user.photo);
		// Picks the icon variant whose width is closest to 48dp converted to pixels.
		postPhoto.load(entry.app.icon.findClosestByWidth(me.brasavel.appkit.utils.Dimens.dp(48.0F)).getUrl());
		// the built text is cached on the entry
		CharSequence message = entry.getCachedText();
		// The text is only built when the entry has none stored. Once stored, it is reused as
		// built, whatever this holder's mode.
		if (message == null) {
			int colorLink = getResources2().getColor(R.color.text_blue);
			int colorDate = getResources2().getColor(R.color.text_game_light_gray);
			SpannableStringBuilder message_builder = new SpannableStringBuilder();
			String fName = entry.user.fullName;
			Spannable fNameSpannable = Spannable.Factory.getInstance().newSpannable(fName);
			// The user's name is set in link colour and medium weight across its whole length.
			fNameSpannable.setSpan(new ForegroundColorSpan(colorLink), 0, fNameSpannable.length(), 0);
			fNameSpannable.setSpan(new CustomTypefaceSpan(Font.Medium.getTypeface()), 0, fNameSpannable.length(), 0);
			// An empty game title leads to the same date-variant strings as compact mode.
			boolean hasGameName = !TextUtils.isEmpty(entry.app.title);
			switch (entry.type) {
				case level:
					// Each kind of event picks a female or male string by entry.user.female. The
					// first placeholder is the name and the second is the level in medium weight.
					if (compact || !hasGameName) {
						message_builder.append(TextFormatter.format(getString2(entry.user.female ? R.string.games_level_f_date : R.string.games_level_m_date), fNameSpannable, mediumText(String.valueOf(entry.level))));
					} else {
						message_builder.append(TextFormatter.format(getString2(entry.user.female ? R.string.games_level_f : R.string.games_level_m), fNameSpannable, mediumText(String.valueOf(entry.level)), coloredText(entry.app.title, colorLink)));
					}
					break;
				case achievement:
					if (compact || !hasGameName) {
						message_builder.append(TextFormatter.format(getString2(R.string.games_achievement_date), fNameSpannable, mediumText(entry.achievement)));
					} else {
						// In the full form the achievement text is passed without the medium span.
						message_builder.append(TextFormatter.format(getString2(R.string.games_achievement), fNameSpannable, entry.achievement, coloredText(entry.app.title, colorLink)));
					}
					break;
				case score:
					if (compact || !hasGameName) {
						message_builder.append(TextFormatter.format(getString2(entry.user.female ? R.string.games_score_f_date : R.string.games_score_m_date), fNameSpannable, mediumText(String.valueOf(entry.score))));
					} else {
						message_builder.append(TextFormatter.format(getString2(entry.user.female ? R.string.games_score_f : R.string.games_score_m), fNameSpannable, mediumText(String.valueOf(entry.score)), coloredText(entry.app.title, colorLink)));
					}
					break;
				// Every other entry type uses the installed strings with the game name, in both
				// modes.
				default:
					message_builder.append(TextFormatter.format(getString2(entry.user.female ? R.string.games_installed_f : R.string.games_installed_m), fNameSpannable, coloredText(entry.app.title, colorLink)));
			}
			// Compact puts the absolute date on its own line; full mode appends a relative date to
			// the same line.
			String dstr = compact ? "\n" + TimeUtils.formatDate(entry.date) : TimeUtils.formatRelativeDate(entry.date, itemView.getContext());
			Spannable dateSpannable = Spannable.Factory.getInstance().newSpannable(dstr);
			dateSpannable.setSpan(new ForegroundColorSpan(colorDate), 0, dateSpannable.length(), 0);
			// A space separates the sentence from the date, which is in light grey.
			message_builder.append(" ").append(dateSpannable);
			entry.setCachedText(message_builder);
			message = message_builder;
		}
		nameView.setText(message);
	}

	/**
	 * openInGameCard chooses what onClick() opens: the game card when true, otherwise the HTML game
	 * launcher. Returns this so it can be chained after the constructor.
	 */
	public final GameFeedItemHolder setSource(boolean openInGameCard, String title, String subtitle) {
		this.openInGameCard = openInGameCard;
		this.title = title;
		this.subtitle = subtitle;
		return this;
	}

	private static CharSequence mediumText(String text) {
		Spannable hcs = Spannable.Factory.getInstance().newSpannable(text);
		hcs.setSpan(new CustomTypefaceSpan(Font.Medium.getTypeface()), 0, hcs.length(), 0);
		return hcs;
	}

	private static CharSequence coloredText(String text, int color) {
		Spannable hcs = Spannable.Factory.getInstance().newSpannable(text);
		hcs.setSpan(new ForegroundColorSpan(color), 0, hcs.length(), 0);
		return hcs;
	}

	/**
	 * The hosting context is cast to Activity for the HTML launcher, so this holder must sit in an
	 * Activity context.
	 */
	@Override
	public final void onClick() {
		if (!openInGameCard) {
			HtmlGameLauncher.launch(((GameFeedEntry) getItem()).app, null, (Activity) itemView.getContext(), title, subtitle);
		} else {
			GameCardActivity.open(itemView.getContext(), title, subtitle, ((GameFeedEntry) getItem()).app);
		}

	}

	/**
	 * Only the avatar has this listener, so v is always the avatar view whose tag bind set to the
	 * user's uid.
	 */
	@Override
	public final void onClick(View v) {
		(new BaseProfileFragment.ProfileArgs(((Integer) v.getTag()).intValue())).open(itemView.getContext());
	}
}
