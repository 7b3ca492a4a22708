/*
 * Edits one community manager passed as the "profile" argument. A radio group is preset from the
 * role stored in the profile's extra bundle. Save sends the checked role through
 * GroupsEditManager, and Remove sends a null role. Only on success is the profile updated in
 * place, a local broadcast sent for listeners of the change, and the screen closed.
 */
package sova.x.fragments.groupadmin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.RadioGroup;

import com.vk.navigation.FragmentLauncher;

import me.brasavel.appkit.fragments.ToolbarFragment;

import sova.x.R;
import sova.x.UserProfile;
import sova.x.VKApplication;
import sova.api.ApiCallback;
import sova.api.groups.GroupsEditManager;
import sova.x.data.BroadcastActions;

/**
 * A manager of the community "id": the role of "profile" (moderator, editor, administrator) is saved
 * with groups.editManager, or the manager removed; the change is broadcast (MANAGER_CHANGED /
 * MANAGER_REMOVED) for the managers list.
 */
public class ManagerEditFragment extends ToolbarFragment {

	public ManagerEditFragment() {
		super(R.layout.groupadmin_manager_edit);
	}

	public static void open(Bundle args, Activity activity) {
		new FragmentLauncher(ManagerEditFragment.class, args).startNow(activity);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final UserProfile profile = getArguments().getParcelable("profile");
		setTitle(profile.fullName);
		final RadioGroup roles = (RadioGroup) view.findViewById(R.id.roles);
		String role = profile.extra != null ? profile.extra.getString("role") : null;
		// A missing extra bundle, or any role other than administrator or editor, falls back to
		// moderator; for example, role "creator" checks role_moderator.
		roles.check("administrator".equals(role) ? R.id.role_admin : "editor".equals(role) ? R.id.role_editor : R.id.role_moderator);
		view.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int checked = roles.getCheckedRadioButtonId();
				// The checked button maps back to a role string, and to the matching localized
				// level label used as the new info line; with no button checked (-1) both fall
				// through to moderator.
				String newRole = checked == R.id.role_admin ? "administrator" : checked == R.id.role_editor ? "editor" : "moderator";
				save(profile, newRole, getString(checked == R.id.role_admin ? R.string.group_level_admin : checked == R.id.role_editor ? R.string.group_level_editor : R.string.group_level_moderator));
			}
		});
		view.findViewById(R.id.remove).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null role means removal, so the broadcast below carries only the user id.
				save(profile, null, null);
			}
		});
	}

	private void save(final UserProfile profile, final String role, final String label) {
		final int gid = getArguments().getInt("id");
		new GroupsEditManager(gid, profile.uid, role).setCallback(new ApiCallback<Boolean>(this) {
			@Override
			public void onSuccess() {
				// The role decides the action: null gives MANAGER_REMOVED, and any role gives
				// MANAGER_CHANGED.
				Intent intent = new Intent(role != null ? BroadcastActions.MANAGER_CHANGED : BroadcastActions.MANAGER_REMOVED);
				intent.putExtra("group_id", gid);
				if (role != null) {
					// The extra bundle is replaced, so the broadcast profile carries only the new
					// role, with the new label as its info line.
					profile.extra = new Bundle();
					profile.extra.putString("role", role);
					profile.info = label;
					intent.putExtra("profile", profile);
				} else {
					intent.putExtra("user_id", profile.uid);
				}
				// This goes through LocalBroadcastManager on the application context, so only
				// receivers in this process get it.
				LocalBroadcastManager.getInstance(VKApplication.appContext).sendBroadcast(intent);
				// The screen closes only after a successful call; if the call fails, it stays open
				// and nothing is broadcast.
				finish();
			}
		}).wrapProgress(getActivity()).exec();
	}
}
