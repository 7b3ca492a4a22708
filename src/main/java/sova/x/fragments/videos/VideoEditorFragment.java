/*
 * An Android fragment for editing a video's title, description and two privacy settings: who can
 * view it and who can comment on it. newInstance puts the video into the arguments, and onCreate
 * reads it back. onViewCreated fills in the fields and the privacy rows. Tapping a row opens a
 * privacy editor, and its result comes back through onActivityResult under request code 103 or
 * 104. A title watcher enables the done item only while the title has non-blank text. The done
 * action sends EditVideoMethod, and on success it copies the new values into the video and hands
 * it back to the host activity.
 */
package sova.x.fragments.videos;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.vk.navigation.FragmentLauncher;

import java.util.Arrays;

import me.brasavel.appkit.utils.Dimens;
import me.brasavel.appkit.fragments.AppKitFragment;

import sova.x.R;
import sova.x.TabletDialogActivity;
import sova.x.TextProcessor;
import sova.x.ViewUtils;
import sova.api.ApiCallback;
import sova.api.VideoFile;
import sova.api.video.EditVideoMethod;
import sova.x.data.PrivacyRules;
import sova.x.data.PrivacySetting;
import sova.x.fragments.PrivacyEditFragment;
import sova.x.ui.bubble.ShadowDrawable;

public class VideoEditorFragment extends AppKitFragment implements TextWatcher, View.OnClickListener {
	public static FragmentLauncher newInstance(VideoFile video){
		Bundle args=new Bundle();
		args.putParcelable("video", video);
		// The fragment opens as a dialog capped at 720dp wide, with 32dp margins and a white
		// background; the video travels as a Parcelable under "video".
		return new FragmentLauncher(VideoEditorFragment.class, new TabletDialogActivity.DialogArgs().setGravity(17).setSoftInputMode(16).setMaxWidth(Dimens.dp(720.0F)).setMargin(Dimens.dp(32.0F)).setBackgroundColor(android.R.color.white), args);
	}
	
	ViewGroup scrollContainer;
	EditText titleEdit, subtitleEdit;
	TextView privacySubtitle, privacyCommentSubtitle;
	Drawable doneIcon;
	MenuItem doneItem;
	PrivacySetting privacy=new PrivacySetting(), commentsPrivacy=new PrivacySetting();
	/**
	 * True while the title holds non-whitespace text. It drives the done item's enabled state and
	 * icon alpha, and lets onCreateOptionsMenu pick up a state that was set before the menu
	 * existed.
	 */
	boolean titleFilled=false;
	VideoFile video;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		video=getArguments().getParcelable("video");
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		return inflater.inflate(R.layout.video_edit, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
		
		setToolbar((Toolbar) view.findViewById(R.id.toolbar));
		setTitle(R.string.edit_video);
		ViewUtils.setNavigationIcon(getToolbar(), R.drawable.ic_temp_close);
		getToolbar().setNavigationOnClickListener((View.OnClickListener) getActivity());
		
		scrollContainer=(ViewGroup) view.findViewById(R.id.scroll_container);
		titleEdit=(EditText) view.findViewById(R.id.title);
		subtitleEdit=(EditText) view.findViewById(R.id.subtitle);
		// The listener is attached before the setText calls below, so loading an existing title
		// runs afterTextChanged and enables done.
		titleEdit.addTextChangedListener(this);
		privacySubtitle=(TextView) view.findViewById(R.id.privacy_subtitle);
		privacyCommentSubtitle=(TextView) view.findViewById(R.id.privacy_subtitle_comment);
		
		View privacy=view.findViewById(R.id.privacy);
		View commentPrivacy=view.findViewById(R.id.privacy_comment);
		
		privacy.setOnClickListener(this);
		commentPrivacy.setOnClickListener(this);
		
		if(video!=null){
			titleEdit.setText(video.title);
			titleEdit.setSelection(titleEdit.length());
			subtitleEdit.setText(video.description);
			subtitleEdit.setSelection(subtitleEdit.length());
			// For a negative ownerId both privacy rows are hidden, but both settings are still
			// built below and sent on save.
			if(video.ownerId<0){
				privacy.setVisibility(View.GONE);
				commentPrivacy.setVisibility(View.GONE);
			}
		}
		
		this.privacy.supportedValues=Arrays.asList(new String[]{
				"all", "friends", "friends_of_friends", "only_me", "some"
		});
		this.privacy.title=getString(R.string.edit_video_privacy);
		// Without a video, each setting starts from a single default rule so that getDescription
		// has something to describe.
		this.privacy.rules=video!=null ? video.privacyView : Arrays.asList(new PrivacySetting.PrivacyRule[]{PrivacyRules.DEFAULT_RULE});
		privacySubtitle.setText(PrivacyRules.getDescription(this.privacy));
		
		commentsPrivacy.supportedValues=Arrays.asList(new String[]{
				"all", "friends", "friends_of_friends", "only_me", "some"
		});
		commentsPrivacy.title=getString(R.string.edit_video_privacy_comments);
		commentsPrivacy.rules=video!=null ? video.privacyComment : Arrays.asList(new PrivacySetting.PrivacyRule[]{PrivacyRules.DEFAULT_RULE});
		privacyCommentSubtitle.setText(PrivacyRules.getDescription(commentsPrivacy));
		
		// Runs here and again in onConfigurationChanged, so card backgrounds and padding follow
		// the current screen width.
		updateSpacing();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		super.onCreateOptionsMenu(menu, inflater);
		doneIcon=getResources().getDrawable(R.drawable.ic_check_24);
		doneItem=menu.add(0, R.id.done, 0, R.string.done);
		doneItem.setIcon(doneIcon).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		// The title may already be filled, so the state comes from titleFilled; alpha 127 shows
		// the icon at about half strength while disabled.
		doneItem.setEnabled(titleFilled);
		doneIcon.setAlpha(titleFilled ? 255 : 127);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		if(item.getItemId()==R.id.done){
			final String title=titleEdit.getText().toString();
			final String subtitle=subtitleEdit.getText().toString();
			// Without a video nothing is sent, and the item simply falls through to the
			// superclass.
			if(video!=null){
				new EditVideoMethod(video, title, subtitle, this.privacy.toApiValue(), this.commentsPrivacy.toApiValue()).setCallback(new ApiCallback(getActivity()) {
					@Override
					public void onSuccess() {
						// The video is changed only after the server accepts the edit. It is then
						// returned as extra "video" with RESULT_OK, and the activity closes.
						video.title=title;
						video.description=subtitle;
						video.privacyView=VideoEditorFragment.this.privacy.rules;
						video.privacyComment=VideoEditorFragment.this.commentsPrivacy.rules;
						Intent data=new Intent();
						data.putExtra("video", video);
						getActivity().setResult(Activity.RESULT_OK, data);
						getActivity().finish();
					}
				}).wrapProgress(getActivity()).exec();
			}
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onClick(View v){
		switch (v.getId()){
		case R.id.privacy:
			// Request codes 103 and 104 must match the cases in onActivityResult, or the chosen
			// setting is dropped.
			new PrivacyEditFragment.PrivacyEditBuilder().setSetting(privacy).startFragmentForResult(this, 103);
			break;
		case R.id.privacy_comment:
			new PrivacyEditFragment.PrivacyEditBuilder().setSetting(commentsPrivacy).startFragmentForResult(this, 104);
			break;
		}
	}
	
	@Override
	public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
	
	@Override
	public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
	
	@Override
	public void afterTextChanged(Editable editable) {
		TextProcessor.process(editable);
		// A whitespace-only title counts as empty, for example "  " trims to length 0 and keeps
		// done disabled. The block acts only when the state flips, and it checks for null because
		// text can change before the menu is created.
		boolean nonEmpty=editable.toString().trim().length()>0;
		if(nonEmpty!=titleFilled){
			titleFilled=nonEmpty;
			if(doneIcon!=null)
				doneIcon.setAlpha(titleFilled ? 255 : 127);
			if(doneItem!=null)
				doneItem.setEnabled(titleFilled);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateSpacing();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// A cancelled editor, or a result without a "setting" extra, leaves the current setting
		// untouched.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		PrivacySetting result;
		switch (requestCode) {
		case 103:
			result=(PrivacySetting)data.getParcelableExtra("setting");
			if(result!=null){
				// The whole object is replaced, and its rules are what onSuccess later copies into
				// the video.
				privacy=result;
				privacySubtitle.setText(PrivacyRules.getDescription(privacy));
			}
			break;
		case 104:
			result=(PrivacySetting)data.getParcelableExtra("setting");
			if(result!=null){
				commentsPrivacy=result;
				privacyCommentSubtitle.setText(PrivacyRules.getDescription(commentsPrivacy));
			}
			break;
		}
	}
	
	private void updateSpacing(){
		Configuration config=getResources().getConfiguration();
		// Each child card gets a new white ShadowDrawable with a 2dp size, and its last argument
		// is false when the smallest screen width is at least 600dp.
		boolean M=config.smallestScreenWidthDp>=600;
		int N=config.screenWidthDp;
		for(int i=0;i<scrollContainer.getChildCount();i++){
			ShadowDrawable s=new ShadowDrawable(0xFFFFFFFF, Dimens.dp(2.0F), !M);
			scrollContainer.getChildAt(i).setBackground(s);
		}
		// wide layouts get side padding around the cards
		int pad=N>=924 ? Dimens.dp(32.0F) : 0;
		// For example, screenWidthDp 1000 gives 32dp on each side, while 800 gives no padding.
		scrollContainer.setPadding(pad, 0, pad, 0);
	}
}
