/*
 * Robolectric test that builds a community row holder inside a plain frame layout of a live
 * activity. It binds one Group with setItem, reads back three text views by id, then clicks the
 * row's item view.
 */
package sova.ui.holder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.Application;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vk.core.util.AppContextHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import sova.api.Group;
import sova.x.R;
import sova.x.callbacks.ItemClickListener;

/**
 * A community row shows the name, the activity line and the follower count with grouped digits, and a tap reports
 * the bound community.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GroupViewHolderTest {

	@Test
	public void showsCommunityAndReportsTap() {
		// Set before anything else in the test, so code that reads the shared application context
		// finds the application.
		AppContextHolder.appContext = RuntimeEnvironment.getApplication();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A one-element array lets the anonymous listener write the tapped group back to the test;
		// it stays null until a click.
		final Group[] clicked = {null};
		// setClickCallback returns the holder itself, so construction and listener setup chain in
		// one expression.
		GroupViewHolder holder = new GroupViewHolder(new FrameLayout(activity)).setClickCallback(new ItemClickListener<Group>() {
			@Override
			public void onItemClick(Group group) {
				clicked[0] = group;
			}
		});
		Group group = new Group();
		group.name = "Night owls";
		group.activity = "Birdwatching";
		// 1234 must show as "1 234 followers": the digits are grouped by a space before the
		// hundreds, not by a comma.
		group.membersCount = 1234;
		holder.setItem(group);

		assertEquals("Night owls", ((TextView) holder.itemView.findViewById(R.id.title)).getText().toString());
		assertEquals("Birdwatching", ((TextView) holder.itemView.findViewById(R.id.subtitle)).getText().toString());
		assertEquals("1 234 followers", ((TextView) holder.itemView.findViewById(R.id.info)).getText().toString());
		holder.itemView.performClick();
		// assertSame, not assertEquals: the callback must receive the very object that was bound.
		assertSame(group, clicked[0]);
	}
}
