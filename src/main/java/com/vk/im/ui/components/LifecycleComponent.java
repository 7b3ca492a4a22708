package com.vk.im.ui.components;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * Простой компонент, который позволяет разделить создание/разрушение View и
 * его отображение/скрытие.
 */
public class LifecycleComponent {
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Unlike ViewController, nothing checks these flags or the thread, so callers must keep the
     * create, start, stop, destroy order themselves.
     */
    private boolean created = false;
    private boolean started = false;
    private boolean destroyed = false;

    /**
     * Создать {@link View} у компонента
     */
    public final View createView(@NonNull Context context, @NonNull ViewGroup parent,
        @Nullable Bundle savedInstanceState) {
        // With the default onCreateView this returns null and still marks the view as created.
        final View view = onCreateView(LayoutInflater.from(context), parent);
        created = true;
        return view;
    }

    /**
     * Создать {@link View} у компонента
     */
    public final View createView(@NonNull ViewGroup parent,
        @Nullable Bundle savedInstanceState) {
        return createView(parent.getContext(), parent, savedInstanceState);
    }

    /**
     * Override to supply the view; the base returns null.
     */
    protected View onCreateView(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        return null;
    }

    /**
     * Уведомить компонента о смене конфигурации
     */
    public void onConfigurationChanged(Configuration config) {

    }

    /**
     * Запустить компонент
     */
    public final void start() {
        if (started) {
            return;
        }

        // The flag flips after onStart, so isStarted() is false inside onStart, and a throwing
        // onStart leaves start() retryable.
        onStart();
        started = true;
    }

    /**
     * Остановить компонент
     */
    public final void stop() {
        if (!started) {
            return;
        }

        // Same order as start(): isStarted() is still true inside onStop.
        onStop();
        started = false;
    }

    /**
     * Разрушить {@link View} у компонента
     */
    public final void destroyView() {
        // диспозим всех текущих подпищиков
        disposables.clear();

        onDestroyView();
        created = false;
    }

    /**
     * Разрушить компонент
     */
    public final void destroy() {
        // Does not stop the component or destroy its view; call stop() and destroyView() first
        // when needed.
        onDestroy();
        destroyed = true;
    }

    /**
     * Был ли создан {@link View} у компонента
     */
    public final boolean isViewCreated() {
        return created;
    }

    /**
     * Был ли запущен компонент
     */
    public final boolean isStarted() {
        return started;
    }

    /**
     * Был ли разрушен компонент
     */
    public final boolean isDestroyed() {
        return destroyed;
    }

    /**
     * Добавить подпищика. При разрушении View он будет диспознут.
     */
    public final void addDisposable(Disposable d) {
        disposables.add(d);
    }

    protected void onStart() {
        // empty implementation
    }

    protected void onStop() {
        // empty implementation
    }

    protected void onDestroyView() {
        // empty implementation
    }

    protected void onDestroy() {
        // empty implementation
    }
}
