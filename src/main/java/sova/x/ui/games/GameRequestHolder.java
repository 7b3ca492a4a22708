/*
 * Shows one GameRequest from one or more users in a row whose layout may lack some views, so
 * optional views are null-checked in the constructor and in bind. bind() fills in title, icon, the
 * first user's photo, the date and an info line. It builds the sentence of names only when the
 * request has none cached and stores it back on the request. One onClick serves every button: play
 * launches the game and hides the request, hide only hides it, ok opens the request or game card
 * and then removes it, cancel only removes it, and the photo opens the sender's profile.
 */
package sova.x.ui.games;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.vk.core.ui.Font;
import com.vk.dto.games.GameRequest;
import com.vk.imageloader.view.VKImageView;
import com.vk.profile.base.BaseProfileFragment;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import sova.x.GameCardActivity;
import sova.x.R;
import sova.x.TimeUtils;
import sova.x.UserProfile;
import sova.x.data.HtmlGameLauncher;
import sova.x.ui.drawables.RequestBgDrawable;
import sova.ui.holder.BaseHolder;
import sova.app.utils.ActivityUtils;

public class GameRequestHolder extends BaseHolder implements View.OnClickListener {

    @NonNull
    protected final String ref;

    public TextView nameText;
    public TextView infoText;

    @Nullable
    public TextView titleText;
    @Nullable
    public TextView subtitleText;
    public TextView dateText;

    public VKImageView photo;
    @Nullable
    public VKImageView iconImage;

    /**
     * May be null; when set, it receives the current request on each bind and is installed again
     * as the background.
     */
    public final RequestBgDrawable background;

    public GameRequestHolder(@NonNull Context context, @NonNull String ref, RequestBgDrawable gradient) {
        // Uses the invite layout when no layout is given.
        this(context, ref, gradient, R.layout.apps_req_item_invite);
    }

    public GameRequestHolder(@NonNull Context context, @NonNull String ref, RequestBgDrawable gradient, int layoutRes) {
        super(layoutRes, context);
        background = gradient;
        this.ref = ref;
        if (gradient != null) {
            itemView.setBackgroundDrawable(gradient);
        }
        nameText = (TextView) findView(R.id.friend_req_name);
        infoText = (TextView) findView(R.id.friend_req_info);

        titleText = (TextView) findView(R.id.app_title);
        subtitleText = (TextView) findView(R.id.app_subtitle);

        dateText = (TextView) findView(R.id.friend_req_date);
        photo = (VKImageView) findView(R.id.friend_req_photo);
        iconImage = (VKImageView) findView(R.id.app_icon);
        // The photo carries the sender's uid as its tag, set in bind, which onClick reads to open
        // the profile.
        photo.setOnClickListener(this);
        final View playButton = findView(R.id.play_button);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        final View hideButton = findView(R.id.hide_button);
        if (hideButton != null) {
            hideButton.setOnClickListener(this);
        }
        final View okButton = findView(R.id.app_ok);
        if (okButton != null) {
            okButton.setOnClickListener(this);
        }
        final View cancelButton = findView(R.id.app_cancel);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(this);
        }
    }

    @Override
    public final void bind(Object item) {
        final GameRequest r = (GameRequest) item;

        if (titleText != null) {
            titleText.setText(r.appName);
        }

        if (subtitleText != null) {
            subtitleText.setText(r.appSubtitle);
        }

        // Only the first user gives the photo and the gender for the info text; null or empty
        // users leave user null.
        final UserProfile user = r.users != null && r.users.size() > 0 ? r.users.get(0) : null;

        if (user != null) {
            photo.load(user.photo);
        } else {
            photo.load((String) null);
        }

        if (iconImage != null) {
            iconImage.load(r.appIcon);
        }

        // The text is built only when the request has none cached; once built it is stored on the
        // request, so later binds of the same request reuse it.
        SpannableStringBuilder text = (SpannableStringBuilder) r.getCachedText();
        if (text == null) {
            final List<UserProfile> users = r.users;
            final int type = r.type;

            final int text2Color = getResources2().getColor(R.color.text_blue);
            int text3Color = getResources2().getColor(R.color.game_gray);

            text = new SpannableStringBuilder();
            // Holds the uids already written, so a user listed twice appears once.
            Set<Integer> added = new HashSet<>();
            for (int i = 0; users != null && i < users.size(); i++) {
                UserProfile user2 = users.get(i);
                if (!added.contains(user2.uid)) {
                    added.add(user2.uid);
                    // The last entry after the first is preceded by the ntf_two_users_c string,
                    // and other later entries by a comma. With users A, B and C the text is "A,
                    // B", then that string, then "C".
                    if (i == users.size() - 1 && i != 0) {
                        text.append(buildColoredText(" " + getString2(R.string.ntf_two_users_c) + " ", text3Color));
                    } else if (i != 0) {
                        text.append(buildColoredText(", ", text3Color));
                    }
                    String name = user2.fullName;
                    Spannable spannableString = Spannable.Factory.getInstance().newSpannable(name);
                    // Each name is coloured blue and set in the medium typeface across its whole
                    // length.
                    spannableString.setSpan(new ForegroundColorSpan(text2Color), 0, spannableString.length(), 0);
                    spannableString.setSpan(new Font.TypefaceSpan(Font.Medium), 0, spannableString.length(), 0);
                    text.append(spannableString);
                }
            }
            // Type 1 requests get an invite suffix, plural when more than one distinct user was
            // written.
            if (type == 1) {
                text.append(buildColoredText(" " + getString2(added.size() > 1 ? R.string.games_invites : R.string.games_invite), text3Color));
            }
            r.setCachedText(text);
        }

        nameText.setText(text);

        if (dateText != null) {
            dateText.setText(TimeUtils.formatDate(r.date, itemView.getContext()));
        }

        // Reset to visible first because the row view is reused; only type 1 hides it.
        infoText.setVisibility(View.VISIBLE);
        // Order of choice: type 1 hides the line; otherwise the request's own text wins, then the
        // string for several users, then a gendered one-user string naming the app. r.text must
        // not be null, since its length is read.
        if (r.type == 1) {
            infoText.setVisibility(View.GONE);
        } else if (r.text.length() > 0) {
            infoText.setText(r.text);
        } else if (r.users != null && r.users.size() > 1) {
            infoText.setText(getString2(R.string.games_notify_requests));
        } else if (user != null) {
            infoText.setText(getFormattedString(user.female ? R.string.games_notify_request_f : R.string.games_notify_request_m, new Object[]{r.appName}));
        }

        // The tag is null when there is no user, so tapping the photo then does nothing.
        photo.setTag(user != null ? Integer.valueOf(user.uid) : null);

        if (background != null) {
            // Hands the drawable the current request before it is installed again.
            background.setRequest((GameRequest) getItem());
            itemView.setBackgroundDrawable(background);
        }
    }

    /**
     * Wraps a string in one colour span over its whole length, used for the joining words and the
     * invite suffix.
     */
    private static Spannable buildColoredText(String str, int color) {
        Spannable spannableString = Spannable.Factory.getInstance().newSpannable(str);
        spannableString.setSpan(new ForegroundColorSpan(color), 0, spannableString.length(), 0);
        return spannableString;
    }

    /**
     * Launches the request's app as a game with the source "request"; subclasses can override this
     * to accept in another way.
     */
    protected void handleAccept() {
        HtmlGameLauncher.launch(((GameRequest) getItem()).app, null, ActivityUtils.getActivity(itemView.getContext()), ref, "request");
    }

    @Override
    public void onClick(View v) {
        final GameRequest r = (GameRequest) getItem();
        switch (v.getId()) {
            case R.id.play_button:
                handleAccept();
                // falls through to hide the request
            case R.id.hide_button:
                // Play and hide both end here, so the request is hidden and removeRequest is not
                // called.
                HtmlGameLauncher.hideRequest(v.getContext(), r);
                return;
            // Breaks to the removeRequest call after the switch.
            case R.id.app_cancel:
                break;
            case R.id.app_ok:
                if (r != null) {
                    // A request with no app, or a type 2 request for an HTML game, goes to
                    // GameRequestHolder2; any other app opens its game card. In both cases the
                    // request is then removed.
                    if (r.app == null || r.app.isHtmlGame && r.type == 2) {
                        GameRequestHolder2.openRequest(r, ActivityUtils.getActivity(itemView.getContext()), ref);
                    } else {
                        GameCardActivity.open(itemView.getContext(), ref, "request", r.app);
                    }
                    break;
                }
                // With no bound request, ok does nothing and removeRequest is skipped.
                return;
            case R.id.friend_req_photo:
                Integer userTag = (Integer) v.getTag();
                if (userTag != null) {
                    new BaseProfileFragment.ProfileArgs(userTag).open(itemView.getContext());
                }
                return;
            default:
                return;
        }
        HtmlGameLauncher.removeRequest(v.getContext(), r);
    }
}
