/*
 * An app-wide publish/subscribe bus built on a single PublishProcessor. post pushes any object
 * into the processor. subscribe assembles, by hand, a chain made of a filter on the exact class, a
 * cast, error logging, back-pressure dropping, and a LambdaSubscriber that runs the caller's
 * consumer. The bus is hot and replays nothing, so a subscriber sees only events posted after it
 * subscribed.
 */
package sova.x.live.api;

import io.reactivex.Flowable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.internal.functions.Functions;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.internal.operators.flowable.FlowableFilter;
import io.reactivex.internal.operators.flowable.FlowableInternalHelper;
import io.reactivex.internal.operators.flowable.FlowableMap;
import io.reactivex.internal.operators.flowable.FlowableOnBackpressureDrop;
import io.reactivex.internal.subscribers.LambdaSubscriber;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.processors.PublishProcessor;

import sova.app.utils.L;

public class EventBus {
    /**
     * Raw, untyped processor. Every posted object reaches every subscriber's chain before that
     * chain filters by class.
     */
    private final PublishProcessor processor
            = PublishProcessor.create();

    public static EventBus getInstance() {
        if (instance == null) {
            synchronized (EventBus.class) {
                if (instance == null) {
                    instance = new EventBus();
                }
            }
        }
        return instance;
    }

    private static volatile EventBus instance;

    private EventBus() {}

    /**
     * Returns the subscriber itself as the Disposable. Disposing it detaches only this consumer
     * from the bus.
     */
    public final <T> Disposable subscribe(final Class<T> clazz, Consumer<T> onNext) {
        PublishProcessor processor = this.processor;
        // Only events of exactly the requested class pass
        Predicate predicate = new Predicate<Object>() {
            @Override
            public final boolean test(Object event) throws Exception {
                // Subclasses do not match: if a subclass of clazz is posted, a subscriber
                // registered for clazz does not receive it.
                return event.getClass().equals(clazz);
            }
        };
        ObjectHelper.requireNonNull(predicate, "predicate is null");
        Flowable source = RxJavaPlugins.onAssembly(new FlowableFilter(processor, predicate));
        Function mapper = new Function<Object, T>() {
            @Override
            public final T apply(Object event) throws Exception {
                // The unchecked cast cannot fail, because the filter above lets through only
                // objects whose class is exactly clazz.
                return (T) event;
            }
        };
        ObjectHelper.requireNonNull(mapper, "mapper is null");
        Flowable mapped = RxJavaPlugins.onAssembly(new FlowableMap(source, mapper))
                .doOnError((Consumer) new Consumer<Throwable>() {
                    @Override
                    public final void accept(Throwable error) throws Exception {
                        L.e("EVENTBUS_SERVICE", "eventbus error: " + error);
                    }
                });
        // Events are dropped rather than buffered whenever the downstream has no outstanding
        // request.
        Flowable dropping = RxJavaPlugins.onAssembly((Flowable) new FlowableOnBackpressureDrop(mapped));
        // With ON_ERROR_MISSING, an error that reaches the subscriber is passed to
        // RxJavaPlugins.onError as an OnErrorNotImplementedException, after the doOnError log
        // above.
        Consumer onError = Functions.ON_ERROR_MISSING;
        Action onComplete = Functions.EMPTY_ACTION;
        // RequestMax requests Long.MAX_VALUE on subscribe, so in practice the subscriber always
        // has demand.
        FlowableInternalHelper.RequestMax onSubscribe = FlowableInternalHelper.RequestMax.INSTANCE;
        ObjectHelper.requireNonNull(onNext, "onNext is null");
        ObjectHelper.requireNonNull(onError, "onError is null");
        ObjectHelper.requireNonNull(onComplete, "onComplete is null");
        ObjectHelper.requireNonNull(onSubscribe, "onSubscribe is null");
        LambdaSubscriber<T> subscriber = new LambdaSubscriber<T>(onNext, onError, onComplete, onSubscribe);
        dropping.subscribe(subscriber);
        return subscriber;
    }

    public final void post(Object object) {
        if (processor != null) {
            // PublishProcessor delivers synchronously, so each matching consumer runs on the
            // thread that calls post, before post returns.
            processor.onNext(object);
        }
    }
}
