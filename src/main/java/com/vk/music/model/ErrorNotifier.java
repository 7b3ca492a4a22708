/*
 * Carries one API error to audio model listeners: each observer it is passed to gets onError with
 * the same stored error.
 */
package com.vk.music.model;

import android.support.annotation.NonNull;

import com.vk.music.model.AudioModel.AudioModelListener;

import sova.api.ApiRequest2;

final class ErrorNotifier implements ObservableModel.Notifier<AudioModelListener> {
  final ApiRequest2.ApiError error;
  ErrorNotifier(ApiRequest2.ApiError error) {
    this.error = error;
  }
  @Override
  public final void notifyObserver(@NonNull AudioModelListener l) {
    l.onError(error);
  }
}
