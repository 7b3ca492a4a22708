/*
 * Lists user profiles from one music catalog block, loading pages through
 * AudioApi.CatalogBlockRequest, and opens a user's music screen on tap. Builder stores the block
 * id, an optional title and an optional refer in the arguments. onViewCreated shows the title,
 * onCreateView wraps the list in a small player view, and loadPage reads the block id for every
 * page. openProfile passes refer on only when it was set.
 */
package sova.x.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vk.music.fragment.MusicFragment;
import com.vk.music.utils.SmallPlayerController;
import com.vk.navigation.FragmentLauncher;
import com.vk.navigation.NavigationMarker;

import sova.api.UserListCallback;
import sova.x.api.audio.AudioApi;
import sova.x.UserProfile;
import sova.x.audio.AudioFacade;

public class MusicCatalogBlockProfilesFragment extends AbsUserListFragment implements NavigationMarker
{
    public final static class Builder extends FragmentLauncher
    {
        public Builder(final int catalogBlockId) {
            super(MusicCatalogBlockProfilesFragment.class);

            // The id is always set, because loadPage reads it for every page request.
            args.putInt("catalogBlockId", catalogBlockId);
        }

        public MusicCatalogBlockProfilesFragment.Builder setTitle(final String title) {
            args.putString("title", title);
            return this;
        }

        public MusicCatalogBlockProfilesFragment.Builder setRefer(final String refer) {
            args.putString("refer", refer);
            return this;
        }
    }

    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setTitle(getArguments().getString("title"));
    }

    /**
     * Created with the fragment and removed from AudioFacade listeners in onDestroyView.
     */
    private SmallPlayerController smallPlayer = new SmallPlayerController();

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, final Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        return smallPlayer.createPlayerView(view);
    }


    @Override
    protected void loadPage(final int offset, final int count) {
        final int catalogBlockId = getArguments().getInt("catalogBlockId");
        // Keeps the running request in currentRequest and hands results to UserListCallback bound
        // to this fragment; offset and count come from the paging base class.
        currentRequest = new AudioApi.CatalogBlockRequest(catalogBlockId, offset, count).toRequest().setCallback(new UserListCallback(this)).exec();
    }

    @Override
    public void onDestroyView() {
        // Unregisters the player before the parent tears down the view.
        AudioFacade.removeListener(smallPlayer);
        super.onDestroyView();
    }

    @Override
    public void openProfile(final UserProfile user) {
        final MusicFragment.Builder builder = new MusicFragment.Builder().setUserId(user.uid);
        if (getArguments().containsKey("refer"))
            builder.setRefer(getArguments().getString("refer"));
        builder.open(getActivity());
    }
}
