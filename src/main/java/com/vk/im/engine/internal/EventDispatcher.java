package com.vk.im.engine.internal;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.vk.im.engine.event.EngineEvent;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.Collection;

/**
 * Диспетчер IM событий.
 *
 */
final public class EventDispatcher {
	/** Поток отправляемых событий */
	private final Subject<EngineEvent> events;

	/**
	 * Создает новый диспетчер событий.
	 */
	public EventDispatcher() {
		PublishSubject<EngineEvent> publishSubject = PublishSubject.create();
		// Serialized so that onNext may be called from several threads at once; a bare
		// PublishSubject needs non-overlapping calls.
		events = publishSubject.toSerialized();
	}

	/**
	 * Отправляет событие.
	 * При этом событию устанавливается источник.
	 *
	 * @param source Источник события
	 * @param event Событие
	 */
	public final void dispatch(@Nullable Object source, @NonNull EngineEvent event) {
		// The source is written into the event itself before emission, so dispatching the same
		// event again overwrites its earlier source.
		event.setSource(source);
		events.onNext(event);
	}

	/**
	 * Отправляет все события.
	 * При этом каждому событию устанавливается источник.
	 *
	 * @param source Источник события
	 * @param events Коллекция событий
	 */
	public final void dispatchAll(@Nullable Object source, @NonNull Collection<EngineEvent> events) {
		// Events are emitted one at a time in iteration order; an empty collection emits nothing.
		for (EngineEvent event : events) {
			event.setSource(source);
			this.events.onNext(event);
		}
	}

	/**
	 * Возвращает observable для наблюдения за отправляемыми событиями.
	 *
	 * @return observable
	 */
	public final Observable<EngineEvent> observe() {
		// The subject itself is returned, so subscribers receive only events dispatched after they
		// subscribe.
		return events;
	}
}
