/*
 * Loads recommended sections with a GetSectionsRequest and acts as that request's ResultListener.
 * onResult stores the sections and onError stores the message, each then notifying
 * RecommendedListener observers. playSection hands a section's tracks to the PlayerModel queue;
 * when the section holds fewer than 100, it fetches the rest and appends them to the audio queue.
 * Sections persist through CacheManager in saveState and restoreState, while the Bundle itself
 * carries nothing, and pause and resume are forwarded to the queue.
 */
package com.vk.music.model;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.vk.common.cache.CacheManager;
import com.vk.music.dto.Section;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.functions.Consumer;
import sova.x.VKApplication;
import sova.api.ApiCallback2;
import sova.api.ApiRequest2;
import sova.api.ResultListener;
import sova.x.api.audio.GetSectionsRequest;
import sova.x.api.audio.SectionTracksRequest;
import sova.x.audio.AudioFacade;
import sova.x.audio.MusicTrack;
import sova.x.audio.player.AudioPlayerState;
import sova.x.data.VKList;

final class RecommendedModelImpl extends ObservableModel<RecommendedModel.RecommendedListener> implements RecommendedModel, ResultListener {
    private String errorText;

    @Nullable
    private ArrayList<Section> sections = null;

    @Nullable
    private GetSectionsRequest player = null;

    @Override
    public final void addListener(@NonNull RecommendedListener l) {
        super.addObserver(l);
    }

    @Override
    public final void removeListener(@NonNull RecommendedListener l) {
        super.removeObserver(l);
    }

    private final PlayerModel queue;
    private final PlayerController playerState;

    /**
     * Each instance creates its own queue and player controller.
     */
    RecommendedModelImpl() {
        queue = new PlayerModelImpl();
        playerState = new PlayerHelperImpl();
    }

    @Nullable
    @Override
    public final ArrayList<Section> getSections() {
        return sections;
    }

    @Override
    public final void loadSections() {
        // Each call replaces the stored request without cancelling the earlier one, so only the
        // latest is held.
        player = new GetSectionsRequest();
        player.setCallback(this);
        player.exec();
    }

    @NonNull
    @Override
    public final PlayerController getPlayer() {
        return playerState;
    }

    @Override
    public final void playSection(@NonNull Section section, @Nullable MusicTrack index) {
        //noinspection unchecked
        ArrayList<MusicTrack> mt = section.tracks == null ? null : new ArrayList<>(section.tracks);
        queue.play(index, (List) mt, AudioPlayerState.parse(section.source));

        // Fill the queue up to 100 tracks when the section holds fewer
        if (mt != null && mt.size() > 0 && mt.size() < 100) {
            final ArrayList mt2 = mt;
            // Requests only the missing tracks, starting after those already held: with 30 tracks
            // it asks from offset 30 for 70 more.
            new SectionTracksRequest.Builder(section.id, mt.size(), 100 - mt.size())
                    .build()
                    .setCallback(new ApiCallback2() {
                        @Override
                        public void onResult(Object result) {
                            VKList list = (VKList) result;
                            List mt3 = AudioFacade.getQueue();
                            // Appends only while the audio queue still equals the list that was
                            // started, so nothing is added once the queue holds a different list.
                            if (mt2.equals(mt3)) {
                                AudioFacade.appendTracks(VKApplication.appContext, list);
                            }
                        }
                    }).exec();

        }
    }

    @Override
    public final void restoreState(@NonNull Bundle savedState) {
        // The passed bundle is not read. sections is set only when the cache emits a list, and
        // observers are not notified when that happens.
        CacheManager.INSTANCE.load("RECOMMENDED_MODEL_IMPL_CACHE_KEY", false).subscribe(new Consumer() {
            @Override
            public void accept(Object o) throws Exception {
                List list = (List) o;
                sections = new ArrayList<>(list);
            }
        });
    }

    @NonNull
    @Override
    public final Bundle saveState() {
        // Writes under the same key restoreState reads; nothing is cached before the first
        // successful load.
        if (sections != null) {
            CacheManager.INSTANCE.save("RECOMMENDED_MODEL_IMPL_CACHE_KEY", sections);
        }
        return new Bundle();
    }

    @Override
    public final void onPause() {
        super.onPause();
        queue.onPause();
    }

    @Override
    public final void onResume() {
        queue.onResume();
    }

    @Override
    public final void onResult(Object result) {
        VKList list = (VKList) result;
        // Each result replaces the whole sections list.
        this.sections = new ArrayList<>(list);
        notifyObservers(new Notifier() {
            @Override
            public void notifyObserver(Object listener) {
                ((RecommendedListener) listener).onLoaded(RecommendedModelImpl.this);
            }
        });
    }

    @NonNull
    @Override
    public final PlayerModel getQueue() {
        return queue;
    }

    @Nullable
    @Override
    public final String getErrorText() {
        return errorText;
    }


    @Override
    public final void onError(final ApiRequest2.ApiError error) {
        // The loaded sections are kept; only the error text changes.
        errorText = error.message;
        notifyObservers(new Notifier() {
            @Override
            public void notifyObserver(Object listener) {
                ((RecommendedListener) listener).onLoadError(RecommendedModelImpl.this, error);
            }
        });
    }
}
