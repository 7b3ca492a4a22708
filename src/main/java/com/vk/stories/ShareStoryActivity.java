/*
 * Lets the user choose where a captured photo or encoded video story goes: their own story or a
 * community's story, plus friends who get it by message. onCreate reads the image file, upload
 * parameters and an optional publishing community from the intent. It then builds a searchable
 * toolbar, a header row for the author and a friends list whose checkboxes fill selectedFriends.
 * The fields author, myStorySelected, selectedFriends and uploadParams are shared state, and each
 * handler that changes them calls updateSendButton so the send control follows canSend. send
 * copies these choices into uploadParams, logs a stats event and hands the upload to
 * StoriesController; leaving by back logs the same event with a back action. Groups load
 * asynchronously and, when a community author is allowed, fill a horizontal author picker.
 */
package com.vk.stories;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.animation.FastOutLinearInInterpolator;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vk.attachpicker.util.HintFader;
import com.vk.common.base.Measurable;
import com.vk.core.util.CollectionUtils;
import com.vk.core.util.KeyboardUtils;
import com.vk.core.util.Screen;
import com.vk.dto.stories.model.StoryOwner;
import com.vk.dto.stories.model.StoryUploadParams;
import com.vk.extensions.ViewKt;
import com.vk.imageloader.view.VKImageView;
import com.vk.stories.authors.AuthorItem;
import com.vk.stories.authors.AuthorsAdapter;
import com.vk.stories.authors.GroupsCache;
import com.vk.stories.view.ShareStoryRecyclerView;
import com.vk.stories.view.StoryView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import me.brasavel.appkit.views.UsableRecyclerView;

import org.json.JSONArray;

import sova.x.R;
import sova.x.UserProfile;
import sova.x.VKActivity;
import sova.api.Group;
import sova.x.callbacks.ProfileCheckListener;
import sova.x.data.Friends;
import sova.x.data.Groups;
import sova.x.data.StatsTracker;
import sova.x.fragments.friends.TransliteratedSearchIndex;
import sova.x.ui.ExpandableBarController;
import sova.ui.holder.UserHolder;
import sova.app.utils.L;
import sova.app.utils.OsVersion;

public class ShareStoryActivity extends VKActivity
{

    /**
     * Full friends list, filled once in onCreate; the search index and the adapter both read from
     * it, and the adapter copies it into its own item list.
     */
    private final ArrayList<UserProfile> friends = new ArrayList<>();
    /**
     * Checked friends. Binding re-derives each row's checked state from this set, so a selection
     * survives search filtering. Being a set, it also ignores a repeated add of the same profile.
     */
    private final HashSet<UserProfile> selectedFriends = new HashSet<>();
    private File imageFile;
    private ShareStoryRecyclerView recyclerView;
    private FriendsAdapter adapter;
    private View headerView;
    private View headerDivider;
    private TextView emptyView;
    private TextView sendWithMessageView;
    private Toolbar toolbar;
    private TextView counterView;
    private TextView sendButton;

    /**
     * Whether the story also goes to the author's own story feed. It starts true to match the
     * checkbox, which onCreate checks before attaching its listener. It adds one to the selected
     * count and becomes the upload's flagged value.
     */
    boolean myStorySelected = true;
    private StoryUploadParams uploadParams;
    /**
     * The index keys are the lowercased first letters of the first and last names, using a space
     * when a name is empty. A match is a prefix of the lowercased full, first or last name against
     * the query exactly as passed in.
     */
    private TransliteratedSearchIndex<UserProfile> friendsIndex = new TransliteratedSearchIndex<>(new TransliteratedSearchIndex.KeyMatcherBase<UserProfile>()
    {
        @Override
        public char[] indexKeys(UserProfile user)
        {
            return new char[]{
                    TextUtils.isEmpty(user.firstName) ? ' ' : Character.toLowerCase(user.firstName.charAt(0)),
                    TextUtils.isEmpty(user.lastName) ? ' ' : Character.toLowerCase(user.lastName.charAt(0))
            };
        }

        @Override
        public final boolean matches(String query, UserProfile userProfile)
        {
            return userProfile.fullName.toLowerCase().startsWith(query)
                    || userProfile.firstName.toLowerCase().startsWith(query)
                    || userProfile.lastName.toLowerCase().startsWith(query);
        }
    });
    private FrameLayout sendContainer;
    private View arrowView;
    View authorLayout;
    TextView selectedAuthorName;
    private VKImageView authorPhoto;
    private TextView authorTitle;
    private TextView authorSubtitle;
    View authorPickerLayout;
    AuthorItem author;
    /**
     * Intent extra: 0 means no fixed publisher, and a negative value is a community id negated.
     * Any nonzero value disables the author picker and the group fetch.
     */
    private int publishFromId;
    CheckBox checkBox;
    private AuthorsAdapter authorsAdapter;
    private View selectedAuthorLayout;
    MenuItem searchItem;
    /**
     * Stays null until GroupsCache emits; the picker appears only once this list is non-empty.
     */
    List<Group> groups;
    /**
     * Group-loading subscription, disposed in onDestroy so the callback cannot touch views after
     * destruction.
     */
    private Disposable subscription;
    private ViewGroup container;
    /**
     * Remains null unless the first-time author tooltip was created, and every use checks for
     * that.
     */
    private HintFader tooltipHelper;

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        imageFile = (File) intent.getSerializableExtra("image_file");
        uploadParams = intent.getParcelableExtra("story_upload_param");
        // Default parameters when the intent carries none, so the later hasEntry and setter calls
        // always have an object.
        if (uploadParams == null) {
            uploadParams = new StoryUploadParams();
        }
        author = AuthorItem.Factory.forCurrentUser();

        publishFromId = intent.getIntExtra("publish_from_id", 0);
        // Example: publish_from_id -42 looks up group 42. If the lookup returns a group the author
        // becomes that community; otherwise the author stays the current user.
        if (publishFromId < 0) {
            Group group = Groups.getById(-publishFromId);
            if (group != null) {
                author = AuthorItem.Factory.fromGroup(group);
            }
        }
        // Instant mode sends with the defaults: own story checked and no friends, which gives a
        // count of at least 1, so canSend passes. On this path send touches only uploadParams,
        // stats and StoriesController, none of which needs the views created below.
        if (intent.getBooleanExtra("instant", false))
        {
            send();
            finish();
        }
        setContentView(R.layout.activity_story_share_share_user);
        container = (ViewGroup) findViewById(R.id.container);
        recyclerView = (ShareStoryRecyclerView) findViewById(R.id.list);
        recyclerView.setPadding(0, me.brasavel.appkit.utils.Dimens.dp(8.0F), 0, 0);
        adapter = new FriendsAdapter();
        // A grid with a span count of 1 lays items out as a single column.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public final void onScrolled(RecyclerView view, int dx, int dy)
            {
                // Scrolling down by more than 2 pixels hides the search keyboard; smaller
                // movements are ignored.
                if (dy > 2)
                    KeyboardUtils.hideKeyboard((Context) ShareStoryActivity.this);
            }
        });
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        Drawable backIcon = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.ic_back_24));
        toolbar.setNavigationIcon(backIcon);
        // The decoded back arrow is tinted by multiplying it with the dark icon color.
        toolbar.getNavigationIcon().setColorFilter(ContextCompat.getColor(this, R.color.picker_dark_icon), PorterDuff.Mode.MULTIPLY);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View v)
            {
                // The navigation button first closes an open author picker; only a second press
                // logs a back event and leaves.
                if (authorPickerLayout.getVisibility() == View.VISIBLE)
                {
                    hideAuthorPicker();
                    return;
                }
                logStats(true);
                finish();
            }
        });
        if (OsVersion.isLollipopOrHigher())
        {
            // Removes the toolbar shadow; setElevation exists only from Lollipop on.
            toolbar.setElevation(0);
        }

        ExpandableBarController toolbarController = new ExpandableBarController(this, new ExpandableBarController.SearchQueryListener()
        {
            @Override
            public final void onQuerySubmitted(String s)
            {

            }

            @Override
            public final void onQueryChanged(String s)
            {
                // A non-blank query shows the index results and the nothing-found text. A null or
                // blank query restores the full list and the no-friends text.
                emptyView.setText(s != null && s.trim().length() > 0 ? R.string.nothing_found : R.string.no_friends);
                adapter.setFriends(s != null && s.trim().length() > 0 ? friendsIndex.search(s.trim()) : friends);
            }

            @Override
            public final void onQueryConfirmed(String s)
            {
            }
        });

        Menu menu = toolbar.getMenu();
        toolbarController.createMenu(menu, getMenuInflater());
        toolbarController.setExpanded(false);
        toolbarController.setVisibilityListener(new ExpandableBarController.SearchVisibilityListener()
        {
            @Override
            public final void onVisibilityChanged(boolean visible)
            {
                // While search is expanded the author chip is hidden, and it comes back when
                // search collapses. INVISIBLE keeps its layout space, and this runs only when
                // picking an author is allowed.
                if (canPickAuthor()) {
                    selectedAuthorLayout.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
                }
            }
        });
        searchItem = menu.findItem(R.id.search);

        headerView = getLayoutInflater().inflate(R.layout.layout_my_story_header, null);
        // The parent-story block shows only when the upload replies to an existing entry.
        headerView.findViewById(R.id.ll_parent).setVisibility(uploadParams.hasEntry() ? View.VISIBLE : View.GONE);
        if (uploadParams.hasEntry()) {
            final StoryOwner parent = uploadParams.getOwner();
            ((VKImageView)headerView.findViewById(R.id.parent_photo)).load(parent.getPhoto());

            String title = "";
            if (uploadParams.hasEntry()) {
                StoryOwner owner = uploadParams.getOwner();
                // The title depends on the owner type: a user gives the full name, a community
                // gives its name, and promo gives fixed text. Any other type leaves the title
                // empty.
                switch (owner.getOwnerType()) {
                    case User:
                        title = getResources().getString(R.string.stories_user_parent_story_title, StoryView.getFullName(owner));
                        break;
                    case Community:
                        title = getResources().getString(R.string.stories_community_parent_story_title, owner.getName());
                        break;
                    case Promo:
                        title = getResources().getString(R.string.stories_promo_parent_story_title);
                        break;
                }
            }
            String desc = "";
            switch (parent.getOwnerType()) {
                case User:
                    // For a user parent, the gender flag on the profile picks between two
                    // description strings, each filled with the first name.
                    desc = parent.userProfile.female ? getResources().getString(R.string.stories_user_female_parent_story_desc, StoryView.getFirstName(parent)) : getResources().getString(R.string.stories_user_male_parent_story_desc, StoryView.getFirstName(parent));
                    break;
                case Community:
                    desc = getResources().getString(R.string.stories_community_parent_story_desc);
                    break;
                case Promo:
                    desc = getResources().getString(R.string.stories_promo_parent_story_desc);
                    break;
            }
            TextView titleView = (TextView) headerView.findViewById(R.id.parent_title);
            TextView subtitleView = (TextView) headerView.findViewById(R.id.parent_subtitle);
            titleView.setText(title);
            subtitleView.setText(desc);
        }

        authorLayout = headerView.findViewById(R.id.story_upload_author_layout);
        authorLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A community author locks the own-story toggle, matching the disabled checkbox in
                // updateAuthorHeader.
                if (author.hasGroup())
                    return;
                myStorySelected = !myStorySelected;
                // setChecked also fires the checkbox listener, which stores the same value and
                // refreshes the button again.
                checkBox.setChecked(myStorySelected);
                updateSendButton();
            }
        });
        checkBox = (CheckBox) headerView.findViewById(R.id.check);
        // Checked before the listener is attached, so no callback fires here and the value matches
        // myStorySelected's initial true.
        checkBox.setChecked(true);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                myStorySelected = isChecked;
                updateSendButton();
            }
        });
        emptyView = (TextView) headerView.findViewById(R.id.tv_empty);
        sendWithMessageView = (TextView) headerView.findViewById(R.id.tv_send_with_message);
        headerDivider = headerView.findViewById(R.id.header_divider);

        authorPhoto = (VKImageView) headerView.findViewById(R.id.author_photo);
        authorTitle = (TextView) headerView.findViewById(R.id.author_title);
        authorSubtitle = (TextView) headerView.findViewById(R.id.author_subtitle);

        sendButton = (TextView) findViewById(R.id.btn_send);
        counterView = (TextView) findViewById(R.id.tv_counter);
        sendContainer = (FrameLayout) findViewById(R.id.fl_send);
        // The whole frame is the click target; send itself ignores the click when nothing is
        // selected.
        sendContainer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View v)
            {
                send();
            }
        });

        authorPickerLayout = findViewById(R.id.author_picker_layout);
        selectedAuthorName = (TextView) findViewById(R.id.selected_author);
        // Any touch on the detector closes the picker. Returning false leaves the touch
        // unconsumed.
        findViewById(R.id.touch_detector).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public final boolean onTouch(View v, MotionEvent event)
            {
                hideAuthorPicker();
                return false;
            }
        });
        arrowView = findViewById(R.id.arrow);
        selectedAuthorLayout = findViewById(R.id.selected_author_layout);
        ViewKt.setGuardedClickListener(selectedAuthorLayout, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (authorPickerLayout.getVisibility() == View.VISIBLE) {
                    hideAuthorPicker();
                    return;
                }
                showAuthorPicker();
            }
        });

        RecyclerView authorList = (RecyclerView) findViewById(R.id.author_list);
        authorList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // Choosing a different author resets own-story to checked and updates the chip name. For a
        // community it also locks the own-story row, hides search, reloads the header and empties
        // the list. Choosing the current author again only closes the picker.
        authorsAdapter = new AuthorsAdapter(new Function1<AuthorItem, Unit>() {
            @Override
            public Unit invoke(AuthorItem authorItem) {
                if (!author.equals(authorItem)) {
                    author = authorItem;
                    myStorySelected = true;
                    selectedAuthorName.setText(author.getAuthorName());
                    checkBox.setChecked(true);
                    authorLayout.setClickable(!author.hasGroup());
                    authorLayout.setFocusable(!author.hasGroup());
                    searchItem.setVisible(!author.hasGroup());
                    updateAuthorHeader();
                    updateSendButton();
                }
                if (authorPickerLayout.getVisibility() == View.VISIBLE) {
                    hideAuthorPicker();
                }
                return Unit.INSTANCE;
            }
        });
        authorList.setAdapter(authorsAdapter);
        // Initial render. updateAuthorHeader needs the adapter and checkBox created above, and
        // updateSendButton needs the send views.
        updateAuthorPicker();
        updateAuthorHeader();
        updateSendButton();

        // The list is filled here, and then the index is built over it. updateAuthorHeader runs
        // again because the earlier call copied the still-empty list into the adapter.
        Friends.getFriends(friends);
        friendsIndex.setItems(friends);
        friendsIndex.rebuildIndex();
        updateAuthorHeader();

        // Groups are requested only if not yet loaded, with no fixed publisher, and only when
        // story replies are allowed. canPickAuthor needs the same conditions anyway.
        boolean fetchGroups = groups == null && publishFromId == 0 && StoriesController.canReplyToStories();
        if (fetchGroups) {
            subscription = GroupsCache.INSTANCE.getGroups()
                    .subscribe(new Consumer<List<Group>>() {
                        @Override
                        public void accept(List<Group> itemsRxAdapterDataObserver) {
                            // The emitted groups rebuild the picker. An error is only logged, and
                            // the picker then stays hidden.
                            groups = itemsRxAdapterDataObserver;
                            updateAuthorPicker();
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            L.d(throwable);
                        }
                    });
        }
    }

    private void send()
    {
        // With nothing selected the call does nothing; the activity stays open.
        if (!canSend())
            return;

        ArrayList<Integer> ids = new ArrayList<>();
        // Friend ids are sent only for a user author; for a community the list is empty even if
        // friends were checked earlier.
        if (!author.hasGroup()) {
            for (UserProfile u : selectedFriends) {
                ids.add(u.uid);
            }
        }
        // flagged carries the own-story choice, and the target id comes from the author (its group
        // id).
        uploadParams.setFlagged(myStorySelected)
                .setUserIds(ids)
                .setTargetId(author.getGroupId());
        logStats(false);
        // A photo file wins; otherwise the current encoder parameters are uploaded as video. If
        // neither exists, stats are still logged but no upload runs and the activity stays open.
        if (imageFile != null)
        {
            StoriesController.uploadPhotoStory(imageFile, uploadParams);
            setResult(RESULT_OK);
            finish();
        }
        else if (StoriesController.getEncoderParameters() != null)
        {
            StoriesController.uploadVideoStory(StoriesController.getEncoderParameters(), uploadParams);
            setResult(RESULT_OK);
            finish();
        }
    }

    final void updateSendButton()
    {
        // Enabled look. Example: two checked friends plus own story, with no parent entry, show a
        // counter of "3". For a community author the counter is hidden.
        if (canSend())
        {
            sendContainer.setBackgroundResource(R.drawable.btn_send_story);
            sendButton.setTextColor(0xFFFFFFFF);
            if (!author.hasGroup()) {
                counterView.setText(Integer.toString(getSelectedCount()));
                counterView.setVisibility(View.VISIBLE);
            } else {
                counterView.setVisibility(View.GONE);
            }
        }
        else
        {
            sendContainer.setBackgroundColor(0xFFE6E6E6);
            sendButton.setTextColor(0xFF909499);
            counterView.setVisibility(View.GONE);
        }
    }

    // Selected friends, plus the own story and the parent story when they apply
    private int getSelectedCount()
    {
        // Example: with a parent entry, own story unchecked and no friends, the count is still 1,
        // so sending stays possible.
        return selectedFriends.size() + (myStorySelected ? 1 : 0) + (uploadParams.hasEntry() ? 1 : 0);
    }

    private boolean canSend()
    {
        return getSelectedCount() > 0;
    }

    private boolean canPickAuthor() {
        // All four must hold: replies allowed, at least one group, not a reply to an entry, and no
        // fixed publisher from the intent.
        return StoriesController.canReplyToStories() && CollectionUtils.isNotEmpty(groups) && !uploadParams.hasEntry() && publishFromId == 0;
    }

    final void updateAuthorPicker() {
        if (canPickAuthor()) {
            selectedAuthorLayout.setVisibility(View.VISIBLE);
            selectedAuthorName.setText(author.getAuthorName());
            // The chip replaces the title, and the toolbar's scroll-to-top click is removed.
            toolbar.setTitle("");
            toolbar.setOnClickListener(null);

            // The current user comes first, followed by each group in list order.
            List<Measurable> items = new ArrayList<>();
            items.add(AuthorItem.Factory.forCurrentUser());
            for (Group g : groups) {
                items.add(AuthorItem.Factory.fromGroup(g));
            }
            authorsAdapter.setItems(items);
            authorsAdapter.notifyDataSetChanged();

            // Shown only the first time for this key. The tooltip is placed by margins over the
            // container near the chip, and tapping it opens the picker.
            if (HintFader.isFirstShow("story_group_publish_tooltip")) {
                TextView tooltip = new TextView(this);
                tooltip.setTextSize(14);
                tooltip.setTextColor(0xffffffff);
                tooltip.setText(R.string.story_author_tooltip);
                tooltip.setLineSpacing(Screen.dpFloat(4), 1);
                tooltip.setBackgroundResource(R.drawable.bg_stories_authors_tooltip);
                tooltip.setPaddingRelative(Screen.dp(20), Screen.dp(23), Screen.dp(20), Screen.dp(19));
                tooltip.setMaxWidth(Screen.dp(250));
                tooltip.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAuthorPicker();
                    }
                });
                FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Absolute and relative start and end margins are both set, so the position holds
                // in right-to-left layouts as well.
                frameParams.setMargins(Screen.dp(56), Screen.dp(42), Screen.dp(16), 0);
                frameParams.setMarginStart(Screen.dp(56));
                frameParams.setMarginEnd(Screen.dp(16));
                container.addView(tooltip, frameParams);
                tooltipHelper = new HintFader(tooltip);
                tooltipHelper.show();
            }
        } else {
            // Without a picker the toolbar shows its title, and tapping the toolbar scrolls the
            // list back to the top.
            selectedAuthorLayout.setVisibility(View.INVISIBLE);
            toolbar.setTitle(R.string.story_sending);
            toolbar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (recyclerView != null) {
                        recyclerView.scrollToPosition(0);
                    }
                }
            });
        }
    }

    final void updateAuthorHeader() {
        // A community author disables the own-story checkbox and empties the friends list. Header
        // binding then hides the divider and the friend texts.
        authorPhoto.load(author.getImageUrl());
        if (!author.hasGroup()) {
            authorTitle.setText(R.string.my_story);
            authorSubtitle.setText(R.string.my_story_desc);
            checkBox.setEnabled(true);
            adapter.setFriends(friends);
        } else {
            authorTitle.setText(R.string.group_story);
            authorSubtitle.setText(R.string.group_story_desc);
            checkBox.setEnabled(false);
            adapter.setFriends(new ArrayList<UserProfile>());
        }

    }

    final void showAuthorPicker() {
        authorPickerLayout.setVisibility(View.VISIBLE);
        // The picker starts above by its own height and slides down. The empty listener replaces
        // the one set by hideAuthorPicker, because the listener stays on the view's animator.
        // Otherwise this animation's end would set the picker INVISIBLE.
        authorPickerLayout.setTranslationY(-1 * authorPickerLayout.getHeight());
        authorPickerLayout.animate()
                .translationY(0)
                .setDuration(300)
                .setInterpolator(new LinearOutSlowInInterpolator())
                .setListener(new AnimatorListenerAdapter() {})
                .start();
        arrowView.animate()
                .rotation(-180)
                .setDuration(300)
                .start();
        // Search is hidden while the picker is open, and hideAuthorPicker restores it.
        searchItem.setVisible(false);
        hideTooltip();
    }

    final void hideAuthorPicker() {
        authorPickerLayout.animate()
                .translationY(-1 * authorPickerLayout.getHeight())
                .setDuration(300)
                .setInterpolator(new FastOutLinearInInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Visibility changes only after the slide-out ends. Search comes back only
                        // for a user author.
                        authorPickerLayout.setVisibility(View.INVISIBLE);
                        searchItem.setVisible(!author.hasGroup());
                    }
                })
                .start();
        arrowView.animate()
                .rotation(0)
                .setDuration(300)
                .start();
    }

    private void hideTooltip() {
        if (tooltipHelper != null) {
            tooltipHelper.hide();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The first touch-down after the tooltip's interval has elapsed dismisses it. Every touch
        // is still dispatched normally.
        if (tooltipHelper != null && ev.getAction() == MotionEvent.ACTION_DOWN && tooltipHelper.isIntervalElapsed()) {
            hideTooltip();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the picker; otherwise it logs a back event and finishes.
        if (authorPickerLayout.getVisibility() == View.VISIBLE) {
            hideAuthorPicker();
            return;
        }
        logStats(true);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (subscription != null) {
            subscription.dispose();
        }
        super.onDestroy();
    }

    private final class HeaderHolder extends UsableRecyclerView.ViewHolder {

        public HeaderHolder()
        {
            // Every header holder wraps the one headerView created in onCreate, which sits at
            // position 0.
            super(headerView);
        }
    }

    private final class FriendsAdapter extends UsableRecyclerView.Adapter implements ProfileCheckListener
    {

        private final int headerViewType = 0;
        private final int friendViewType = 1;

        private final ArrayList<UserProfile> items = new ArrayList<>();

        /**
         * True when the last setFriends left no items; header binding reads it.
         */
        private boolean empty = false;

        public FriendsAdapter()
        {
            setHasStableIds(true);
        }

        @Override
        public final int getItemCount()
        {
            // One extra row for the header.
            return 1 + items.size();
        }

        @Override
        public final long getItemId(int position)
        {
            // Stable ids are 0 for the header and the uid for friends. Example: position 3 maps to
            // items[2] and its uid.
            return position == 0 ? 0 : items.get(position - 1).uid;
        }

        public final void setFriends(ArrayList<UserProfile> friendsList)
        {
            items.clear();
            if (friendsList != null)
            {
                items.addAll(friendsList);
            }
            notifyDataSetChanged();
            // notifyDataSetChanged only schedules a rebind, so the header binds later with this
            // updated flag.
            empty = items.size() == 0;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            if (viewType == headerViewType) {
                return new HeaderHolder();
            } else {
                return UserHolder.createCheckable(recyclerView)
                        .setCheckListener(this);
            }
        }

        @Override
        public int getItemViewType(int position)
        {
            return position == 0 ? headerViewType : friendViewType;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            UsableRecyclerView.ViewHolder viewHolder = (UsableRecyclerView.ViewHolder) holder;
            if (viewHolder instanceof UserHolder)
            {
                // The profile's checked flag is rewritten from selectedFriends before binding, so
                // recycled or re-filtered rows show the right state.
                UserProfile profile = items.get(position - 1);
                profile.checked = selectedFriends.contains(profile);
                ((UserHolder) viewHolder).setItem(profile);
            }
            else if (viewHolder instanceof HeaderHolder)
            {
                // For a user author the divider shows, with either the send-with-message hint or
                // the empty text. A community author hides all three.
                boolean empty = this.empty;
                if (!author.hasGroup()) {
                    headerDivider.setVisibility(View.VISIBLE);
                    if (empty)
                    {
                        sendWithMessageView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        sendWithMessageView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    }
                } else {
                    headerDivider.setVisibility(View.GONE);
                    sendWithMessageView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public final void onCheckedChanged(Object holder, boolean checked)
        {
            // The check listener passes the profile itself, which is added to or removed from the
            // set before the button refreshes.
            UserProfile profile = (UserProfile) holder;
            if (checked)
            {
                selectedFriends.add(profile);
            }
            else
            {
                selectedFriends.remove(profile);
            }
            updateSendButton();
        }
    }

    private void logStats(boolean back)
    {
        // Records the action (send or back), the facts (own story, friends messaged), photo or
        // video chosen by whether an image file exists, and the number of checked friends.
        StatsTracker.Event build = StatsTracker.event("stories_send_screen");
        if (back) {
            build.put("action", "go_back");
        } else {
            build.put("action", "send");
        }
        JSONArray actionFacts = new JSONArray();
        if (myStorySelected) {
            actionFacts.put("my_story");
        }
        if (selectedFriends.size() > 0) {
            actionFacts.put("send_via_message");
        }
        if (imageFile != null) {
            build.put("type", "photo");
        } else {
            build.put("type", "video");
        }
        build.put("action_facts", actionFacts);
        build.put("recipients_count", selectedFriends.size());
        build.commit();
    }
}
