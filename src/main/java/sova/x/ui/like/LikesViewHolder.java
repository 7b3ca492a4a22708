/*
 * Binds a post's like, share and view counts to a row of widgets and builds a summary sentence
 * naming friends who liked or reposted it. The constructor looks up the views, installs
 * state-dependent icons and routes clicks on the like button, share count and peer container to
 * one onClick that forwards to a Listener. bind fills the counters, shows the peer photo strip and
 * asks a lazily created LikeTextHelpers for the label text. That helper produces a likes sentence
 * when there are likes and falls back to a repost sentence otherwise.
 */
package sova.x.ui.like;

import android.graphics.drawable.StateListDrawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vk.common.animation.BounceAnimator;
import com.vk.core.drawable.TintedDrawable;
import com.vk.core.util.CollectionUtils;

import java.util.List;

import me.brasavel.appkit.utils.Dimens;

import sova.x.R;
import sova.x.VKApplication;
import sova.x.ViewUtils;
import sova.x.functional.BackgroundTasks;
import sova.x.functional.Filter;
import sova.x.functions.ViewFactory;
import sova.x.Density;
import sova.x.data.LikeInfo;
import sova.x.ui.PhotoStripView;

public final class LikesViewHolder implements View.OnClickListener {
    // UI widgets
    private final View likeContainer;
    private final PhotoStripView photoStrip;
    private final TextView likeLabel;
    private final View likesButton;
    private final ImageView likesIcon;
    private TextView likesCount;
    private TextView viewsCount;
    private TextView sharesCount;

    private Listener listener;
    /**
     * Created on the first bind that has peers, then reused by later binds.
     */
    private LikeTextHelpers textCache;

    public LikesViewHolder(@NonNull View view) {
        likeContainer = view.findViewById(R.id.wall_view_like_container);
        photoStrip = (PhotoStripView) view.findViewById(R.id.wall_view_like_photos);
        likeLabel = (TextView) view.findViewById(R.id.wall_view_like_label);
        likesButton = view.findViewById(R.id.likes);
        likesIcon = (ImageView) view.findViewById(R.id.iv_likes);
        likesCount = (TextView) view.findViewById(R.id.tv_likes);
        viewsCount = (TextView) view.findViewById(R.id.views);
        sharesCount = (TextView) view.findViewById(R.id.shares);

        photoStrip.setOverlapOffset(0.8f);
        photoStrip.setPadding(Dimens.dp(2.0F));

        // Only these three views get this holder as their click listener, matching the three ids
        // onClick handles.
        likeContainer.setOnClickListener(this);
        likesButton.setOnClickListener(this);
        sharesCount.setOnClickListener(this);

        // Selected state shows the filled red icon and the empty state set, which matches any
        // state, the grey outline; StateListDrawable picks the first matching entry, so the empty
        // set has to be added last.
        final StateListDrawable likeIconDrawable = new StateListDrawable();
        likeIconDrawable.addState(new int[] { android.R.attr.state_selected }, new TintedDrawable(ContextCompat.getDrawable(VKApplication.appContext, R.drawable.ic_like_24), ContextCompat.getColor(VKApplication.appContext, R.color.nice_red)));
        likeIconDrawable.addState(new int[0], new TintedDrawable(ContextCompat.getDrawable(VKApplication.appContext, R.drawable.ic_like_outline_24), 0xffa0a6ad));
        likesIcon.setImageDrawable(likeIconDrawable);

        // Share icon is drawn to the left of the share count text.
        sharesCount.setCompoundDrawablesWithIntrinsicBounds(new TintedDrawable(ContextCompat.getDrawable(VKApplication.appContext, R.drawable.ic_share_outline_24), 0xffa0a6ad), null, null, null);
    }

    public final void setLikeEnabled(boolean likeEnabled) {
        ViewUtils.setVisible(likesButton, likeEnabled);
    }

    public final void setShareEnabled(boolean shareEnabled) {
        ViewUtils.setVisible(sharesCount, shareEnabled);
    }

    public final void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Likes and shares of zero or less clear their text, while views of zero or less hide the
     * views counter entirely. liked and shared set the selected state, which switches the icon
     * drawable.
     */
    public final void bind(boolean liked, boolean shared, int likes, int shares, int views, @NonNull List<LikeInfo> likePeers) {
        if (likes > 0) {
            likesCount.setText(Density.formatCount((long) likes));
        } else {
            likesCount.setText(null);
        }
        likesButton.setSelected(liked);

        if (shares > 0) {
            sharesCount.setText(Density.formatCount((long) shares));
        } else {
            sharesCount.setText(null);
        }
        sharesCount.setSelected(shared);
        if (views > 0) {
            viewsCount.setVisibility(View.VISIBLE);
            viewsCount.setText(Density.formatCount((long) views));
        } else {
            viewsCount.setVisibility(View.GONE);
        }

        // The strip is resized only when its count differs from the number of peers.
        if (likePeers.size() != photoStrip.getCount()) {
            photoStrip.setCount(likePeers.size());
        }
        // Without peers the whole container, label included, is hidden.
        if (likePeers.size() > 0) {
            likeContainer.setVisibility(View.VISIBLE);

            // Each peer contributes its photo value, in list order.
            photoStrip.setPhotos(
                    BackgroundTasks.map(likePeers, new ViewFactory<String, LikeInfo>() {
                        @Override
                        public String create(LikeInfo input) {
                            return input.getValue("photo");
                        }
                    })
                    , -1);

            if (textCache == null) {
                textCache = new LikeTextHelpers();
            }

            // The current user's own like or share is not counted in the label
            likeLabel.setText(textCache.getText(liked ? likes - 1 : likes, shared ? shares - 1 : shares, likePeers));
        } else {
            likeContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onClick(View v) {
        // With no listener every click is ignored, including the bounce animation.
        if (this.listener == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.likes:
                // Animates toward the opposite of the selected state read from the likes count
                // view, then notifies the listener; the real selected state is set on the next
                // bind.
                final boolean liked = likesCount.isSelected();
                BounceAnimator.INSTANCE.animateSelection(likesButton, likesIcon, !liked, true);
                this.listener.onLikeClicked();
                break;
            case R.id.shares:
                this.listener.onSharesClicked();
                break;
            case R.id.wall_view_like_container:
                this.listener.onLikeContainerClicked();
                break;
        }
    }

    /**
     * Builds the summary label from localized strings and plurals. Peers flagged as friends are
     * counted, the remaining number of people is the total minus those friends, and up to two
     * peers are named.
     */
    private static final class LikeTextHelpers {
        /**
         * Entries with type 1 pass ownerPredicate; all others pass nonOwnerPredicate.
         */
        private static final Filter<LikeInfo> ownerPredicate = new Filter<LikeInfo>() {
            public final boolean test(LikeInfo entry) {
                return entry.type == 1;
            }
        };
        private static final Filter<LikeInfo> nonOwnerPredicate = new Filter<LikeInfo>() {
            public final boolean test(LikeInfo entry) {
                return entry.type != 1;
            }
        };
        private static final Filter<LikeInfo> malePredicate = new Filter<LikeInfo>() {
            public final boolean test(LikeInfo entry) {
                return entry.is("male");
            }
        };
        private static final Filter<LikeInfo> friendPredicate = new Filter<LikeInfo>() {
            public final boolean test(LikeInfo entry) {
                return entry.is("friend");
            }
        };
        /**
         * Names built from the Dat-suffixed fields feed the likes sentences; the plain name fields
         * feed the repost sentences.
         */
        private static final ViewFactory<String, LikeInfo> firstNameDatFunction = new ViewFactory<String, LikeInfo>() {
            public final String create(LikeInfo entry) {
                return entry.getValue("firstNameDat");
            }
        };
        private static final ViewFactory<String, LikeInfo> fullNameDatFunction = new ViewFactory<String, LikeInfo>() {
            public final String create(LikeInfo entry) {
                final LikeInfo _entry = entry;
                return _entry.getValue("firstNameDat") + " " + _entry.getValue("lastNameDat");
            }
        };
        private static final ViewFactory<String, LikeInfo> firstNameFunction = new ViewFactory<String, LikeInfo>() {
            public final String create(LikeInfo entry) {
                return entry.getValue("firstName");
            }
        };
        private static final ViewFactory<String, LikeInfo> fullNameFunction = new ViewFactory<String, LikeInfo>() {
            public final String create(LikeInfo entry) {
                final LikeInfo _entry = entry;
                return _entry.getValue("firstName") + " " + _entry.getValue("lastName");
            }
        };
        /**
         * Created lazily by getText; both classes declare no members.
         */
        LikeCache likeCache;
        RepostCache repostCache;

        static final class RepostCache {
        }

        static final class LikeCache {
        }

        /**
         * Likes take priority: any nonzero like count returns a likes sentence even when shares
         * exist. Zero likes and zero shares return null, which clears the label.
         */
        public final String getText(int likes, int shares, @NonNull List<LikeInfo> likePeers) {
            String text = null;
            if (likes != 0) {
                if (this.likeCache == null) {
                    this.likeCache = new LikeCache();
                }
                // Example: likes 5 with two friend peers gives otherCount 3 and the two-more
                // string naming the first two peers in the list plus a plural for 3. One friend
                // names the first peer in full; any other friend count, 0 or 3 and up, uses only
                // the plural of otherCount.
                int friendCount = CollectionUtils.countMatching(likePeers, friendPredicate);
                int otherCount = likes - friendCount;
                if (friendCount != 1) {
                    if (friendCount != 2) {
                        text = VKApplication.appContext.getString(R.string.post_liked_many, VKApplication.appContext.getResources().getQuantityString(R.plurals.post_people_dat, otherCount, Integer.valueOf(otherCount)));
                    } else if (likes == friendCount) {
                        text = VKApplication.appContext.getString(R.string.post_liked_two, new Object[]{firstNameDatFunction.create(likePeers.get(0)), firstNameDatFunction.create(likePeers.get(1))});
                    } else {
                        text = VKApplication.appContext.getString(R.string.post_liked_two_more, new Object[]{firstNameDatFunction.create(likePeers.get(0)), firstNameDatFunction.create(likePeers.get(1)), VKApplication.appContext.getResources().getQuantityString(R.plurals.post_people_dat, otherCount, Integer.valueOf(otherCount))});
                    }
                } else if (likes == friendCount) {
                    text = VKApplication.appContext.getString(R.string.post_liked_one, new Object[]{fullNameDatFunction.create(likePeers.get(0))});
                } else {
                    text = VKApplication.appContext.getString(R.string.post_liked_one_more, new Object[]{fullNameDatFunction.create(likePeers.get(0)), VKApplication.appContext.getResources().getQuantityString(R.plurals.post_people_dat, otherCount, Integer.valueOf(otherCount))});
                }
                return text;
            } else if (shares == 0) {
                return text;
            } else {
                if (this.repostCache == null) {
                    this.repostCache = new RepostCache();
                }
                int friendCount = CollectionUtils.countMatching(likePeers, friendPredicate);
                int otherCount = shares - friendCount;
                if (friendCount != 1) {
                    if (friendCount != 2) {
                        // When the share count equals the number of non-owner peers the community
                        // plural is used, otherwise the people plural; both take otherCount.
                        int nonOwnerCount = CollectionUtils.countMatching(likePeers, nonOwnerPredicate);
                        if (shares == nonOwnerCount) {
                            text = VKApplication.appContext.getResources().getQuantityString(R.plurals.post_reposted_community, otherCount, Integer.valueOf(otherCount));
                        } else {
                            text = VKApplication.appContext.getResources().getQuantityString(R.plurals.post_reposted_people, otherCount, Integer.valueOf(otherCount));
                        }
                    } else if (shares == friendCount) {
                        text = VKApplication.appContext.getString(R.string.post_reposted_two, new Object[]{firstNameFunction.create(likePeers.get(0)), firstNameFunction.create(likePeers.get(1))});
                    } else {
                        // The remainder is passed here as a plain number rather than through a
                        // plural.
                        text = VKApplication.appContext.getString(R.string.post_reposted_two_more, new Object[]{firstNameFunction.create(likePeers.get(0)), firstNameFunction.create(likePeers.get(1)), String.valueOf(otherCount)});
                    }
                } else if (shares == friendCount) {
                    // A single friend with no other sharers: the male or female string is picked
                    // from the peer's male flag.
                    LikeInfo entry = likePeers.get(0);
                    if (malePredicate.test(entry)) {
                        text = VKApplication.appContext.getString(R.string.post_reposted_one_male, fullNameFunction.create(entry));
                    } else {
                        text = VKApplication.appContext.getString(R.string.post_reposted_one_female, fullNameFunction.create(entry));
                    }
                } else {
                    // One friend among more sharers: the first peer accepted by the combination of
                    // ownerPredicate and friendPredicate is named, with the remaining count as a
                    // plain number.
                    Filter<LikeInfo> friendOwnerPredicate = BackgroundTasks.combine(ownerPredicate, friendPredicate);
                    LikeInfo firstFriendProfile = null;
                    for (LikeInfo p : likePeers) {
                        if (friendOwnerPredicate.test(p)) {
                            firstFriendProfile = p;
                            break;
                        }
                    }
                    if (malePredicate.test(firstFriendProfile)) {
                        text = VKApplication.appContext.getString(R.string.post_reposted_one_more, fullNameFunction.create(firstFriendProfile), String.valueOf(otherCount));
                    } else {
                        text = VKApplication.appContext.getString(R.string.post_reposted_one_more, fullNameFunction.create(firstFriendProfile), String.valueOf(otherCount));
                    }
                }
                return text;
            }
        }
    }

    /**
     * Callbacks for the three clickable areas; called only after setListener has been given a
     * non-null listener.
     */
    public interface Listener {
        void onLikeClicked();

        void onSharesClicked();

        void onLikeContainerClicked();
    }
}
