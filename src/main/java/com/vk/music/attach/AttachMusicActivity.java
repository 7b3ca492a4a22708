package com.vk.music.attach;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.vk.music.view.EndlessScrollListener;
import com.vk.music.view.adapter.ItemAdapter;
import com.vk.music.view.adapter.ItemViewHolder;
import com.vk.music.view.adapter.TrackCheckBinder;

import java.util.ArrayList;

import sova.api.ApiRequest2;
import sova.api.ResultListener;
import sova.x.R;
import sova.x.VKActivity;
import sova.x.api.audio.AudioListRequest;
import sova.x.audio.MusicTrack;
import sova.x.auth.AuthSession;
import sova.x.data.VKList;

/**
 * Picks tracks of the user's music. Started with the tracks already chosen ("tracks", checked at the
 * start); "save" returns the tracks checked here as "result_attached" and the given tracks unchecked
 * here as "result_removed".
 */
public class AttachMusicActivity extends VKActivity implements EndlessScrollListener.OnEndReachedListener {

    private static final int PAGE = 100;

    private ArrayList<MusicTrack> initial;
    private ArrayList<MusicTrack> selected;
    private ItemAdapter<MusicTrack> adapter;
    private View progress;
    private ApiRequest2 request;
    private int offset;
    private boolean canLoadMore = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initial = getIntent().getParcelableArrayListExtra("tracks");
        if (initial == null) {
            initial = new ArrayList<>();
        }
        selected = savedInstanceState != null ? savedInstanceState.<MusicTrack>getParcelableArrayList("selected") : null;
        if (selected == null) {
            selected = new ArrayList<>(initial);
        }
        setContentView(R.layout.music_attach);
        progress = findViewById(R.id.progress);
        findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        findViewById(R.id.save_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<MusicTrack> attached = new ArrayList<>(selected);
                attached.removeAll(initial);
                ArrayList<MusicTrack> removed = new ArrayList<>(initial);
                removed.removeAll(selected);
                setResult(RESULT_OK, new Intent()
                        .putParcelableArrayListExtra("result_attached", attached)
                        .putParcelableArrayListExtra("result_removed", removed));
                finish();
            }
        });
        adapter = new ItemAdapter.AdapterBuilder<MusicTrack>(getLayoutInflater())
                .setLayout(R.layout.music_audio_item5)
                .setBinder(new TrackCheckBinder(selected))
                .setClickListener(new ItemViewHolder.ItemClickListener<MusicTrack>() {
                    @Override
                    public void onClick2(@NonNull View view, @NonNull MusicTrack track, int position) {
                        if (!selected.remove(track)) {
                            selected.add(track);
                        }
                        adapter.notifyItemChanged(position);
                    }
                })
                .build();
        RecyclerView list = (RecyclerView) findViewById(R.id.list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        list.setLayoutManager(layoutManager);
        list.setAdapter(adapter);
        EndlessScrollListener scrollListener = new EndlessScrollListener(layoutManager);
        scrollListener.setListener(this);
        list.addOnScrollListener(scrollListener);
        loadPage();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("selected", selected);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (request != null) {
            request.cancel();
        }
    }

    @Override
    public void onEndReached() {
        if (canLoadMore) {
            loadPage();
        }
    }

    /** The next page of the user's tracks; one load at a time. */
    private void loadPage() {
        if (request != null) {
            return;
        }
        request = new AudioListRequest(AuthSession.getCurrent().getUserId()).offset(offset).count(PAGE).build()
                .setCallback(new ResultListener<VKList<MusicTrack>>() {
                    @Override
                    public void onResult(VKList<MusicTrack> tracks) {
                        request = null;
                        progress.setVisibility(View.GONE);
                        offset += tracks.size();
                        canLoadMore = tracks.size() == PAGE;
                        adapter.append(tracks);
                    }

                    @Override
                    public void onError(ApiRequest2.ApiError error) {
                        request = null;
                        progress.setVisibility(View.GONE);
                        error.attach(AttachMusicActivity.this);
                    }
                })
                .exec();
    }
}
