/*
 * Shows a game leaderboard in a bottom sheet, read from a LeaderboardData parcelable passed in the
 * fragment arguments. setupDialog stores that data and its entry list, then builds a RecyclerView
 * whose adapter puts a header row first, one row per entry after it, and an invite row last. It
 * also adds a bottom button to the sheet's CoordinatorLayout. An optional ResultListener gets
 * onComplete when the invite row is tapped, and onDismiss when the dialog is cancelled or the
 * sheet is swiped to hidden. onResume caps the window width at 480dp.
 */
package sova.x.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.vk.core.util.Screen;
import com.vk.dto.games.GameLeaderboard;
import com.vk.imageloader.view.VKImageView;
import com.vk.profile.base.BaseProfileFragment;

import java.util.ArrayList;

import me.brasavel.appkit.views.UsableRecyclerView;

import sova.x.api.apps.AppsGetGameLeaderboard;
import sova.ui.holder.BaseHolder;
import sova.x.Density;
import sova.x.R;
import sova.x.auth.AuthSession;

/**
 * Holds the loaded data in fields that the adapter and holders read on every bind, so setupDialog
 * must fill them before rows are created.
 */
public final class GameLeaderboardDialog extends BottomSheetDialogFragment {
    private UsableRecyclerView recyclerView;
    /**
     * Shared by the header and invite rows; set once in setupDialog.
     */
    private AppsGetGameLeaderboard.LeaderboardData leaderboardData;
    /**
     * Same list as leaderboardData.leaderboards; row i of the adapter maps to index i - 1.
     */
    private ArrayList<GameLeaderboard> leaderboards;
    /**
     * Optional and may stay null; every call site checks it before use.
     */
    public ResultListener listener;
    /**
     * Ties a swipe that hides the sheet to the same listener notification that a cancel gives.
     */
    private final android.support.design.widget.BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new android.support.design.widget.BottomSheetBehavior.BottomSheetCallback() {
        public final void onSlide(@NonNull View view, float f) {
        }

        // Notifies the listener before dismissing, so onDismiss fires for a swipe-away; other
        // states are ignored.
        public final void onStateChanged(@NonNull View view, int i) {
            // 5 == BottomSheetBehavior.STATE_HIDDEN
            if (i == 5) {
                GameLeaderboardDialog.this.notifyDismissed();
                GameLeaderboardDialog.this.dismiss();
            }
        }
    };

    /**
     * Positions run header, entries, invite; the view-type constants here must match the cases in
     * onCreateViewHolder and onBindViewHolder.
     */
    public final class LeaderboardAdapter extends UsableRecyclerView.Adapter {
        private final int headerType = 0;
        private final int itemType = 1;
        private final int inviteType = 2;

        public LeaderboardAdapter() {
        }

        /**
         * Type 0 gives the header, 1 an entry row and 2 the invite row.
         */
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            switch (i) {
                case 0:
                    return new LeaderboardHeaderHolder(viewGroup);
                case 1:
                    return new LeaderboardItemHolder(viewGroup);
                case 2:
                    return new InviteFriendsHolder(viewGroup);
                default:
                    return null;
            }
        }

        public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            UsableRecyclerView.ViewHolder holder = (UsableRecyclerView.ViewHolder) viewHolder;
            int itemViewType = getItemViewType(i);
            // Entry rows shift by one to skip the header, so position 1 binds leaderboards.get(0).
            if (itemViewType == 0) {
                ((LeaderboardHeaderHolder) holder).setItem(GameLeaderboardDialog.this.leaderboardData);
            } else if (itemViewType == 1) {
                ((LeaderboardItemHolder) holder).setItem(GameLeaderboardDialog.this.leaderboards.get(i - 1));
            } else if (itemViewType == 2) {
                ((InviteFriendsHolder) holder).setItem(GameLeaderboardDialog.this.leaderboardData);
            }
        }

        /**
         * Two extra rows for header and invite; with an empty list the count is 2 and only those
         * two show.
         */
        public final int getItemCount() {
            return GameLeaderboardDialog.this.leaderboards.size() + 2;
        }

        /**
         * With 3 entries the count is 5: position 0 is the header, 4 is the invite row, and 1 to 3
         * are entries.
         */
        public final int getItemViewType(int i) {
            if (i == 0) {
                return this.headerType;
            }
            if (i == getItemCount() - 1) {
                return this.inviteType;
            }
            return this.itemType;
        }
    }

    /**
     * Static nested class, so it gets all its data from the bound object and never reads the
     * dialog.
     */
    public static final class LeaderboardHeaderHolder extends BaseHolder {
        private TextView titleView = ((TextView) this.itemView.findViewById(R.id.tv_title));
        private TextView subtitleView = ((TextView) this.itemView.findViewById(R.id.tv_subtitle));
        private VKImageView imageView = ((VKImageView) this.itemView.findViewById(R.id.image));

        public LeaderboardHeaderHolder(ViewGroup viewGroup) {
            super(R.layout.htmlapp_leaderboard_header, viewGroup);
        }

        @Override
        public final void bind(Object obj) {
            AppsGetGameLeaderboard.LeaderboardData leaderboardData = (AppsGetGameLeaderboard.LeaderboardData) obj;
            this.titleView.setText(leaderboardData.app.title);
            CharSequence charSequence = "";
            // Type 1 uses the level strings and type 2 the points plural chosen by score; any
            // other type leaves the subtitle empty.
            switch (leaderboardData.app.leaderboardType) {
                case 1:
                    // A zero score shows the separate zero-level string instead of a formatted
                    // level.
                    if (leaderboardData.score != 0) {
                        charSequence = Html.fromHtml(getFormattedString(R.string.htmlgame_leaderboard_you_reached_level_x, new Object[]{Density.formatNumber(leaderboardData.score)}));
                        break;
                    } else {
                        charSequence = getString2(R.string.game_zero_level);
                        break;
                    }
                case 2:
                    charSequence = Html.fromHtml(getQuantityString2(R.plurals.htmlgame_leaderboard_you_got_points, leaderboardData.score, new Object[]{Density.formatNumber(leaderboardData.score)}));
                    break;
            }
            this.subtitleView.setText(charSequence);
            // Picks the icon size closest to 72dp, so the image matches the header slot.
            this.imageView.load(leaderboardData.app.icon.findClosestByWidth(Screen.dp(72)).getUrl());
        }
    }

    /**
     * Inner class, because the medal rule reads the dialog's list size.
     */
    public final class LeaderboardItemHolder extends BaseHolder {
        private GameLeaderboard leaderboard;
        private TextView nameView = ((TextView) this.itemView.findViewById(R.id.text_name));
        private TextView pointsView = ((TextView) this.itemView.findViewById(R.id.text_points));
        private ImageView placeView = ((ImageView) this.itemView.findViewById(R.id.image_place));
        private VKImageView imageView = ((VKImageView) this.itemView.findViewById(R.id.image));

        public LeaderboardItemHolder(ViewGroup viewGroup) {
            super(R.layout.htmlapp_leaderboard_item, viewGroup);
            this.itemView.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    // A tap before the first bind finds no entry and does nothing.
                    if (LeaderboardItemHolder.this.leaderboard != null) {
                        new BaseProfileFragment.ProfileArgs(LeaderboardItemHolder.this.leaderboard.userId).open(LeaderboardItemHolder.this.itemView.getContext());
                    }
                }
            });
        }

        @Override
        public final void bind(Object obj) {
            GameLeaderboard gameLeaderboard = (GameLeaderboard) obj;
            this.leaderboard = gameLeaderboard;
            this.nameView.setText(gameLeaderboard.user.fullName);
            this.imageView.load(gameLeaderboard.user.photo);
            // Points entries use the points plural; otherwise the current user with score 0 gets
            // the zero-level string, and everyone else gets the level plural.
            if (gameLeaderboard.isPoints) {
                this.pointsView.setText(getQuantityString2(R.plurals.games_points, gameLeaderboard.score, new Object[]{Integer.valueOf(gameLeaderboard.score)}));
            } else if (gameLeaderboard.score == 0 && AuthSession.isCurrentUser(gameLeaderboard.userId)) {
                this.pointsView.setText(getString(R.string.game_zero_level));
            } else {
                this.pointsView.setText(getQuantityString2(R.plurals.games_level, gameLeaderboard.score, new Object[]{Integer.valueOf(gameLeaderboard.score)}));
            }
            // The current user's row uses one shared color for name and points so it stands out
            // from the other rows.
            this.nameView.setTextColor(AuthSession.isCurrentUser(gameLeaderboard.userId) ? -11367476 : -13882066);
            this.pointsView.setTextColor(AuthSession.isCurrentUser(gameLeaderboard.userId) ? -11367476 : -7301991);
            // Medals show only when there are more than 3 entries and place is 1 to 3; with
            // exactly 3 entries even place 1 gets no icon.
            if (GameLeaderboardDialog.this.leaderboards.size() <= 3 || gameLeaderboard.place <= 0 || gameLeaderboard.place >= 4) {
                this.placeView.setVisibility(View.GONE);
                return;
            }
            this.placeView.setVisibility(View.VISIBLE);
            switch (gameLeaderboard.place) {
                case 1:
                    this.placeView.setImageResource(R.drawable.ic_leaderboard_1st);
                    return;
                case 2:
                    this.placeView.setImageResource(R.drawable.ic_leaderboard_2nd);
                    return;
                case 3:
                    this.placeView.setImageResource(R.drawable.ic_leaderboard_3rd);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Reuses the entry row layout and fills it once at construction, so recycled instances need no
     * binding.
     */
    public final class InviteFriendsHolder extends BaseHolder {
        public InviteFriendsHolder(ViewGroup viewGroup) {
            super(R.layout.htmlapp_leaderboard_item, viewGroup);
            ((TextView) this.itemView.findViewById(R.id.text_name)).setText(R.string.games_invite_friends);
            ((TextView) this.itemView.findViewById(R.id.text_points)).setText(R.string.games_to_compete_together);
            ((ImageView) this.itemView.findViewById(R.id.image_place)).setVisibility(View.GONE);
            VKImageView vKImageView = (VKImageView) this.itemView.findViewById(R.id.image);
            vKImageView.setBackgroundResource(R.drawable.circle_invite_friends_bg);
            vKImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            vKImageView.setImageResource(R.drawable.ic_add_24);
            // Forces a 72dp height and an 8dp bottom padding, sizing it apart from the entry rows
            // that share the layout.
            this.itemView.getLayoutParams().height = Screen.dp(72);
            this.itemView.setPadding(0, 0, 0, Screen.dp(8));
            this.itemView.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    // Reports completion before dismissing; this path does not call
                    // notifyDismissed.
                    if (GameLeaderboardDialog.this.listener != null) {
                        GameLeaderboardDialog.this.listener.onComplete();
                    }
                    GameLeaderboardDialog.this.dismiss();
                }
            });
        }

        /**
         * Left empty because all content is fixed in the constructor.
         */
        @Override
        public final void bind(Object obj) {
        }
    }

    /**
     * onComplete comes from the invite row; onDismiss comes from a cancel or from the sheet being
     * hidden.
     */
    public interface ResultListener {
        void onComplete();

        void onDismiss();
    }

    /**
     * Covers back-press and outside-tap cancels, which do not pass through the sheet callback.
     */
    public final void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
        notifyDismissed();
    }

    /**
     * Safe to call with no listener set.
     */
    private void notifyDismissed() {
        if (this.listener != null) {
            this.listener.onDismiss();
        }
    }

    /**
     * Runs on every resume, so the size is applied again after the dialog returns to the
     * foreground.
     */
    public final void onResume() {
        super.onResume();
        // Any failure, such as a missing dialog, window or activity, is swallowed and leaves the
        // default window size.
        try {
            getDialog().getWindow().getDecorView().setSystemUiVisibility(3332);
            Display defaultDisplay = ((WindowManager) getActivity().getSystemService("window")).getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            defaultDisplay.getMetrics(displayMetrics);
            // Width is the smaller of the screen width and 480dp; at 3x density, 480dp is 1440px,
            // so a 1080px screen uses 1080. Height -1 is MATCH_PARENT.
            getDialog().getWindow().setLayout(displayMetrics.widthPixels < Screen.dp(480) ? displayMetrics.widthPixels : Screen.dp(480), -1);
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds the whole sheet here rather than in onCreateView, since the list is added straight
     * into the dialog.
     */
    public final void setupDialog(Dialog dialog, int i) {
        super.setupDialog(dialog, i);
        // The arguments must hold a "leaderboard_data" parcelable; without it the next line fails
        // on null.
        this.leaderboardData = (AppsGetGameLeaderboard.LeaderboardData) getArguments().getParcelable("leaderboard_data");
        this.leaderboards = this.leaderboardData.leaderboards;
        this.recyclerView = new UsableRecyclerView(getContext());
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Set after both fields are filled, because getItemCount reads the list size.
        this.recyclerView.setAdapter(new LeaderboardAdapter());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Keeps 48dp clear below the list; the button is added later to the same coordinator
        // layout.
        layoutParams.setMargins(0, 0, 0, Screen.dp(48));
        dialog.setContentView(this.recyclerView, layoutParams);
        // The list's parent is the sheet view, whose CoordinatorLayout params carry the
        // bottom-sheet behavior.
        View view = (View) this.recyclerView.getParent();
        CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) view.getLayoutParams()).getBehavior();
        // Other behaviors are left alone, so the callback and peek height are set only on a
        // BottomSheetBehavior.
        if (!(behavior == null || !(behavior instanceof BottomSheetBehavior))) {
            BottomSheetBehavior bottomSheetBehavior = (BottomSheetBehavior) behavior;
            bottomSheetBehavior.setBottomSheetCallback(this.bottomSheetCallback);
            // Peek is 70% of screen height, so a 2000px screen shows 1400px at first.
            bottomSheetBehavior.setPeekHeight((int) ((Screen.height() * 70.0f) / 100.0f));
        }
        ((View) this.recyclerView.getParent()).setBackgroundColor(Color.TRANSPARENT);
        // Expects the sheet's grandparent to be a CoordinatorLayout; the cast fails otherwise.
        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) this.recyclerView.getParent().getParent();
        View inflate = LayoutInflater.from(getContext()).inflate(R.layout.htmlapp_leaderboard_button, coordinatorLayout, false);
        TextView textView = (TextView) inflate.findViewById(R.id.tv_button);
        // setElevation exists only from API 21, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            inflate.setElevation(200.0f);
        }
        // Reads the first entry when there is one; an empty leaderboard list gets the continue
        // label. That entry's isPoints picks the label.
        textView.setText(getString(!this.leaderboards.isEmpty() && this.leaderboards.get(0).isPoints ? R.string.htmlgame_leaderboard_play_again : R.string.htmlgame_leaderboard_continue_playing));
        // Closes the sheet without calling the listener.
        inflate.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                GameLeaderboardDialog.this.dismiss();
            }
        });
        // Added last, so it is drawn above the sheet in the coordinator layout.
        coordinatorLayout.addView(inflate);
    }
}
