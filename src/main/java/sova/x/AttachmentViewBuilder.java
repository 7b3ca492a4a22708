/*
 * Builds the views for a list of attachments and adds them to the container with id
 * post_attach_container inside parentView. A first pass collects the non-album photos into a Photo
 * list and every audio track into one shared playlist, and clears each snippet's interact object.
 * A second pass creates each view, makes each photo view open a PhotoViewer at its own index,
 * gives audio blocks the shared playlist and their place in it, and sets flow layout params. The
 * parent's photo_viewer tag holds the open viewer, and while it is set no second viewer opens.
 */
package sova.x;

import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.vk.dto.photo.Photo;

import java.util.ArrayList;

import me.brasavel.appkit.utils.Views;
import sova.x.attachments.AlbumAttachment;
import sova.x.attachments.Attachment;
import sova.x.attachments.AudioAttachment;
import sova.x.attachments.DocumentAttachment;
import sova.x.attachments.FullWidthAttachment;
import sova.x.attachments.PhotoAttachment;
import sova.x.attachments.SnippetAttachment;
import sova.x.attachments.StickerAttachment;
import sova.x.attachments.VideoAttachment;
import sova.x.audio.MusicTrack;
import sova.x.data.PostInteract;
import sova.x.ui.FlowLayout;
import sova.app.utils.ActivityUtils;

public final class AttachmentViewBuilder{

    public static void inflateAttachments(final View parentView, ArrayList<Attachment> items, NewsEntry entry, int maxW){
        ArrayList<Photo> photos=new ArrayList<>();
        ArrayList<MusicTrack> musicList=new ArrayList<>();
        final ArrayList<View> photoViews=new ArrayList<>();
        // Counts photos other than albums. Later the count decides whether photo views get click
        // handlers, and whether a lone photo is aligned to the start.
        int _nPhotos=0;
        for(Attachment a:items){
            if(a instanceof PhotoAttachment && !(a instanceof AlbumAttachment)){
                _nPhotos++;
                photos.add(PhotoAttachment.toPhoto((PhotoAttachment)a));
            }
            if(a instanceof AudioAttachment){
                AudioAttachment audio=(AudioAttachment)a;
                audio.setReferrer("comments", null);
                musicList.add(audio.musicTrack);
            }
            if(a instanceof SnippetAttachment){
                ((SnippetAttachment)a).setInteract((PostInteract)null);
            }
        }
        final int nPhotos=_nPhotos;
        // Counts photo views in creation order, so each click handler opens the viewer at its own
        // photo; for example, the third photo view gets index 2.
        int ai=0;
        // Running position of each audio block within musicList.
        int musicIdx = 0;
        // Only the last matching view is kept; its full-width flag is set after every view has
        // been added.
        View fullWidthChild=null;
        for(Attachment a:items){
            if(a==null) continue;
            View v=a.createView(parentView.getContext());
            if(v==null) continue;
            if(nPhotos>0 && a instanceof PhotoAttachment && !(a instanceof AlbumAttachment)){
                final int finalI=ai;
                photoViews.add(v);
                v.setOnClickListener(new View.OnClickListener() {
                    // Each photo view has its own listener, so the 500 ms guard applies to each
                    // view separately.
                    private long lastClickTime = 0;
                    public void onClick(final View view) {
                        // Ignore repeated taps within 500 ms so the viewer is not opened several times.
                        if ((System.currentTimeMillis() - lastClickTime) < 500) {
                            return;
                        }
                        lastClickTime = System.currentTimeMillis();

                        // The tag is set just before the viewer is shown and cleared in
                        // onDismissed, so a tap while a viewer is open does nothing.
                        if(parentView.getTag(R.id.photo_viewer)!=null)
                            return;
                        // Records each photo view's screen rect and how much of it is hidden above the
                        // parent's parent; for example, an offset y of -40 gives viewClipTop 40.
                        for(int i=0;i<Math.min(photoViews.size(), photos.size());i++){
                            View pv=photoViews.get(i);
                            int[] loc={0,0};
                            pv.getLocationOnScreen(loc);
                            // Bounds are in screen coordinates and are taken at tap time, so they
                            // match the current scroll position.
                            photos.get(i).viewBounds=new Rect(loc[0], loc[1], loc[0]+pv.getWidth(), loc[1]+pv.getHeight());
                            int y=Views.getPositionInAncestor(pv, (View)parentView.getParent()).y;
                            photos.get(i).viewClipTop=y<0 ? -y : 0;
                        }
                        
                        // The adapter gives the viewer live bounds for any index. The rect is in
                        // window coordinates. ofs gets how much of the view is hidden above or
                        // below the view with id list; for example, y 900, height 300 and list
                        // height 1000 give ofs.bottom 200. An out-of-range index or a missing list
                        // leaves the rects unchanged or partly filled.
                        PhotoViewer photoViewer = new PhotoViewer(ActivityUtils.getActivity(view.getContext()), photos, finalI, new PhotoViewer.PhotoViewerAdapter(){
                        	@Override
                        	public void getPhotoBounds(int idx, Rect rect, Rect ofs) {
                        		View pv=idx>=0 && idx<photoViews.size() ? photoViews.get(idx) : null;
								if(pv==null)
									return;
								int[] loc={0,0};
								pv.getLocationInWindow(loc);
								rect.set(loc[0], loc[1], loc[0]+pv.getWidth(), loc[1]+pv.getHeight());
								View list = pv.getRootView().findViewById(R.id.list);
								if(list==null)
									return;
								Point p=Views.getPositionInAncestor(pv, list);
								if(p.y<0)
									ofs.top=-p.y;
								if(p.y+pv.getHeight()>list.getHeight())
									ofs.bottom=p.y+pv.getHeight()-list.getHeight();
                        	}
                        	
                        	@Override
							public void onDismissed() {
								parentView.setTag(R.id.photo_viewer, null);
							}
                        });
                        
                        // The tag is stored before show, so repeated taps are blocked even during
                        // opening.
                        parentView.setTag(R.id.photo_viewer, photoViewer);
                        photoViewer.show();
                    }
                });
                ai++;
                if(nPhotos==1){
                    // A single photo is aligned to the start of its ImageView instead of being
                    // centred.
                    ImageView iv=(ImageView)v;
                    iv.setScaleType(ImageView.ScaleType.FIT_START);
                }
            }
            if(a instanceof AudioAttachment){
                // Each block gets the whole list from the first pass plus its own running
                // position, so playback can move on to the other tracks.
                AudioPlayerBlock apb=(AudioPlayerBlock)v;
                apb.playlist =musicList;
                apb.playlistIndex =musicIdx;
                musicIdx++;
            }
            if(a instanceof VideoAttachment){
                VideoAttachment va=(VideoAttachment) a;
                va.setReferrer("comments", null);
            }
            // Full-width attachments and documents with a thumbnail keep the layout params from
            // their own view. Stickers also keep theirs. Every other view gets flow params with
            // widthMode -1.
            if(a instanceof FullWidthAttachment || (a instanceof DocumentAttachment && !TextUtils.isEmpty(((DocumentAttachment)a).thumb))){
                fullWidthChild=v;
            }else if(!(a instanceof StickerAttachment)){
            	FlowLayout.LayoutParams lp=new FlowLayout.LayoutParams();
                lp.widthMode=-1;
                v.setLayoutParams(lp);
            }

            ((ViewGroup)parentView.findViewById(R.id.post_attach_container)).addView(v);
        }
        if(fullWidthChild!=null){
            FlowLayout.LayoutParams lp=(FlowLayout.LayoutParams)fullWidthChild.getLayoutParams();
            // If the view has no layout params, the full-width flag is not applied.
            if(lp!=null){
                lp.fullWidth=true;
                fullWidthChild.setLayoutParams(lp);
            }
        }
    }
}
