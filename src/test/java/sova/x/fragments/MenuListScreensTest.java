/*
 * Each test shows one of the menu's list screens in a bare activity while a local API server
 * answers, then checks that the server received the screen's method and that the list holds the
 * answer's rows. setUp prepares the server with one answer of two people, which the friends and
 * photos tests read back; the transfers test registers its own answer for money.getTransfers
 * before showing its screen. show() attaches the fragment and pumps the main looper until the list
 * is filled and visible, and assertListShown lays the rows out and reads each name.
 */
package sova.x.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sova.x.TestViews.findList;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


import sova.x.fragments.friends.FriendsFragment;
import sova.x.fragments.money.MoneyTransfersFragment;

import sova.api.LocalApiServer;
import sova.x.TestViews;

/**
 * The menu's list screens show what their request returns: friends (friends.get; bookmarked people take the same path),
 * the user's photos (photos.getAll), the money transfers (money.getTransfers).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MenuListScreensTest {

	/**
	 * A fresh server for each test, started in setUp and stopped in tearDown, so no test sees
	 * another's answers or recorded forms.
	 */
	private LocalApiServer api;

	@Before
	public void setUp() throws Exception {
		api = TestViews.prepare(42, "t1");
		// Two people, Ann Lee (id 2) and Bob Ray (id 3), in this order; the friends and photos
		// screens are each expected to show exactly these two rows.
		api.answer("/", "{\"response\":{\"count\":2,\"items\":[{\"id\":2,\"first_name\":\"Ann\",\"last_name\":\"Lee\"},"
				+ "{\"id\":3,\"first_name\":\"Bob\",\"last_name\":\"Ray\"}]}}");
	}

	@After
	public void tearDown() {
		api.stop();
	}

	@Test
	public void friendsScreenListsFriendsGet() throws Exception {
		assertListShown(new FriendsFragment(), "/method/friends.get");
	}

	@Test
	public void photosScreenShowsPhotosGetAll() throws Exception {
		// The photos test only counts adapter items; it reads no row text.
		RecyclerView list = show(new PhotosFragment());
		assertFalse(api.forms("/method/photos.getAll").isEmpty());
		assertEquals(2, list.getAdapter().getItemCount());
	}

	@Test
	public void moneyTransfersScreenShowsEachTransferWithItsOtherUser() throws Exception {
		// The other user of each transfer is found through "profiles": the first transfer (2 to
		// 42) comes in from Ann Lee, the second (42 to 3) goes out to Bob Ray, 42 being the value
		// given to prepare in setUp.
		api.answer("/method/money.getTransfers", "{\"response\":{\"count\":2,\"items\":["
				+ "{\"id\":7,\"from_id\":2,\"to_id\":42,\"date\":1500000000,\"status\":1,\"amount\":{\"amount\":\"100\",\"currency\":{\"name\":\"RUB\"},\"text\":\"100\"}},"
				+ "{\"id\":8,\"from_id\":42,\"to_id\":3,\"date\":1500000000,\"status\":0,\"amount\":{\"amount\":\"5\",\"currency\":{\"name\":\"USD\"},\"text\":\"5\"}}],"
				+ "\"profiles\":[{\"id\":2,\"first_name\":\"Ann\",\"last_name\":\"Lee\"},{\"id\":3,\"first_name\":\"Bob\",\"last_name\":\"Ray\"}]}}");
		RecyclerView list = show(new MoneyTransfersFragment());
		assertFalse(api.forms("/method/money.getTransfers").isEmpty());
		// A RecyclerView has child views only after a layout pass, so the rows are laid out before
		// they are counted and read.
		sova.x.JobRun.layout(list);
		assertEquals(2, list.getChildCount());
		// In each transfer row the second child is a vertical block whose first text is the other
		// user's name and whose second is the amount.
		LinearLayout in = (LinearLayout) ((LinearLayout) list.getChildAt(0)).getChildAt(1);
		LinearLayout out = (LinearLayout) ((LinearLayout) list.getChildAt(1)).getChildAt(1);
		assertEquals("Ann Lee", ((TextView) in.getChildAt(0)).getText().toString());
		// An incoming RUB amount starts with "+" and the ruble sign; startsWith allows more text
		// after the amount.
		assertTrue(((TextView) in.getChildAt(1)).getText().toString().startsWith("+100 \u20bd"));
		assertEquals("Bob Ray", ((TextView) out.getChildAt(0)).getText().toString());
		// An outgoing USD amount starts with the minus sign U+2212, not a hyphen, followed by "$".
		assertTrue(((TextView) out.getChildAt(1)).getText().toString().startsWith("\u22125 $"));
	}

	/**
	 * commitNow makes the fragment's view exist at once; the loop then gives the background
	 * request up to 100 rounds of 50 ms (about 5 s), idling the main looper so that results posted
	 * to it are applied. The list is returned even if it never fills, so the caller's assertions
	 * report the failure.
	 */
	private RecyclerView show(android.app.Fragment fragment) throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		RecyclerView list = findList(fragment.getView());
		for (int i = 0; i < 100 && (list.getAdapter().getItemCount() < 2 || list.getVisibility() != View.VISIBLE); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return list;
	}

	private void assertListShown(android.app.Fragment fragment, String method) throws Exception {
		RecyclerView list = show(fragment);
		assertFalse(api.forms(method).isEmpty());
		assertEquals(View.VISIBLE, list.getVisibility());
		sova.x.JobRun.layout(list);
		assertEquals(2, list.getChildCount());
		// In a friend row the name is the second child of the row's layout.
		assertEquals("Ann Lee", ((TextView) ((LinearLayout) list.getChildAt(0)).getChildAt(1)).getText().toString());
		assertEquals("Bob Ray", ((TextView) ((LinearLayout) list.getChildAt(1)).getChildAt(1)).getText().toString());
	}
}
