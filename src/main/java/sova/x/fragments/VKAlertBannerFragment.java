/*
 * Shows an alert as an inline banner instead of a dialog: an icon, a title, a subtitle and one
 * button. The content comes from the Builder stored under "Builder" in the arguments.
 * VKAlertFragment.onViewCreated calls setupContent, which looks up the views and then calls
 * populate. The button goes through closeAlert, which opens the builder's url, if there is one,
 * and then finishes the host activity.
 */
package sova.x.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import sova.x.R;
import sova.app.utils.L;

public class VKAlertBannerFragment extends VKAlertFragment {

	protected ImageView iconView;

	protected TextView titleView, subtitleView, buttonTitleView;

	private String bannerUrl;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.alert_banner, container, false);
	}

	@Override
	protected final void setupContent(View container) {
		iconView = (ImageView) container.findViewById(R.id.icon);
		titleView = (TextView) container.findViewById(R.id.title);
		subtitleView = (TextView) container.findViewById(R.id.subtitle);
		buttonTitleView = (TextView) container.findViewById(R.id.button_title);

		container.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeAlert();
			}
		});

		populate();
	}

	@Override
	protected void closeAlert() {
		// With no url, nothing is opened. If no app can take the url, the error is only logged,
		// and the activity still finishes below.
		if (!TextUtils.isEmpty(bannerUrl)) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(bannerUrl)));
			} catch (Exception e) {
				L.d(e, new Object[0]);
			}
		}
		super.closeAlert();
	}

	/**
	 * Subclasses may override this to show fixed content; in that case bannerUrl stays null and
	 * the button only closes.
	 */
	protected void populate() {
		Bundle args = getArguments();

		Builder builder = null;
		if (args != null) {
			builder = (Builder) args.getParcelable("Builder");
		}
		// Without a Builder, there is nothing to show, so the host activity is closed.
		if (builder == null) {
			getActivity().finish();
			return;
		}

		iconView.setImageResource(builder.iconRes);
		titleView.setText(builder.title);
		subtitleView.setText(builder.message);
		buttonTitleView.setText(builder.positiveButtonTitle);

		bannerUrl = builder.url;
	}

}
