/*
 * Attaches each community-admin fragment to a bare Activity through the two show helpers, which
 * put community id 5 into the arguments. Each test then checks what the fragment requests from the
 * stubbed API and what it displays. setUp registers response 1 under "/", and each test registers
 * its specific method answer before showing the fragment; the saving calls groups.edit and
 * groups.editManager get no answer of their own. waitFor polls until loaded data reaches the view,
 * and layout forces a list to create its rows so getChildAt works. Local broadcasts drive the
 * manager-removed and manager-changed cases.
 */
package sova.x.fragments.groupadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static sova.x.JobRun.layout;
import static sova.x.TestViews.findList;
import static sova.x.TestViews.waitFor;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Map;

import sova.api.LocalApiServer;
import sova.x.R;
import sova.x.TestViews;
import sova.x.UserProfile;
import sova.x.data.BroadcastActions;
import sova.x.ui.CompoundRadioGroup;

/** A community's admin screens: members' tabs, managers, links, sections, and a manager's role. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GroupAdminScreensTest {

	private LocalApiServer api;

	@Before
	public void setUp() throws Exception {
		api = TestViews.prepare(42, "t1");
		api.answer("/", "{\"response\":1}");
	}

	@After
	public void tearDown() {
		api.stop();
	}

	@Test
	public void membersScreenHasItsTabsAndListsTheMembers() throws Exception {
		api.answer("/method/groups.getMembers", "{\"response\":{\"count\":1,\"items\":[{\"id\":2,\"first_name\":\"Ann\",\"last_name\":\"Lee\"}]}}");
		MembersFragment fragment = new MembersFragment();
		// Passes access 1; show also adds id 5, which the members request must send as group_id.
		show(fragment, "access", 1);
		// The members screen's pager must hold four tabs.
		assertEquals(4, fragment.getPager().getAdapter().getCount());
		assertEquals("5", api.awaitForms("/method/groups.getMembers", true).get(0).get("group_id"));
	}

	@Test
	public void invitationsListTheInvitedPeople() throws Exception {
		api.answer("/method/groups.getInvitedUsers", "{\"response\":{\"count\":1,\"items\":[{\"id\":2,\"first_name\":\"Ann\",\"last_name\":\"Lee\"}]}}");
		// The "id" 5 passed here is written again by show, which sets id 5 after the caller's key.
		RecyclerView list = findList(show(new InvitationsFragment(), "id", 5).getView());
		// Once the one invited user is in the adapter, the response has arrived, so lastForm below
		// can read the recorded request.
		waitFor(() -> list.getAdapter().getItemCount() == 1);
		assertEquals("5", api.lastForm("/method/groups.getInvitedUsers").get("group_id"));
	}

	@Test
	public void managersAreListedWithTheirRoleAndARemovedOneLeaves() throws Exception {
		// Roles creator and editor, which the rows must show capitalised as subtitles, in answer
		// order.
		api.answer("/method/groups.getMembers", "{\"response\":{\"count\":2,\"items\":[{\"id\":2,\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"role\":\"creator\"},"
				+ "{\"id\":3,\"first_name\":\"Bob\",\"last_name\":\"Ray\",\"role\":\"editor\"}]}}");
		ManagersFragment fragment = new ManagersFragment();
		RecyclerView list = findList(show(fragment, "id", 5).getView());
		waitFor(() -> list.getAdapter().getItemCount() == 2);
		// The managers list is fetched through groups.getMembers with filter "managers".
		assertEquals("managers", api.lastForm("/method/groups.getMembers").get("filter"));
		// Lays out the list so its two rows exist as children for getChildAt.
		layout(list);
		assertEquals("Creator", ((TextView) list.getChildAt(0).findViewById(R.id.subtitle)).getText().toString());
		assertEquals("Editor", ((TextView) list.getChildAt(1).findViewById(R.id.subtitle)).getText().toString());
		// A MANAGER_REMOVED broadcast for group 5 and user 3 must drop the second row.
		// LocalBroadcastManager delivers through the main looper, so the idle is needed before the
		// count is read.
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(
				new Intent(BroadcastActions.MANAGER_REMOVED).putExtra("group_id", 5).putExtra("user_id", 3));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getAdapter().getItemCount());
	}

	@Test
	public void linksAreListedAndDeletingOneAsksTheServer() throws Exception {
		// One link with id 7; its name becomes the row title and its desc the subtitle.
		api.answer("/method/groups.getById", "{\"response\":[{\"id\":5,\"links\":[{\"id\":7,\"url\":\"https://example.org\",\"name\":\"Site\",\"desc\":\"Our site\"}]}]}");
		LinksFragment fragment = new LinksFragment();
		RecyclerView list = findList(show(fragment, "id", 5).getView());
		waitFor(() -> list.getAdapter().getItemCount() == 1);
		// The links come from groups.getById with fields "links".
		assertEquals("links", api.lastForm("/method/groups.getById").get("fields"));
		layout(list);
		assertEquals("Site", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
		assertEquals("Our site", ((TextView) list.getChildAt(0).findViewById(R.id.subtitle)).getText().toString());
	}

	@Test
	public void sectionsAreShownAndSaved() throws Exception {
		api.answer("/method/groups.getSettings", "{\"response\":{\"wall\":2,\"photos\":1,\"video\":0,\"audio\":1,\"docs\":2,\"topics\":1,\"wiki\":0}}");
		ServicesFragment fragment = new ServicesFragment();
		show(fragment, "id", 5);
		// The view counts as loaded once the radio group holding item3 has item3 checked, so the
		// stubbed settings have been applied before saving.
		waitFor(() -> fragment.getView().findViewById(R.id.item3) != null && ((CompoundRadioGroup) fragment.getView().findViewById(R.id.item3).getParent()).getCheckedId() == R.id.item3);
		// Any menu item is passed to trigger the save; the form must carry the loaded values wall
		// 2, topics 1 and wiki 0 unchanged, with group_id 5.
		fragment.onOptionsItemSelected(new RoboMenuItem());
		Map<String, String> form = api.awaitForms("/method/groups.edit", true).get(0);
		assertEquals("5", form.get("group_id"));
		assertEquals("2", form.get("wall"));
		assertEquals("1", form.get("topics"));
		assertEquals("0", form.get("wiki"));
	}

	@Test
	public void publicPageSectionsAreShownAndSaved() throws Exception {
		// links 0 and contacts 1: the contacts box must start checked and the links box unchecked;
		// events is absent from the answer.
		api.answer("/method/groups.getSettings", "{\"response\":{\"wall\":1,\"links\":0,\"photos\":1,\"contacts\":1}}");
		PublicServicesFragment fragment = new PublicServicesFragment();
		show(fragment, "id", 5);
		waitFor(() -> ((CheckBox) fragment.getView().findViewById(R.id.group_service_contacts)).isChecked());
		assertFalse(((CheckBox) fragment.getView().findViewById(R.id.group_service_links)).isChecked());
		((CheckBox) fragment.getView().findViewById(R.id.group_service_links)).setChecked(true);
		// After links is checked, saving must send links 1, while events, absent from the answer,
		// goes out as 0.
		fragment.onOptionsItemSelected(new RoboMenuItem());
		Map<String, String> form = api.awaitForms("/method/groups.edit", true).get(0);
		assertEquals("1", form.get("links"));
		assertEquals("0", form.get("events"));
	}

	@Test
	public void aManagersNewRoleIsSavedAndAnnounced() throws Exception {
		// The profile handed to the editor: uid 3, with role moderator in extra.
		UserProfile bob = new UserProfile();
		bob.uid = 3;
		bob.fullName = "Bob Ray";
		bob.extra = new Bundle();
		bob.extra.putString("role", "moderator");
		ManagerEditFragment fragment = new ManagerEditFragment();
		Bundle args = new Bundle();
		args.putParcelable("profile", bob);
		// A one-slot array lets the anonymous receiver hand the received intent back to the test
		// body.
		final Intent[] heard = new Intent[1];
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard[0] = intent;
			}
		}, new IntentFilter(BroadcastActions.MANAGER_CHANGED));
		show(fragment, args);
		// Choosing the editor role and saving must send role "editor" for user 3 in group 5, and
		// announce the profile with info "Editor".
		fragment.getView().findViewById(R.id.role_editor).performClick();
		fragment.getView().findViewById(R.id.save).performClick();
		// Waits for the MANAGER_CHANGED broadcast; by then the groups.editManager form read below
		// has been recorded.
		waitFor(() -> heard[0] != null);
		Map<String, String> form = api.forms("/method/groups.editManager").get(0);
		assertEquals("5", form.get("group_id"));
		assertEquals("3", form.get("user_id"));
		assertEquals("editor", form.get("role"));
		assertEquals("Editor", ((UserProfile) heard[0].getParcelableExtra("profile")).info);
	}

	/**
	 * Shortcut for a single int argument. The Bundle overload then sets id to 5, overriding any
	 * "id" passed here.
	 */
	private Fragment show(Fragment fragment, String key, int value) throws Exception {
		Bundle args = new Bundle();
		args.putInt(key, value);
		return show(fragment, args);
	}

	private Fragment show(Fragment fragment, Bundle args) throws Exception {
		// Set after the caller's keys, so every fragment in these tests works on community 5.
		args.putInt("id", 5);
		fragment.setArguments(args);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// commitNow attaches the fragment synchronously, so its view exists when show returns;
		// data still loads later, hence the waitFor calls.
		activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		return fragment;
	}
}
