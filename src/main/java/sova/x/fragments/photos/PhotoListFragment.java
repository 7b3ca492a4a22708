package sova.x.fragments.photos;

import android.app.Activity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.vk.core.util.Screen;
import com.vk.dto.photo.Photo;
import com.vk.dto.photo.PhotoAlbum;
import com.vk.navigation.FragmentLauncher;
import com.vk.imageloader.view.VKImageView;

import sova.x.PhotoViewer;
import sova.x.fragments.VKRecyclerFragment;

/**
 * A grid of photos loaded page by page (the subclass's loadPage answers with onDataLoaded); a tap opens
 * them in the photo viewer at that photo. The adapter keeps the chat the photos come from (peerId, the
 * "peer_id" argument) and how many photos the list holds (count).
 */
public abstract class PhotoListFragment extends VKRecyclerFragment<Photo> {

    private static final int COLUMNS = 3;

    protected final PhotoAdapter adapter = new PhotoAdapter();

    public PhotoListFragment() {
        super(50);
    }

    /** The chat comes from the arguments before anything loads (a subclass may load from its onAttach). */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (getArguments() != null) {
            adapter.peerId = getArguments().getInt("peer_id");
        }
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new GridLayoutManager(getActivity(), COLUMNS);
    }

    @Override
    protected RecyclerView.Adapter getRecyclerAdapter() {
        return adapter;
    }

    public final class PhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /** The chat the photos are attached in (0: none). */
        public int peerId;
        /** The number of photos the list holds. */
        public int count;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            VKImageView image = new VKImageView(parent.getContext());
            int size = parent.getWidth() > 0 ? parent.getWidth() / COLUMNS : Screen.dp(120);
            image.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
            image.setPadding(Screen.dp(1), Screen.dp(1), Screen.dp(1), Screen.dp(1));
            return new RecyclerView.ViewHolder(image) {
            };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            Photo.Image image = data.get(position).getImageByWidth(Screen.dp(120));
            ((VKImageView) holder.itemView).load(image != null ? image.url : null);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new PhotoViewer(v.getContext(), data, holder.getAdapterPosition(), new PhotoViewer.PhotoViewerAdapter()).show();
                }
            });
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }

    /** Opens the photos of an album. */
    public static class PhotoListBuilder extends FragmentLauncher {
        public PhotoListBuilder(PhotoAlbum album) {
            super(AlbumPhotoListFragment.class);
            args.putInt("owner_id", album.ownerId);
            args.putInt("album_id", album.id);
            args.putString("title", album.title);
        }
    }
}
