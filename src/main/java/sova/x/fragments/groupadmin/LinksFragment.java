/*
 * Admin screen that lists a group's links and lets the user add, edit, delete and open them, using
 * the group id from the fragment arguments for every request. Links load through GetLinksRequest
 * into the inherited data list. Each successful add, edit or delete changes that list in place and
 * calls updateList instead of reloading. A successful add or delete sets needsReload, and
 * onDestroy then broadcasts a profile reload for the group. A failed add or edit reopens the same
 * dialog, filled with what the user typed.
 */
package sova.x.fragments.groupadmin;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.vk.common.links.LinkRouter;

import java.util.List;

import sova.x.AlertDialogs;
import sova.x.R;
import sova.x.UserProfile;
import sova.x.VKApplication;
import sova.api.ApiCallback;
import sova.api.ApiCallback2;
import sova.api.ApiRequest2;
import sova.api.groups.AddLinkRequest;
import sova.api.groups.DeleteLinkRequest;
import sova.api.groups.EditLinkRequest;
import sova.api.groups.GetLinksRequest;
import sova.ui.holder.UserHolder;

public class LinksFragment extends AbsAdminUserListFragment {
    /**
     * Set only after a successful add or delete, not after an edit; onDestroy reads it to decide
     * whether to send the reload broadcast.
     */
    boolean needsReload = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Without this, onCreateOptionsMenu is not called and the add item never appears.
        setHasOptionsMenu(true);
        setTitle(R.string.group_links);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.add, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.add){
            // A null profile with edit false opens a blank add dialog.
            showLinkDialog(null, false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void showItemMenu(View v, UserProfile user) {
        final UserProfile profile = user;
        PopupMenu menu = new PopupMenu(getActivity(), v);
        // Item ids 0 and 1 are the values matched by the switch in the click listener below.
        menu.getMenu().add(0, 0, 0, R.string.edit);
        menu.getMenu().add(0, 1, 0, R.string.delete);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public final boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                case 0:
                    showLinkDialog(profile, true);
                    break;
                case 1:
                    new AlertDialogs.AlertDialogBuilder(getActivity()).setTitle(R.string.confirm).setMessage(R.string.group_delete_link_confirm).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Deletes by the link's uid within the group; the list only changes
                            // once the server reports success.
                            new DeleteLinkRequest(getArguments().getInt("id"), profile.uid).setCallback(new ApiCallback(getActivity()) {
                                @Override
                                public final void onSuccess() {
                                    // Removes this exact profile object from data, so the row
                                    // disappears without a reload.
                                    data.remove(profile);
                                    updateList();
                                    needsReload = true;
                                }
                            }).wrapProgress(getActivity()).execute();
                        }
                    }).setNegativeButton(R.string.no, null).show();
                    break;
                }
                return true;
            }
        });
        menu.show();
    }

    @Override
    protected final void loadPage(int offset, int count) {
        // offset and count are not passed on; the request fetches all of the group's links at once
        // and hands the whole list to onDataLoaded.
        new GetLinksRequest(getArguments().getInt("id")).setCallback(new ApiCallback2<List<UserProfile>>(this) {
            @Override
            public final void onResult(List<UserProfile> profiles) {
                onDataLoaded(profiles);
            }
        }).execute();
    }

    @Override
    public void onDestroy() {
        if (needsReload) {
            // Ask the group profile to reload since its links have changed
            Intent intent = new Intent("com.vkontakte.android.RELOAD_PROFILE");
            // The group id is sent negated, so group 42 goes out as -42.
            intent.putExtra("id", -getArguments().getInt("id"));
            // Only receivers holding this permission get the broadcast.
            VKApplication.appContext.sendBroadcast(intent, "sova.x.permission.ACCESS_DATA");
        }
        super.onDestroy();
    }

    /**
     * There are three modes: a null profile gives a blank add, a profile with edit false is a
     * prefilled retry of a failed add, and a profile with edit true edits an existing link with
     * its address locked.
     */
    private void showLinkDialog(final UserProfile profile, final boolean edit) {
        final View view = View.inflate(getActivity(), R.layout.edit_link, null);
        if (profile != null) {
            // The address can be changed only when adding; an edit sends just the description
            // text.
            view.findViewById(R.id.address).setEnabled(!edit);
            ((TextView) view.findViewById(R.id.address)).setText(profile.url);
            if (!edit) {
                ((TextView) view.findViewById(R.id.description)).setText(profile.description);
            } else {
                // For type 1 the editable field holds description and info is shown as the
                // subtitle. For other types the editable field holds info and description is shown
                // as the title. The success and error handlers write back to whichever field was
                // editable.
                if (profile.type == 1) {
                    ((TextView) view.findViewById(R.id.description)).setText(profile.description);
                    ((TextView) view.findViewById(R.id.subtitle)).setText(profile.info);
                    view.findViewById(R.id.title).setVisibility(View.GONE);
                } else {
                    ((TextView) view.findViewById(R.id.description)).setText(profile.info);
                    ((TextView) view.findViewById(R.id.title)).setText(profile.description);
                    view.findViewById(R.id.subtitle).setVisibility(View.GONE);
                }
            }
        }
        // In add mode only the address and description fields stay visible.
        if (!edit) {
            view.findViewById(R.id.title).setVisibility(View.GONE);
            view.findViewById(R.id.subtitle).setVisibility(View.GONE);
        }
        new AlertDialogs.AlertDialogBuilder(getActivity()).setTitle(edit ? R.string.edit_link : R.string.add_link)
        .setView(view)
        .setPositiveButton(profile != null ? R.string.save : R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                if (edit) {
                    final String description = ((TextView) view.findViewById(R.id.description)).getText().toString();
                    new EditLinkRequest(getArguments().getInt("id"), profile.uid, description).setCallback(new ApiCallback(getActivity()) {
                        @Override
                        public final void onSuccess() {
                            // The text goes back into the same field the dialog showed as
                            // editable, following the type 1 split used when filling the dialog.
                            if (profile.type == 1)
                                profile.description = description;
                            else profile.info = description;

                            // Puts the updated profile into the first row with a matching uid,
                            // then stops searching.
                            for (int i = 0; i < data.size(); i++) {
                                if (data.get(i).uid == profile.uid) {
                                    data.set(i, profile);
                                    break;
                                }
                            }
                            updateList();
                        }
                        @Override
                        public final void onError(ApiRequest2.ApiError err) {
                            super.onError(err);
                            // The typed text is stored in the profile before the dialog reopens,
                            // so the retry shows what the user entered.
                            if (profile.type == 1)
                                profile.description = description;
                            else profile.info = description;
                            // Reopen the dialog with the entered text so the user can retry
                            showLinkDialog(profile, true);
                        }
                    }).wrapProgress(getActivity()).execute();
                } else {
                    String url = ((TextView) view.findViewById(R.id.address)).getText().toString();
                    if (!url.startsWith("http://") && !url.startsWith("https://"))
                        url = "http://" + url;
                    final String description = ((TextView) view.findViewById(R.id.description)).getText().toString();
                    // A final copy of the possibly prefixed url, so the error callback can use it.
                    final String fUrl = url;
                    new AddLinkRequest(getArguments().getInt("id"), url, description).setCallback(new ApiCallback2<UserProfile>(getActivity()) {
                        @Override
                        public final void onResult(UserProfile result) {
                            // A new link is inserted at the top of the list.
                            data.add(0, result);
                            updateList();
                            needsReload = true;
                        }
                        @Override
                        public final void onError(ApiRequest2.ApiError err) {
                            super.onError(err);
                            // Builds a throwaway profile from the typed url and description.
                            // Passing edit false reopens the dialog in add mode with both fields
                            // filled, so the user can retry.
                            UserProfile p = new UserProfile();
                            p.url = fUrl;
                            p.description = description;
                            showLinkDialog(p, false);
                        }
                    }).wrapProgress(getActivity()).execute();
                }
            }
        }).setNegativeButton(R.string.cancel, null).show();
    }

    @Override
    public final void openLink(UserProfile link) {
        // Opens the link's stored url through LinkRouter.
        LinkRouter.openLink(getActivity(), link.url);
    }

    @Override
    protected final UserHolder<UserProfile> createViewHolder(ViewGroup parent) {
        // Rows use the editable item layout, which gives each row its item menu.
        return new EditUserHolder(this, parent);
    }

    private static final class EditUserHolder extends AbsUserItemHolder<UserProfile> {
        protected EditUserHolder(AbsAdminUserListFragment fr, ViewGroup parent) {
            super(fr, parent, R.layout.groupadmin_user_item_edit);
        }

        @Override
        public final void bind(UserProfile profile) {
            super.bind(profile);

            // The online indicator is hidden because each row shows a link.
            onlineView.setVisibility(View.GONE);
        }
    }
}
