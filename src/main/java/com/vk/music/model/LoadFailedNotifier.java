/*
 * Delivers a failed load to each audio model listener it is handed, calling onLoadFailed with the
 * model that failed and the stored API error.
 */
package com.vk.music.model;

import android.support.annotation.NonNull;

import com.vk.music.model.AudioModel.AudioModelListener;

import sova.api.ApiRequest2;

final class LoadFailedNotifier implements ObservableModel.Notifier<AudioModelListener> {
  final MusicModelImpl owner;
  final ApiRequest2.ApiError error;
  
  LoadFailedNotifier(MusicModelImpl owner, ApiRequest2.ApiError error) {
    this.owner = owner;
    this.error = error;
  }
  @Override
  public final void notifyObserver(@NonNull AudioModelListener l) {
    l.onLoadFailed(owner, error);
  }
}
