package sova.x.fragments.messages;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import com.vk.navigation.FragmentLauncher;

import java.util.ArrayList;

import sova.x.R;
import sova.x.fragments.VKRecyclerFragment;
import sova.x.fragments.VKTabbedFragment;

/**
 * The attachments of a chat ("peer_id"), one tab each: photos, videos, documents, links.
 */
public class ChatAttachmentHistoryFragment extends VKTabbedFragment {

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		int peerId = getArguments().getInt("peer_id");
		ArrayList<Fragment> fragments = new ArrayList<>();
		ArrayList<CharSequence> titles = new ArrayList<>();
		fragments.add(tab(new ChatPhotoAttachmentHistoryFragment(), peerId, null));
		titles.add(getString(R.string.photos));
		fragments.add(tab(new ChatVideoAttachmentHistoryFragment(), peerId, null));
		titles.add(getString(R.string.videos));
		fragments.add(tab(new ChatDocAttachmentHistoryFragment(), peerId, null));
		titles.add(getString(R.string.docs));
		fragments.add(tab(new ChatLinkAttachmentHistoryFragment(), peerId, ChatLinkAttachmentHistoryFragment.Type.link));
		titles.add(getString(R.string.links));
		setTabs(fragments, titles);
		setTitle(R.string.chat_attachments);
	}

	/** The link tab reads the chat as "id" and its kind as "local_type"; the others read "peer_id". */
	private static Fragment tab(Fragment fragment, int peerId, ChatLinkAttachmentHistoryFragment.Type type) {
		Bundle args = new Bundle();
		args.putInt("peer_id", peerId);
		args.putInt("id", peerId);
		if (type != null) {
			args.putString("local_type", type.name());
		}
		fragment.setArguments(args);
		// The tabs load as soon as their views exist.
		if (fragment instanceof VKRecyclerFragment) {
			((VKRecyclerFragment) fragment).setReady(true);
		}
		return fragment;
	}

	/** Opens the attachments of a chat: new Builder(peerId).startNow(context). */
	public static class Builder extends FragmentLauncher {
		public Builder(int peerId) {
			super(ChatAttachmentHistoryFragment.class);
			args.putInt("peer_id", peerId);
		}
	}
}
