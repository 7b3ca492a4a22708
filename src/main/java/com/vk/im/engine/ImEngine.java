/*
 * Owns at most one ImEnvironment at a time and runs all lifecycle work on a single low-priority
 * executor thread, so tasks run in submission order: starting and stopping the environment,
 * clearing or exporting the cache, and starting or stopping long poll. Public methods hold lock
 * while they swap the environment and commandQueue fields and submit tasks, and each task works on
 * the objects captured when it was submitted. Commands sent before a start finishes are buffered
 * in a CommandQueue behind CommandFuture placeholders, then handed over by StartEnvironmentTask; a
 * stop or a failed start cancels them. Results reach callers as Futures or as RxJava values
 * observed on the Android main thread.
 */
package com.vk.im.engine;

import android.support.annotation.GuardedBy;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.vk.core.network.ServerTimeDiff;
import com.vk.im.api.utils.NetworkBroadcastReceiver;
import com.vk.im.engine.commands.Command;
import com.vk.im.engine.concurrent.ImExecutors;
import com.vk.im.engine.event.EngineEvent;
import com.vk.im.engine.event.EngineStartedEvent;
import com.vk.im.engine.internal.EventDispatcher;
import com.vk.im.engine.internal.futures.ConvertResultHelper;
import com.vk.im.engine.internal.futures.FailedFuture;
import com.vk.im.engine.internal.storage.EngineStorage;
import com.vk.im.engine.models.Member;
import com.vk.im.engine.models.SyncState;
import com.vk.im.engine.models.credentials.UserCredentials;
import com.vk.im.log.LogManager;
import com.vk.im.log.Logger;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class ImEngine {
    private static final Logger log = LogManager.getLogger("ImEngine");
    /**
     * Gives the single-thread executor its worker at minimum priority, so lifecycle tasks run one
     * after another off the calling thread.
     */
    private static final class EngineThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "im-engine-internal-thread");
            thread.setPriority(Thread.MIN_PRIORITY);
            return thread;
        }
    }

    /**
     * Receives callbacks from the environment it is registered on; submitStopEnvironment detaches
     * it again.
     */
    private final class EngineListener implements EnvironmentListener {
        @Override
        public void onLongPollIdle() {
            synchronized (lock) {
                if (longPollStopPending) {
                    if (environment.isLongPollIdle() && !environment.isLongPollIdleTimeout()) {
                        longPollStopPending = false;
                        submitStopBg();
                    }
                }
            }
        }

        @Override
        public void onLongPollIdleTimeout() {
            synchronized (lock) {
                if (longPollStopPending) {
                    if (environment.isLongPollIdle() && !environment.isLongPollIdleTimeout()) {
                        longPollStopPending = false;
                        submitStopBg();
                    }
                }
            }
        }

        @Override
        public void onInvalidate() {
            // Goes through the public clearCache, which throws IllegalStateException when no
            // config is set, and otherwise stops, clears and restarts a running environment.
            clearCache();
        }
    }

    /**
     * Placeholder for a command buffered before its environment started. Until setDelegate is
     * called it reports only its own cancelled flag; afterwards every query forwards to the
     * environment's Future. queue.lock guards list membership, and this object's lock guards
     * delegate, cancelled and the wait/notify hand-off; both paths take queue.lock first.
     */
    private static final class CommandFuture<V> implements Future<V> {
        private final CommandQueue queue;
        private final Command<V> command;

        private final Object lock = new Object();
        private volatile boolean cancelled = false;
        private volatile Future<?> delegate = null;

        public CommandFuture(CommandQueue queue, Command<V> command) {
            this.queue = queue;
            this.command = command;
        }

        public void setDelegate(Future<?> delegate) {
            synchronized (lock) {
                this.delegate = delegate;
                if (!cancelled) {
                    // A cancelled future's waiters were already woken by cancel, so only a live
                    // one needs notifying here.
                    lock.notifyAll();
                }
            }
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Holding queue.lock keeps this from racing StartEnvironmentTask, which hands out
            // delegates under the same lock. Once a delegate exists, cancelling is up to the
            // environment's Future.
            synchronized (queue.lock) {
                if (delegate != null) {
                    return delegate.cancel(mayInterruptIfRunning);
                }

                synchronized (lock) {
                    cancelled = true;
                    lock.notifyAll();
                }
                // Removing the command from the buffer means StartEnvironmentTask never sends it.
                // This path returns true even if the future was already cancelled.
                queue.commands.remove(command);
                queue.futures.remove(this);
                return true;
            }
        }

        @Override
        public boolean isCancelled() {
            synchronized (lock) {
                return delegate != null
                    ? delegate.isCancelled()
                    : cancelled;
            }
        }

        @Override
        public boolean isDone() {
            synchronized (lock) {
                // Before delegation the future counts as done only when cancelled.
                return delegate != null
                    ? delegate.isDone()
                    : cancelled;
            }
        }

        @Override
        public V get() throws InterruptedException, ExecutionException {
            // The delegate's get() runs while this lock is held, so isDone and isCancelled on this
            // object block until it returns.
            synchronized (lock) {
                if (delegate != null) {
                    return (V) delegate.get();
                }

                // The loop re-checks after every wake-up; lock.wait releases the lock so
                // setDelegate or cancel can enter.
                while (delegate == null) {
                    if (cancelled) {
                        // A command cancelled before start surfaces as an ExecutionException
                        // wrapping CancellationException, so the unwrapping in wrapFuture hands
                        // subscribers the CancellationException.
                        ExecutionException exception = new ExecutionException(new CancellationException());
                        throw exception;
                    }
                    lock.wait();
                }

                return (V) delegate.get();
            }
        }

        @Override
        public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            // The timeout is not supported; waits like get().
            return get();
        }
    }

    /**
     * Opens a separate EngineStorage on the config's storage file and clears its tables, closing
     * it even when clearing fails. Errors are logged and rethrown, so the Future returned by
     * submitClearCache fails with them. submitClearCache queues any stop of the environment ahead
     * of this task.
     */
    private final class ClearCacheTask implements Callable<Void> {
        private final ImConfig config;

        public ClearCacheTask(ImConfig config) {
            this.config = config;
        }

        @Override
        public Void call() throws Exception {
            return clearCache();
        }

        private Void clearCache() throws Exception {
            try {
                logInfo("#doClearCache starting...");

                EngineStorage storage = new EngineStorage(
                        config.getContext(),
                        config.getStorageFileName(),
                        memberFromConfig(config));
                try {
                    storage.clearTables();
                } finally {
                    storage.close();
                }

                logInfo("#doClearCache succeed");
                return null;
            } catch (Exception exc) {
                log.error(exc);
                throw exc;
            }
        }
    }

    /**
     * Gets the environment and queue that submitStartEnvironment created together, so buffered
     * commands go to the environment they were queued for.
     */
    private final class StartEnvironmentTask implements Callable<Void> {
        private final ImConfig config;
        private final ImEnvironment environment;
        private final CommandQueue queue;

        public StartEnvironmentTask(ImConfig config, ImEnvironment environment, CommandQueue queue) {
            this.config = config;
            this.environment = environment;
            this.queue = queue;
        }

        @Override
        public Void call() throws Exception {
            return startEnvironment();
        }

        private Void startEnvironment() throws Exception {
            try {
                // A second start of the same environment is only logged.
                if (environment.getLifecycleState() != LifecycleState.IDLE) {
                    log.warning("Unable to initialize ImEnvironment. Reason: initialized was called before");
                } else {
                    // This storage is opened only to read the invalid flag written by
                    // submitInvalidateDb during logout, and it is closed before any clearing.
                    EngineStorage storage = new EngineStorage(
                            config.getContext(),
                            config.getStorageFileName(),
                            memberFromConfig(config));
                    boolean invalidDb;
                    try {
                        invalidDb = storage.getProfilesDelegate().isDbInvalid();
                    } finally {
                        storage.close();
                    }
                    // A database flagged invalid is wiped before the environment starts on it.
                    if (invalidDb) {
                        logInfo("#db is invalid. clear db executing...");
                        EngineStorage st = new EngineStorage(
                                config.getContext(),
                                config.getStorageFileName(),
                                memberFromConfig(config));
                        try {
                            st.clearTables();
                        } finally {
                            st.close();
                        }
                        logInfo("#clear db succeed");
                    }

                    logInfo("#doStartEnvironment executing...");
                    environment.start(config);

                    // Setting started under queue.lock makes enqueueCommand forward directly from
                    // now on, so no command can be buffered after this drain.
                    synchronized (queue.lock) {
                        queue.started = true;
                        // When a stop has already marked this queue restarting, its buffered
                        // commands were cancelled there and are not sent.
                        if (!queue.restarting) {
                            // commands and futures are parallel lists: enqueueCommand appends to
                            // both and cancel removes from both, so index i pairs a command with
                            // its placeholder.
                            for (int i = 0; i < queue.commands.size(); ++i) {
                                Command<?> command = queue.commands.get(i);
                                Future<?> future = environment.enqueueCommand(command);
                                queue.futures.get(i).setDelegate(future);
                            }
                            queue.commands.clear();
                            queue.futures.clear();
                        }
                    }

                    logInfo("#doStartEnvironment succeed");
                }
            } catch (Exception exc) {
                // Failures are logged and pending commands are cancelled. The submitted Future
                // still completes normally.
                log.error("#doStartEnvironment failed", exc);
                // restarting makes later enqueueCommand calls on this queue return a FailedFuture,
                // and started stays false. cancel removes entries, hence the walk from the end;
                // re-entering queue.lock inside cancel is allowed.
                synchronized (queue.lock) {
                    queue.restarting = true;
                    for (int i = queue.futures.size() - 1; i >= 0; --i) {
                        queue.futures.get(i).cancel(true);
                    }
                    queue.commands.clear();
                    queue.futures.clear();
                }
            }
            return null;
        }
    }

    /**
     * Tasks run in order, so the matching start has already run. If it failed, the state is not
     * READY and the shutdown is skipped with a warning. Errors are logged only, so the Future from
     * submitStopEnvironment completes normally.
     */
    private final class StopEnvironmentTask implements Callable<Void> {
        private final ImEnvironment environment;

        public StopEnvironmentTask(ImEnvironment environment) {
            this.environment = environment;
        }

        @Override
        public Void call() throws Exception {
            return stopEnvironment();
        }

        private Void stopEnvironment() throws Exception {
            try {
                if (environment.getLifecycleState() != LifecycleState.READY) {
                    log.warning("Unable to shutdown ImEnvironment. Reason: shutdown was called before or environment is in initializing state");
                } else {
                    logInfo("#doStopEnvironment executing...");
                    environment.shutdown();
                    logInfo("#doStopEnvironment succeed");
                }
            } catch (Exception exc) {
                log.error("#doStopEnvironment failed", exc);
            }
            return null;
        }
    }

    /**
     * Starts long poll only from IDLE. Other states and errors are logged and swallowed, so
     * nothing reaches the caller.
     */
    private final class StartLongPollTask implements Callable<Void> {
        private final ImEnvironment environment;

        public StartLongPollTask(ImEnvironment environment) {
            this.environment = environment;
        }

        @Override
        public Void call() throws Exception {
            return startLongPoll();
        }

        private Void startLongPoll() throws Exception {
            try {
                if (environment.getBgSyncState() != BgSyncState.IDLE) {
                    log.warning("Ignoring request to startLongPoll for ImEnvironment. Reason: already started before");
                } else {
                    logInfo("#doStartLongPoll starting...");
                    environment.startLongPoll();
                    logInfo("#doStartLongPoll succeed");
                }
            } catch (Exception e) {
                log.error(e);
            }
            return null;
        }
    }

    /**
     * Stops long poll only from ACTIVE. Any other state is logged and ignored, as are errors.
     */
    private final class StopLongPollTask implements Callable<Void> {
        private final ImEnvironment environment;

        public StopLongPollTask(ImEnvironment environment) {
            this.environment = environment;
        }

        @Override
        public Void call() throws Exception {
            return stopLongPoll();
        }

        private Void stopLongPoll() throws Exception {
            try {
                if (environment.getBgSyncState() != BgSyncState.ACTIVE) {
                    log.warning("Ignoring request to stopLongPoll for ImEnvironment. Reason: already stopped before or is in stopping state");
                } else {
                    logInfo("#doStopLongPoll starting...");
                    environment.stopLongPoll();
                    logInfo("#doStopLongPoll succeed");
                }
            } catch (Exception e) {
                log.error(e);
            }
            return null;
        }
    }

    /**
     * Copies the database file through a separate EngineStorage and returns the copy result.
     * Exceptions are logged and rethrown into the Future.
     */
    private final class ExportCacheTask implements Callable<Boolean> {
        private final ImConfig config;
        private final File file;

        public ExportCacheTask(ImConfig config, File file) {
            this.config = config;
            this.file = file;
        }

        @Override
        public Boolean call() throws Exception {
            return exportCache();
        }

        private Boolean exportCache() throws Exception {
            try {
                EngineStorage storage = new EngineStorage(
                        config.getContext(),
                        config.getStorageFileName(),
                        memberFromConfig(config));
                try {
                    return storage.copyDatabaseTo(file);
                } finally {
                    storage.close();
                }
            } catch (Exception exc) {
                log.error(exc);
                throw exc;
            }
        }
    }

    /**
     * Per-environment buffer created with each new environment; started and restarting both begin
     * false. Every read and write of the lists happens under lock.
     */
    private static final class CommandQueue {
        public final Object lock = new Object();
        public volatile boolean started;
        public volatile boolean restarting;
        public volatile ArrayList<Command<?>> commands = new ArrayList<>();
        public volatile ArrayList<CommandFuture<?>> futures = new ArrayList<>();
    }

    private static void logInfo(String msg) {
        log.debug(msg);
    }

    /**
     * Guards the swapping of currentConfig, environment, commandQueue and longPollStopPending by
     * public methods.
     */
    private final Object lock = new Object();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new EngineThreadFactory());

    /**
     * Only getConfig returns this. changeConfig tracks currentConfig separately, and currentConfig
     * starts null until the first call.
     */
    private final ImConfig initialConfig;
    private volatile ImConfig currentConfig = null;

    @GuardedBy("mIntegrityLock")
    private volatile ImEnvironment environment = null;
    private volatile CommandQueue commandQueue = null;
    /**
     * Set when a stop-when-idle is requested but cannot run yet. An explicit start or stop clears
     * it, and so does EngineListener once it submits the stop.
     */
    private volatile boolean longPollStopPending = false;

    private final EventDispatcher eventHub = new EventDispatcher();
    private final EnvironmentListener engineListener = new EngineListener();

    public ImEngine(ImConfig config) {
        initialConfig = config;
    }

    public ImConfig getConfig() {
        return initialConfig;
    }

    @NonNull
    public Member getMember() {
        // Dereferences currentConfig, so a config must have been set through changeConfig first;
        // without credentials an empty Member is returned.
        synchronized (lock) {
            return currentConfig.getCredentials() == null
                    ? new Member()
                    : Member.fromUserId(currentConfig.getCredentials().getUserId());
        }
    }

    public SyncState getSyncState() {
        synchronized (lock) {
            // The environment's own sync state is reported only while READY or SHUTTING_DOWN; no
            // environment or any other state reads as DISCONNECTED.
            if (environment == null) {
                return SyncState.DISCONNECTED;
            } else if (environment.getLifecycleState() == LifecycleState.READY
                    || environment.getLifecycleState() == LifecycleState.SHUTTING_DOWN) {
                return environment.getSyncState();
            } else {
                return SyncState.DISCONNECTED;
            }
        }
    }

    public boolean isLongPollRunning() {
        synchronized (lock) {
            // LAUNCHING counts as running, so a restart re-submits a long poll that had not
            // finished starting.
            return isEnvironmentStarted()
                && (environment.getBgSyncState() == BgSyncState.LAUNCHING
                || environment.getBgSyncState() == BgSyncState.ACTIVE);
        }
    }

    private boolean isEnvironmentStarted() {
        synchronized (lock) {
            return environment != null;
        }
    }

    @Nullable
    public EngineApi getEnvironment() {
        // Read without lock: the result may be null and may be replaced by another thread right
        // after it is returned.
        return environment;
    }

    /**
     * Four cases: null stops the environment and forgets the config; a config equal to the current
     * one does nothing; a new config with a started environment restarts it on the new config,
     * including long poll if it was running; a new config with no environment just starts one.
     */
    public void changeConfig(@Nullable ImConfig nextConfig) {
        logInfo("#changeConfig " + nextConfig);

        synchronized (lock) {
            if (nextConfig == null) {
                if (currentConfig != null) {
                    // Stopping still needs the current config's context.
                    if (isEnvironmentStarted()) {
                        notifyEngineInvalidate();
                        submitStopEnvironment();
                    }
                    currentConfig = null;
                }
            } else if (!nextConfig.equals(currentConfig)) {
                currentConfig = nextConfig;
                if (isEnvironmentStarted()) {
                    notifyEngineInvalidate();

                    // Captured before submitStopEnvironment nulls environment, after which both
                    // checks would read false.
                    boolean envRunning = isEnvironmentStarted();
                    boolean lpRunning = isLongPollRunning();

                    if (isEnvironmentStarted()) {
                        submitStopEnvironment();
                    }

                    if (envRunning) {
                        submitStartEnvironment();
                        if (lpRunning) {
                            submitStartLongPoll();
                            // dispatchStopLongPollWhenIdle sees the new environment not yet
                            // running and re-sets the flag, so the deferred stop carries over to
                            // it.
                            if (longPollStopPending) {
                                dispatchStopLongPollWhenIdle();
                            }
                        }
                    }
                } else {
                    notifyEngineInvalidate();
                    submitStartEnvironment();
                }
            }
        }
    }

    public ImConfig getCurrentConfig() {
        return currentConfig;
    }

    public boolean hasUserCredentials() {
        synchronized (lock) {
            return currentConfig.getCredentials() != null;
        }
    }

    /**
     * Throws IllegalStateException without a config. A running environment is stopped before the
     * copy and restarted after it; the single executor orders the tasks stop, export, start and
     * long poll. The returned Future holds the copy result.
     */
    public Future<Boolean> exportSqliteCache(File file) {
        logInfo("#exportSqliteCache " + file);

        synchronized (lock) {
            checkConfigProvided();

            notifyEngineInvalidate();

            boolean envRunning = isEnvironmentStarted();
            boolean lpRunning = isLongPollRunning();

            if (isEnvironmentStarted()) {
                submitStopEnvironment();
            }

            ExportCacheTask task = new ExportCacheTask(currentConfig, file);
            Future<Boolean> future = executor.submit(task);

            if (envRunning) {
                submitStartEnvironment();
                if (lpRunning) {
                    submitStartLongPoll();
                    if (longPollStopPending) {
                        dispatchStopLongPollWhenIdle();
                    }
                }
            }
            return future;
        }
    }

    @WorkerThread
    public void handleLogout(ImConfig newConfig) {
        logInfo("#handleLogout");

        synchronized (lock) {
            logInfo("#submitInvalidateDb");
            submitInvalidateDb();

            submitStopEnvironment();
            submitClearCache();
        }

        if (environment != null) {
            throw new IllegalStateException("ImEnvironment should not be initialized");
        }

        changeConfig(newConfig);
    }

    /**
     * The invalid flag is what StartEnvironmentTask checks on the next start to wipe the tables.
     * This task is queued before the stop, so it writes through the still-live storage.
     */
    private void submitInvalidateDb() {
        synchronized (lock) {
            final EngineApi engine = environment;
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    logInfo("#doInvalidateDb executing...");
                    engine.getStorage().getProfilesDelegate().setDbInvalid();
                    logInfo("#doInvalidateDb succeed");
                }
            });
        }
    }

    /**
     * Dispatches the invalidate event, then queues stop, clear and restart as submitClearCache
     * does. The returned Future tracks only the clear.
     */
    public Future<?> clearCache() {
        logInfo("#clearCache");

        synchronized (lock) {
            checkConfigProvided();

            notifyEngineInvalidate();
            return submitClearCache();
        }
    }

    public void startLongPollAsync() {
        logInfo("#startLongPollAsync");

        synchronized (lock) {
            checkEnvironmentInitialized();
            // An explicit start cancels any stop-when-idle still waiting.
            longPollStopPending = false;
            submitStartLongPoll();
        }
    }

    public Future<?> stopLongPollAsync() {
        logInfo("#stopLongPollAsync");

        synchronized (lock) {
            checkEnvironmentInitialized();
            longPollStopPending = false;
            // Returns the stop task's Future; this does not wait for idle.
            return submitStopBg();
        }
    }

    public void stopLongPollWhenIdle() {
        logInfo("#stopLongPollWhenIdle");

        synchronized (lock) {
            checkEnvironmentInitialized();
            dispatchStopLongPollWhenIdle();
        }
    }

    /**
     * prepare runs before enqueueing, and the calling thread blocks on the result. Throws
     * IllegalStateException when no environment exists.
     */
    public <V> V executeBlocking(@Nullable Object causation, Command<V> command) throws Exception {
        command.prepare(causation);
        Future<V> future = enqueueCommand(command);
        return ConvertResultHelper.convert(future);
    }

    public <V> Single<V> executeRx(
            @Nullable Object causation,
            Command<V> command) {
        command.prepare(causation);
        // The command is enqueued when this method is called, not on subscription; disposing the
        // Single does not cancel it, unlike submitRx.
        Future<V> f = enqueueCommand(command);
        return wrapFuture(f);
    }

    public <V> Single<V> submitRx(Command<V> command) {
        // Unlike executeRx, prepare is not called here; disposing cancels the command if it has
        // not finished.
        final Future<V> f = enqueueCommand(command);
        return wrapFuture(f).doOnDispose(new Action() {
            @Override
            public void run() throws Exception {
                if (!f.isDone()) {
                    f.cancel(true);
                }
            }
        });
    }

    /**
     * The blocking get runs on the ImExecutors scheduler and results are delivered on the main
     * thread. ExecutionException is unwrapped so subscribers see the command's own exception, and
     * an interrupted wait also cancels the command.
     */
    private <V> Single<V> wrapFuture(final Future<V> future) {
        Single<V> v = Single.create(new SingleOnSubscribe<V>() {
            @Override
            public void subscribe(SingleEmitter<V> emitter) throws Exception {
                try {
                    V v = future.get();
                    emitter.onSuccess(v);
                } catch (InterruptedException e) {
                    future.cancel(true);
                    emitter.onError(e);
                } catch (ExecutionException e) {
                    emitter.onError(e.getCause());
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
        v = v.subscribeOn(ImExecutors.INSTANCE.getScheduler());
        v = v.observeOn(AndroidSchedulers.mainThread());
        return v;
    }

    /**
     * Same pattern as executeRx with the value dropped; the command is enqueued at call time.
     */
    public final Completable executeCompletable(@Nullable Object causation, Command<?> command) {
        command.prepare(causation);
        final Future<?> future = enqueueCommand(command);
        CompletableOnSubscribe work = new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter emitter) throws Exception {
                try {
                    future.get();
                    emitter.onComplete();
                } catch (InterruptedException e) {
                    future.cancel(true);
                    emitter.onError(e);
                } catch (ExecutionException e) {
                    emitter.onError(e.getCause());
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        };
        Completable ac = Completable.create(work)
                .subscribeOn(ImExecutors.INSTANCE.getScheduler());
        return ac.observeOn(AndroidSchedulers.mainThread());
    }

    public void submitCommand(Command<?> command) {
        // The Future is dropped, so the caller never sees the command's result or failure.
        enqueueCommand(command);
    }

    public io.reactivex.Observable<EngineEvent> observeEvents() {
        return eventHub.observe();
    }

    public void dispatchEvent(EngineEvent event) {
        // Events go out with this engine as their source.
        eventHub.dispatch(this, event);
    }

    /**
     * Caller must hold lock. With long poll active, the executor receives stop, clear, start and
     * start long poll in that order. The returned Future covers only the clear.
     */
    @GuardedBy("mIntegrityLock")
    private Future<?> submitClearCache() {
        boolean envRunning = isEnvironmentStarted();
        boolean lpRunning = isLongPollRunning();

        if (isEnvironmentStarted()) {
            submitStopEnvironment();
        }

        logInfo("#submitClearCache");
        ClearCacheTask clearCacheTask = new ClearCacheTask(currentConfig);
        Future<Void> task = executor.submit(clearCacheTask);

        if (envRunning) {
            submitStartEnvironment();
            if (lpRunning) {
                submitStartLongPoll();
                if (longPollStopPending) {
                    dispatchStopLongPollWhenIdle();
                }
            }
        }

        return task;
    }

    private void dispatchStopLongPollWhenIdle() {
        logInfo("#dispatchStopLongPollWhenIdle");

        // Stops at once if long poll is idle and the idle timeout has not fired; otherwise defers
        // the stop through the flag for EngineListener to act on.
        if (isLongPollRunning() && environment.isLongPollIdle() && !environment.isLongPollIdleTimeout()) {
            submitStopBg();
        } else {
            longPollStopPending = true;
        }
    }

    /**
     * Three outcomes: forward to a started environment, return a FailedFuture once the queue is
     * restarting, or buffer the command behind a CommandFuture. Throws IllegalStateException when
     * no environment exists.
     */
    private <V> Future<V> enqueueCommand(Command<V> command) {
        synchronized (lock) {
            checkEnvironmentInitialized();

            synchronized (commandQueue.lock) {
                if (commandQueue.started) {
                    return environment.enqueueCommand(command);
                } else {
                    if (commandQueue.restarting) {
                        Exception error = new IllegalStateException("ImEngine is restarting. This command is for old state");
                        return new FailedFuture<>(error);
                    } else {
                        logInfo("#submit command '" + command.getClass().getSimpleName() + "' when env not started");
                        CommandFuture<V> future = new CommandFuture<>(commandQueue, command);
                        commandQueue.commands.add(command);
                        commandQueue.futures.add(future);
                        return future;
                    }
                }
            }
        }
    }

    private void submitStartEnvironment() {
        logInfo("#submitStartEnvironment");

        // Needs currentConfig non-null; the receivers are registered with its context.
        NetworkBroadcastReceiver.INSTANCE.register(currentConfig.getContext());
        ServerTimeDiff.INSTANCE.register(currentConfig.getContext());

        // The fields are replaced right away, before the start task runs, so commands enqueued
        // from now on are buffered in the new queue.
        environment = new ImEnvironment();
        environment.setListener(engineListener);
        environment.setEventDispatcher(eventHub);

        commandQueue = new CommandQueue();

        StartEnvironmentTask task = new StartEnvironmentTask(currentConfig, environment, commandQueue);
        executor.submit(task);
    }

    private Future<?> submitStopEnvironment() {
        logInfo("#submitStopEnvironment");

        NetworkBroadcastReceiver.INSTANCE.unregister();
        ServerTimeDiff.INSTANCE.unregister(currentConfig.getContext());

        // Detached first so events from the old environment no longer reach this engine's
        // subscribers.
        environment.setListener(null);
        environment.setEventDispatcher(null);

        synchronized (commandQueue.lock) {
            // restarting makes concurrent enqueueCommand calls on this queue fail, and any start
            // task still pending for it skips the drain.
            commandQueue.restarting = true;

            CommandQueue queue = commandQueue;
            synchronized (queue.lock) {
                queue.commands.clear();
                // cancel() removes the future from the list, so walk it from the end
                for (int i = queue.futures.size() - 1; i >= 0; --i) {
                    queue.futures.get(i).cancel(true);
                }
                queue.futures.clear();
            }
        }

        StopEnvironmentTask task = new StopEnvironmentTask(environment);
        // After this, enqueueCommand throws until the next start; the stop task keeps its own
        // reference to the environment.
        environment = null;
        commandQueue = null;
        return executor.submit(task);
    }

    private void submitStartLongPoll() {
        logInfo("#submitStartLongPollAsync");
        // Uses the environment field at call time, so after submitStartEnvironment it targets the
        // new environment.
        executor.submit(new StartLongPollTask(environment));
    }

    private Future<?> submitStopBg() {
        logInfo("#submitStopBgAsync");
        return executor.submit(new StopLongPollTask(environment));
    }

    private void notifyEngineInvalidate() {
        logInfo("#notifyEngineInvalidate");
        // Publishes EngineStartedEvent to observeEvents subscribers before config or environment
        // changes are queued.
        dispatchEvent(new EngineStartedEvent());
    }

    private static Member memberFromConfig(ImConfig config) {
        UserCredentials credentials = config.getCredentials();
        // An empty member is used when the config has no credentials.
        return (credentials == null) ? Member.createEmpty() : Member.fromUserId(credentials.getUserId());
    }

    private void checkConfigProvided() {
        if (currentConfig == null) {
            throw new IllegalStateException("No imConfig is provided");
        }
    }

    private void checkEnvironmentInitialized() {
        if (environment == null) {
            throw new IllegalStateException("ImEnvironment is not initialized");
        }
    }
}
