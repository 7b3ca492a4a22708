/*
 * Shows a bottom sheet with a header item at the top and a list of action buttons under it, all in
 * one RecyclerView. The header and action list come from fragment arguments that
 * ActionSheetBuilder.toBundle() writes, and subclasses supply the header's adapter. A tap on an
 * action goes to the ActionHandler listener, which receives the header object and the action id,
 * and then the sheet closes. The listener is not stored in the arguments and is cleared with the
 * view, so it has to be set again through setListener after the fragment is recreated.
 */
package com.vk.music.fragment.menu;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vk.core.util.AnimProps;
import com.vk.core.util.Screen;
import com.vk.music.view.adapter.IdProvider;
import com.vk.music.view.adapter.ItemAdapter;
import com.vk.music.view.adapter.ItemViewHolder;
import com.vk.music.view.adapter.ViewList;

import java.util.ArrayList;
import java.util.Collections;

import sova.x.R;

public abstract class ActionSheetFragment<Header extends Parcelable>
        extends BottomSheetDialogFragment {
    Header header;
    ArrayList<Action> actions;
    protected ActionHandler<Header> listener;

    /**
     * Reads the keys that toBundle() writes, so the fragment must get its arguments from an
     * ActionSheetBuilder before it is shown; "extActions" is left for subclasses.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        header = bundle.getParcelable("header");
        actions = bundle.getParcelableArrayList("actions");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        RecyclerView view = new RecyclerView(getActivity());
        view.setLayoutParams(params);
        view.setHasFixedSize(true);
        // reverseLayout is true, so adapter position 0 sits at the bottom of the sheet and later
        // positions stack upward.
        view.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, true));
        // Captured for the binder below, which uses it to find the topmost action.
        final int size = actions.size();
        // Action buttons
        ItemAdapter<Action> actionSection = new ItemAdapter.AdapterBuilder<Action>(LayoutInflater.from(getContext()))
                .setLayout(R.layout.music_action_item)
                .setBinder(new ItemViewHolder.ItemBinder() {
                    @NonNull
                    @Override
                    public ViewList createHolder(@NonNull View view) {
                        return new ViewList().add(view);
                    }

                    @Override
                    public void bind(@NonNull ViewList views,
                                     @NonNull Object item,
                                     int position) {
                        Action action = (Action) item;
                        TextView actionView = (TextView) views.next();
                        AnimProps.setIconAndTint(actionView, action.iconRes, action.colorRes);
                        // The text is set only when hasTitle() is true; an icon-only action shows
                        // an empty label.
                        if (action.hasTitle()) {
                            actionView.setText(action.titleRes);
                        } else {
                            actionView.setText(null);
                        }
                        // With reverse layout, size - 1 is the action just under the header and 0
                        // is the bottom one. For size 3, position 2 gets an 8dp top margin and
                        // position 0 an 8dp bottom margin. When size is 1 only the top-margin
                        // branch runs.
                        if (position == size - 1) {
                            ((RecyclerView.LayoutParams) actionView.getLayoutParams())
                                    .topMargin = Screen.dp(8);
                            actionView.requestLayout();
                        } else if (position == 0) {
                            ((RecyclerView.LayoutParams) actionView.getLayoutParams())
                                    .bottomMargin = Screen.dp(8);
                            actionView.requestLayout();
                        }
                    }
                })
                .setClickListener(new ItemViewHolder.ItemClickListener() {
                    @Override
                    public void onClick2(@NonNull View view,
                                         @NonNull Object item,
                                         int position) {
                        Action action = (Action) item;
                        // Passes the id to the listener and closes the sheet.
                        notifyActionSelected(view.getContext(), header, action.actionId);
                        dismiss();
                    }
                })
                .setIdProvider(new IdProvider() {
                    @Override
                    public long getId(@NonNull Object item) {
                        // actionId also serves as the RecyclerView stable id, so each action in
                        // one sheet needs its own id.
                        return ((Action) item).actionId;
                    }
                })
                .setViewType(2)
                .build();
        actionSection.setItems(actions);
        // Header
        ItemAdapter<Header> headerSection = createHeaderSection(1);
        // The header is a single-item section.
        headerSection.setItems(Collections.singletonList(header));
        // Result adapter
        me.brasavel.appkit.utils.UsableMergeRecyclerAdapter adapter = new me.brasavel.appkit.utils.UsableMergeRecyclerAdapter();
        // Stable ids come from the IdProviders of both sections.
        adapter.setHasStableIds(true);
        // Actions are added before the header, so with reverse layout the header ends up at the
        // top of the sheet.
        adapter.addAdapter(actionSection);
        adapter.addAdapter(headerSection);
        // Set view adapter
        view.setAdapter(adapter);
        return view;
    }

    public final void setListener(@Nullable ActionHandler<Header> listener) {
        this.listener = listener;
    }

    @Override
    public void onDestroyView() {
        // Dropping the listener here keeps the fragment from holding the caller's handler past its
        // view. A recreated sheet has no handler until attachListener or setListener runs again.
        listener = null;
        super.onDestroyView();
    }

    /**
     * The handler's boolean result is ignored; the sheet closes whether or not a listener was set
     * or handled the id.
     */
    protected final void notifyActionSelected(@NonNull Context context,
                                              @NonNull Header header,
                                              int id) {
        if (listener != null) {
            listener.handle(context, header, id);
        }
        dismiss();
    }

    @NonNull
    protected abstract ItemAdapter<Header> createHeaderSection(int viewType);

    @Override
    public int getTheme() {
        return R.style.BottomSheetTheme;
    }

    /**
     * Gathers a header, the actions and the extra header actions, and packs them into arguments
     * with toBundle(). The listener stays in the builder for the caller to pass to setListener.
     */
    static class ActionSheetBuilder<Header extends Parcelable> {

        final ArrayList<Action> actions = new ArrayList<>();
        final ArrayList<Action> extActions = new ArrayList<>();
        final Header header;
        @Nullable
        final ActionHandler<Header> listener;

        ActionSheetBuilder(Header header, @Nullable ActionHandler<Header> listener) {
            this.header = header;
            this.listener = listener;
        }

        public void addAction(int id, @DrawableRes int icon, @StringRes int title) {
            // Prepends because the list is drawn bottom-up. Calling addAction with A and then B
            // stores [B, A], which shows A above B, so the on-screen order matches the call order.
            actions.add(0, new Action(id, icon, title));
        }

        public void addExtAction(int id, @DrawableRes int icon) {
            // Extra actions are appended; they are never shown by this class, only by subclasses
            // that read "extActions".
            extActions.add(new Action(id, icon));
        }

        public void addExtActionWithColor(int id,
                                          @DrawableRes int icon,
                                          @ColorRes int color) {
            Action action = new Action(id, icon);
            // Replaces the default gray tint from the two-argument constructor.
            action.colorRes = color;
            extActions.add(action);
        }

        @NonNull
        protected final Bundle toBundle() {
            // Keys must match the reads in onCreate and in subclasses ("extActions").
            Bundle bundle = new Bundle();
            bundle.putParcelable("header", header);
            bundle.putParcelableArrayList("actions", actions);
            bundle.putParcelableArrayList("extActions", extActions);
            return bundle;
        }
    }

    /**
     * handle returns whether the id was dealt with, so a wrapping handler can decide whether to
     * fall back to its own handling.
     */
    public interface ActionHandler<T> {
        boolean handle(@NonNull Context context,
                       @NonNull T t,
                       int id);
    }
}
