package sova.x.fragments;

import android.os.Bundle;

import sova.x.R;

/**
 * The debug switches the app reads from the default preferences: API logging ("__dbg_api",
 * ImManager), logging to a file ("__dbg_log_to_file", LogInitializer) and the video renderer
 * ("__dbg_video_render", TextureVideoPlayer).
 */
public class SettingsDebugFragment extends MaterialPreferenceToolbarFragment {

	@Override
	protected int getTitleRes() {
		return R.string.sova_sett_debug;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_debug);
	}
}
