/*
 * Declares a stateful model of recommended music sections. loadSections fetches them, getSections
 * returns them, and results or failures reach RecommendedListener observers. It also exposes a
 * player controller, a queue and a playSection entry point that takes an optional starting track.
 */
package com.vk.music.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.vk.music.dto.Section;

import java.util.ArrayList;

import sova.api.ViewAction;
import sova.x.audio.MusicTrack;

public interface RecommendedModel extends StatefulModel {
    interface RecommendedListener {
        void onLoaded(@NonNull RecommendedModel model);
        void onLoadError(@NonNull RecommendedModel model, @NonNull ViewAction error);
    }

    @Nullable
    ArrayList<Section> getSections();

    void loadSections();

    @NonNull
    PlayerController getPlayer();

    void playSection(@NonNull Section section, @Nullable MusicTrack index);

    @NonNull
    PlayerModel getQueue();

    void addListener(@NonNull RecommendedListener l);

    void removeListener(@NonNull RecommendedListener l);

    @Nullable
    String getErrorText();
}
