/*
 * A banner with fixed install texts and icon that reads no Builder arguments; its button first
 * calls InstallHelper.install and then closes like any banner.
 */
package sova.x.fragments;

import sova.x.R;
import sova.app.utils.InstallHelper;

public class VKLiveInstallBannerFragment extends VKAlertBannerFragment {

	@Override
	protected final void populate() {
		// The arguments are not read, so bannerUrl stays null and super.closeAlert only finishes
		// the activity.
		iconView.setImageResource(R.drawable.vk_live_install_banner);
		titleView.setText(R.string.vk_live_install_title);
		subtitleView.setText(R.string.vk_live_install_tip);
		buttonTitleView.setText(R.string.vk_live_install);
	}

	@Override
	protected final void closeAlert() {
		InstallHelper.install(getContext());
		super.closeAlert();
	}

}
