/*
 * Shows a group's discussion board as a paged card list of topics and lets users create, delete,
 * close or reopen, and fix or unfix topics. loadPage requests pages from BoardGetTopics and hands
 * the topics to the inherited data list. It also records whether topics may be added and the
 * server's sort order. TopicsAdapter renders that same list. Taps from view holders open a topic
 * screen, or show a management menu to admins and to the topic's last updater. That menu's API
 * callbacks edit the topic's flag bits and reorder data in place, then call refreshList.
 */
package sova.x.fragments.discussions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.vk.navigation.FragmentLauncher;
import com.vk.stickers.StickerCache;

import me.brasavel.appkit.views.UsableRecyclerView;

import sova.x.AlertDialogs;
import sova.x.Density;
import sova.x.Navigator;
import sova.x.R;
import sova.x.TimeUtils;
import sova.x.ViewUtils;
import sova.api.ApiCallback;
import sova.api.ApiCallback2;
import sova.api.ApiRequest2;
import sova.api.BoardTopic;
import sova.x.api.board.BoardGetTopics;
import sova.x.api.board.BoardTopicDelete;
import sova.x.api.board.BoardTopicFix;
import sova.x.api.board.BoardTopicOpen;
import sova.x.auth.AuthSession;
import sova.x.data.Groups;
import sova.x.fragments.CardRecyclerFragment;
import sova.ui.holder.BoardTopicViewHolder;
import sova.x.ui.recyclerview.ItemFlagsProvider;

public class BoardTopicsFragment extends CardRecyclerFragment<BoardTopic> implements BoardTopicViewHolder.Listener {

    /**
     * Reads the id from the fragment arguments on every call, using the same "group_id" key that
     * TopicsArgs writes, and falls back to 0 when the key is absent.
     */
    final int getGroupId() {
        return getArguments().getInt("group_id", 0);
    }

    /**
     * Launcher for this fragment that stores the group id under the key getGroupId reads.
     */
    public static final class TopicsArgs extends FragmentLauncher {
        public TopicsArgs(int id) {
            super(BoardTopicsFragment.class);
            this.args.putInt("group_id", id);
        }
    }

    private TopicsAdapter adapter;
    /**
     * Set by the create dialog's OK button and cleared in onResume, which then starts a fresh
     * load, so the list is reloaded after returning from the new topic's screen.
     */
    boolean reloadPending = false;
    /**
     * Copied from the last loaded page's canAddTopics; it stays false until the first page
     * arrives, which keeps the create menu item hidden.
     */
    private boolean canCreate;
    /**
     * Order value from the last loaded page; only the unfix branch of isTopicActionAllowed reads
     * it, to re-place a topic among the non-fixed ones.
     */
    int sortMode;

    public BoardTopicsFragment() {
        super(20);
    }

    @Override
    protected final RecyclerView.Adapter getRecyclerAdapter() {
        // One adapter is kept for the fragment's lifetime, so repeated getRecyclerAdapter calls return
        // the same instance.
        if (adapter == null)
            adapter = new TopicsAdapter();
        return adapter;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The screen name is the group id appended to "board", e.g. group 42 gives "board42".
        Navigator.setScreenName(activity, "board" + getGroupId());
        // Loading begins on attach, so the first page request is sent before the list view is
        // created.
        startLoading();
        setTitle(R.string.topics);
        setHasOptionsMenu(true);
        StickerCache.getInstance().update();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.topics_list, menu);
        // Visibility follows canCreate, which loadPage updates before calling
        // invalidateOptionsMenu, so the rebuilt menu shows the item once the server allows new
        // topics.
        menu.findItem(R.id.create).setVisible(canCreate);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.create) {
            final EditText edit = new EditText(getActivity());
            edit.setHint(R.string.enter_topic_title);

            FrameLayout layout = new FrameLayout(getActivity());
            int p = Density.dp(10.0f);
            layout.setPadding(p, p, p, p);
            layout.addView(edit);
            final AlertDialog dialog = new AlertDialogs.AlertDialogBuilder(getActivity())
                    .setTitle(R.string.create_topic)
                    .setView(layout)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int which) {
                            // The flag is set before the empty-title check, so even an empty title
                            // causes a reload on the next resume, although no topic screen is
                            // opened.
                            reloadPending = true;
                            String title = edit.getText().toString();
                            if (title.length() == 0)
                                return;
                            new BoardTopicViewFragment.Builder(-1, getGroupId(), title).open(getActivity());
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create();
            // Requests the soft keyboard only once the dialog is shown, so the user can type the
            // title straight away.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
                }
            });
            dialog.show();
        }
        // Returns true for every menu item, not just create.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // An unfinished page request is cancelled when the fragment is destroyed; success clears
        // currentRequest, so a completed request is not cancelled here.
        if (currentRequest != null)
            currentRequest.cancel();
    }

    @Override
    public final void loadPage(int offset, int count) {
        // Offset and count come from the paging logic of CardRecyclerFragment.
        ApiRequest2<BoardGetTopics.Result> request = new BoardGetTopics(getGroupId(), offset, count)
                .setCallback(new ApiCallback2(this) {
                    @Override
                    public final void success(Object o) {
                        BoardGetTopics.Result result = (BoardGetTopics.Result) o;
                        // canCreate is assigned before invalidateOptionsMenu, so
                        // onCreateOptionsMenu sees the new value. sortMode is stored for later
                        // reinsertion of unfixed topics.
                        BoardTopicsFragment.this.onDataLoaded(result.topics);
                        canCreate = result.canAddTopics;
                        BoardTopicsFragment.this.invalidateOptionsMenu();
                        sortMode = result.order;
                        currentRequest = null;
                    }
                });
        getActivity();
        currentRequest = request.exec();
    }

    public final void refreshList() {
        // Posts the change notification through ViewUtils.runOnUiThread. Callers edit data in
        // place first, and the adapter reads data directly.
        ViewUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    // Topic flags: 1 = closed, 2 = fixed
    @Override
    public final void onTopicAction(BoardTopic topic, boolean isAdmin) {
        // The admin flag passed on comes from Groups, not from the isAdmin parameter; closed is
        // taken from bit 1 of the topic flags.
        new BoardTopicViewFragment.Builder(topic.id, getGroupId(), topic.title)
                .setAdmin(Groups.isAdmin(getGroupId()))
                .setClosed((topic.flags & 1) > 0)
                .setScrollToEnd(isAdmin, topic.numComments)
                .open(getActivity());
    }

    @Override
    public final boolean isTopicActionAllowed(final BoardTopic topic) {
        // A non-admin may manage only topics whose updatedBy equals the current user id. Otherwise
        // this returns false without showing the menu.
        if (!Groups.isAdmin(getGroupId()) && topic.updatedBy != AuthSession.getCurrent().getUid())
            return false;

        // Labels reflect the current state. For example, flags 3 (closed and fixed) yields delete,
        // open topic and unfix topic, at the indexes 0 to 2 that the switch below handles.
        new AlertDialogs.AlertDialogBuilder(getActivity())
                .setItems(new String[]{getResources().getString(R.string.delete),
                                getResources().getString((topic.flags & 1) > 0 ? R.string.open_topic : R.string.close_topic),
                                getResources().getString((topic.flags & 2) > 0 ? R.string.unfix_topic : R.string.fix_topic)},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0: {
                                        new AlertDialogs.AlertDialogBuilder(getActivity())
                                                .setTitle(R.string.delete_topic_title)
                                                .setMessage(R.string.delete_topic_confirm)
                                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        new BoardTopicDelete(getGroupId(), topic.id)
                                                                .setCallback(new ApiCallback(BoardTopicsFragment.this) {
                                                                    @Override
                                                                    public final void success() {
                                                                        // The topic is removed from the local list only
                                                                        // after the server confirms the delete.
                                                                        data.remove(topic);
                                                                        refreshList();
                                                                    }
                                                                }).wrapProgress(getActivity()).exec();
                                                    }
                                                })
                                                .setNegativeButton(R.string.no, null)
                                                .show();
                                        break;
                                    }
                                    case 1: {
                                        // The state is captured before the request: the call asks
                                        // for the opposite (!isClosed), and the callback flips bit
                                        // 1 to match. For example, reopening a topic with flags 3
                                        // leaves flags 2.
                                        final boolean isClosed = (topic.flags & 1) > 0;
                                        new BoardTopicOpen(getGroupId(), topic.id, !isClosed)
                                                .setCallback(new ApiCallback(BoardTopicsFragment.this) {
                                                    @Override
                                                    public final void success() {
                                                        Toast.makeText(getActivity(), isClosed ? R.string.topic_opened : R.string.topic_closed, Toast.LENGTH_SHORT).show();
                                                        if (isClosed)
                                                            topic.flags &= ~1;
                                                        else
                                                            topic.flags |= 1;
                                                        refreshList();
                                                    }
                                                }).wrapProgress(getActivity()).exec();
                                        break;
                                    }
                                    case 2: {
                                        // Same pattern for bit 2: the request sends !isFixed, and
                                        // on success the bit is toggled and the topic is moved.
                                        final boolean isFixed = (topic.flags & 2) > 0;
                                        new BoardTopicFix(getGroupId(), topic.id, !isFixed)
                                                .setCallback(new ApiCallback(BoardTopicsFragment.this) {
                                                    @Override
                                                    public final void success() {
                                                        Toast.makeText(getActivity(), isFixed ? R.string.topic_unfixed : R.string.topic_fixed, Toast.LENGTH_SHORT).show();
                                                        if (isFixed)
                                                            topic.flags &= ~2;
                                                        else
                                                            topic.flags |= 2;
                                                        if (isFixed) {
                                                            // Put the unfixed topic back according to the list's sort order
                                                            // (1/-1: by update time, 2/-2: by creation time)
                                                            data.remove(topic);
                                                            boolean addFlag = false;
                                                            // Reinserts the topic just before the first non-fixed
                                                            // topic that it should precede in the sort order. For
                                                            // example, with sortMode 1 and updated values
                                                            // [500, 300, 100], a topic updated at 200 matches at
                                                            // i = 2 and goes to index 2.
                                                            for (int i = 0; i < data.size(); i++) {
                                                                BoardTopic t2 = data.get(i);
                                                                if ((t2.flags & 2) > 0)
                                                                    continue;
                                                                if ((sortMode == 1 && topic.updated >= t2.updated)
                                                                        || (sortMode == -1 && topic.updated < t2.updated)
                                                                        || (sortMode == 2 && topic.created >= t2.created)
                                                                        || (sortMode == -2 && topic.created < t2.created)) {
                                                                    data.add(i, topic);
                                                                    addFlag = true;
                                                                    break;
                                                                }
                                                            }
                                                            // When no non-fixed topic should follow it, the topic
                                                            // is appended at the end.
                                                            if (!addFlag)
                                                                data.add(topic);
                                                        } else {
                                                            // A newly fixed topic is moved to index 0, ahead of
                                                            // any topics that were already fixed.
                                                            data.remove(topic);
                                                            data.add(0, topic);
                                                        }
                                                        refreshList();
                                                    }
                                                }).wrapProgress(getActivity()).exec();
                                        break;
                                    }
                                }
                            }
                        })
                .show();
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only request code 1 with an OK result; any other result leaves the list
        // untouched.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // The new topic is built locally from the result extras, the current user id and the
            // current time, instead of being fetched from the server; its comment count starts at
            // 1.
            BoardTopic topic = new BoardTopic();
            topic.id = data.getIntExtra("id", 0);
            topic.updated = topic.created = TimeUtils.getCurrentTime();
            topic.title = data.getStringExtra("title");
            topic.createdBy = AuthSession.getCurrent().getUid();
            topic.numComments = 1;
            topic.updatedBy = AuthSession.getCurrent().getUid();
            // Inserts before the first non-fixed topic so fixed topics stay on top. For example,
            // with [fixed, fixed, normal] the new topic goes to index 2.
            for (int i = 0; i < this.data.size(); i++) {
                if ((this.data.get(i).flags & 2) == 0) {
                    this.data.add(i, topic);
                    break;
                }
            }
            refreshList();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the list on every resume. A full reload starts only when the create dialog set
        // reloadPending, and the flag is cleared first so this happens once per confirmation.
        refreshList();
        if (reloadPending) {
            reloadPending = false;
            startLoading();
        }
    }

    /**
     * Reads the fragment's data list directly, so any in-place edit followed by refreshList is
     * reflected without copying.
     */
    protected final class TopicsAdapter extends UsableRecyclerView.Adapter implements ItemFlagsProvider {

        @Override
        public final int getItemCount() {
            return BoardTopicsFragment.this.data.size();
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each holder gets the fragment as its Listener, so taps reach onTopicAction and
            // isTopicActionAllowed.
            return new BoardTopicViewHolder(parent.getContext(), BoardTopicsFragment.this);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
            BoardTopicViewHolder holdert = (BoardTopicViewHolder) holder;
            holdert.setItem(BoardTopicsFragment.this.data.get(pos));
        }

        @Override
        public final int getItemFlags(int position) {
            // Every position reports the same constant flags, whatever the topic's state.
            return 6;
        }
    }

}
