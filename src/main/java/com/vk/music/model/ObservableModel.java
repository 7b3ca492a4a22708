/*
 * Keeps a lazily created list of observers and delivers events to them by posting to a handler on
 * the main looper, so observers are called on the main thread from whatever thread calls
 * notifyObservers. Subclasses wrap each event in a Notifier that picks the observer method to
 * call. onPause drops every observer, so observers must be added again before later events reach
 * them.
 */
package com.vk.music.model;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import java.util.LinkedList;
import java.util.List;

/**
 * Observable на handler'ах
 *
 * @param <Observer> общий обсервер для модели
 */
public abstract class ObservableModel<Observer> implements StatefulModel {

    public interface Notifier<T> {
        void notifyObserver(T t);
    }

    /**
     * Created on the first addObserver call. While it is null, notifyObservers posts nothing.
     */
    private List<Observer> observers;

    public final void addObserver(@NonNull final Observer observer) {
        if (observers == null) {
            observers = new LinkedList<>();
        }

        observers.add(observer);
    }

    public final void removeObserver(@NonNull final Observer observer) {
        if (observers != null) {
            observers.remove(observer);
        }
    }

    @Override
    public void onPause() {
        if (observers != null) {
            observers.clear();
        }
    }

    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Оповещает всех наблюдателей в главном потоке
     */
    public final void notifyObservers(@NonNull final Notifier<Observer> notifier) {
        if (observers != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // The list is read when the runnable runs, not when notifyObservers was
                    // called, so observers added or removed in between are counted as they are at
                    // run time.
                    for (Observer observer : observers) {
                        notifier.notifyObserver(observer);
                    }
                }
            });
        }
    }

}
