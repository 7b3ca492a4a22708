package sova.x;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.vk.imageloader.view.VKImageView;
import com.vk.webapp.helpers.EmbeddedAppLauncher;

import java.util.List;

import sova.x.data.ApiApplication;
import sova.x.data.HtmlGameLauncher;
import sova.x.fragments.GameCardFragment;

/**
 * A game's card: its icon, title and description, a button that starts the game (an HTML game in HtmlGameFragment,
 * another app as an embedded web app), and below them the card's rows (GameCardFragment).
 * The two strings name where the card was opened from (screen and element), for the statistics.
 */
public class GameCardActivity extends VKActivity {

	public static void open(Context context, String visitSource, String clickSource, ApiApplication app) {
		Intent intent = new Intent(context, GameCardActivity.class);
		intent.putExtra("app", app);
		intent.putExtra("visit_source", visitSource);
		intent.putExtra("click_source", clickSource);
		if (!(context instanceof android.app.Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * Opens the card of the app at index in a list the user is browsing.
	 */
	public static void openFromList(Context context, String visitSource, String clickSource, List<ApiApplication> apps, int index) {
		if (index >= 0 && index < apps.size()) {
			open(context, visitSource, clickSource, apps.get(index));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final ApiApplication app = getIntent().getParcelableExtra("app");
		if (app == null) {
			finish();
			return;
		}
		setContentView(R.layout.game_card_activity);
		setTitle(app.title);
		if (app.icon != null && !app.icon.isEmpty()) {
			((VKImageView) findViewById(R.id.game_card_icon)).load(app.icon.findClosestByWidth(200).getUrl());
		}
		((TextView) findViewById(R.id.game_card_title)).setText(app.title);
		((TextView) findViewById(R.id.game_card_description)).setText(app.description);
		findViewById(R.id.game_card_play).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (app.isHtmlGame) {
					HtmlGameLauncher.launch(app, null, GameCardActivity.this, getIntent().getStringExtra("visit_source"), getIntent().getStringExtra("click_source"));
				} else {
					addDisposable(EmbeddedAppLauncher.openEmbeddedApp(app, GameCardActivity.this));
				}
			}
		});
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().add(R.id.game_card_content, GameCardFragment.create(app)).commit();
		}
	}
}
