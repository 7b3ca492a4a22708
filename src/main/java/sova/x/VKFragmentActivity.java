/*
 * Base activity that ties each screen to app-wide hooks. It registers a logout receiver in
 * onCreate and unregisters it in onDestroy. It shows the up arrow unless this activity is the task
 * root, and treats that arrow as Back. Pause and resume are reported to ActivityLifecycleHelper.
 * After every title or configuration change, it restyles the framework action bar title and
 * subtitle to scroll as a marquee.
 */
package sova.x;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.vk.common.ActivityLifecycleHelper;

import sova.x.activities.LogoutReceiver;
import sova.app.utils.L;

public class VKFragmentActivity extends AppCompatActivity {

	/**
	 * Set in onCreate and used by onDestroy, which assumes onCreate ran first.
	 */
	private LogoutReceiver logoutReceiver = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		logoutReceiver = LogoutReceiver.register(this);

		getWindow().setBackgroundDrawableResource(R.drawable.transparent);
		// The up arrow appears only when another activity sits beneath this one in the task.
		if(!isTaskRoot() && getSupportActionBar() != null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onDestroy()
	{
		logoutReceiver.unregister();
		super.onDestroy();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId()==android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override public void onPause() {
		super.onPause();

		ActivityLifecycleHelper.instance.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		ActivityLifecycleHelper.instance.onResume(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		marqueeActionBarTitles();
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		marqueeActionBarTitles();
	}

	@Override
	public void setTitle(int titleId) {
		super.setTitle(titleId);
		marqueeActionBarTitles();
	}

	/**
	 * The restyle is posted to the decor view and runs 100 ms later on the UI thread, not inside
	 * setTitle or onConfigurationChanged. The views are found by the framework ids
	 * action_bar_title and action_bar_subtitle, and an id of 0 means the platform defines none. A
	 * view missing from this layout makes findViewById return null; the resulting exception is
	 * caught and only logged.
	 */
	private void marqueeActionBarTitles() {
		final View decorView = getWindow().getDecorView();
		if (decorView == null) {
			return;
		}

		decorView.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					int mainTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");

					if (mainTitleId != 0) {
						TextView mainTitle = (TextView) findViewById(mainTitleId);
						mainTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
						mainTitle.setSelected(true);
						mainTitle.setHorizontalFadingEdgeEnabled(true);
						mainTitle.setFadingEdgeLength(Density.dpToPx(10.0f));
						mainTitle.setMarqueeRepeatLimit(2);
					}

					// И так для subtitle
					int subTitleId = Resources.getSystem().getIdentifier("action_bar_subtitle", "id", "android");

					if (subTitleId != 0) {
						TextView subTitle = (TextView) findViewById(subTitleId);
						subTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
						subTitle.setSelected(true);
						subTitle.setHorizontalFadingEdgeEnabled(true);
						subTitle.setFadingEdgeLength(Density.dpToPx(10.0f));
						subTitle.setMarqueeRepeatLimit(2);
					}
				} catch (Exception e) {
					L.d(e);
				}
			}
		}, 100);
	}

}
