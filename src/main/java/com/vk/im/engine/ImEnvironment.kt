/*
 * Ties one signed-in config to its storage, typing manager, cache dispatcher, background tasks,
 * command thread and optional long poll thread. The parts are built by start and torn down by
 * shutdown, and start must run first because the lateinit parts and the member read config.
 * Commands run either on the caller's thread (executeBlocking) or one at a time on the command
 * thread (enqueueCommand). Idle and connection changes from the background tasks and the long poll
 * are turned into listener callbacks. Sync state changes are dispatched as events.
 */
package com.vk.im.engine

import android.content.Context
import com.vk.im.api.ApiExecutor
import com.vk.im.api.exceptions.NetworkNotAvailableException
import com.vk.im.api.utils.NetworkBroadcastReceiver
import com.vk.im.engine.commands.Command
import com.vk.im.engine.event.EngineEvent
import com.vk.im.engine.event.SyncStateChangedEvent
import com.vk.im.engine.internal.CacheDispatcher
import com.vk.im.engine.internal.EventDispatcher
import com.vk.im.engine.internal.bg_tasks.BgTaskExecutor
import com.vk.im.engine.internal.bg_tasks.BgTaskManager
import com.vk.im.engine.internal.bg_tasks.BgTaskManagerImpl
import com.vk.im.engine.internal.bg_tasks.BooleanCallback
import com.vk.im.engine.internal.causation.Causation
import com.vk.im.engine.internal.longpoll.LongPollListener
import com.vk.im.engine.internal.longpoll.LongPollSyncThread
import com.vk.im.engine.internal.storage.EngineStorage
import com.vk.im.engine.internal.storage.stats.StorageVersion
import com.vk.im.engine.internal.typing.TypingManager
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.SyncState
import com.vk.im.engine.models.UriConverter
import com.vk.im.log.LogManager
import io.reactivex.Observable
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicInteger

/**
 * The running engine for one config: its storage, API executor, background tasks, typing and the
 * long poll thread. ImEngine creates it, starts and stops it on its own thread and hands it out as
 * EngineApi; commands run on this environment's command thread.
 */
class ImEnvironment : EngineApi {

    companion object {
        private val log = LogManager.getLogger("ImEnvironment")
        /**
         * The counter is shared by all instances, so each environment in the process gets its own
         * id, starting at 1.
         */
        private val ids = AtomicInteger()
    }

    private val engineId = ids.incrementAndGet()

    /**
     * Goes from IDLE to READY at the end of start and to SHUTTING_DOWN at the start of shutdown.
     */
    @Volatile
    var lifecycleState = LifecycleState.IDLE
        private set

    /**
     * ACTIVE while a long poll thread started here is referenced, IDLE after stopLongPoll.
     */
    @Volatile
    var bgSyncState = BgSyncState.IDLE
        private set

    /** No background task is running. */
    @Volatile
    var isLongPollIdle = true
        private set

    /** The long poll lost its connection while idle. */
    @Volatile
    var isLongPollIdleTimeout = false
        private set

    @Volatile
    private var listener: EnvironmentListener? = null
    @Volatile
    private var eventDispatcher: EventDispatcher? = null
    @Volatile
    private var syncState = SyncState.DISCONNECTED
    @Volatile
    private var causation: Causation? = null

    /**
     * The lateinit parts exist only after start; reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var config: ImConfig
    private lateinit var storage: EngineStorage
    private lateinit var storageVersion: StorageVersion
    /**
     * Nullable, so getBgTaskManager can report an unstarted environment with its own exception.
     */
    private var bgTaskManager: BgTaskManager? = null
    private var bgTaskExecutor: BgTaskExecutor? = null
    private lateinit var typingManager: TypingManager
    private lateinit var cacheDispatcher: CacheDispatcher
    private lateinit var commandExecutor: ExecutorService
    private var longPoll: Thread? = null
    private var startTime = 0L
    @Volatile
    private var lastSyncTime = 0L

    fun setListener(listener: EnvironmentListener?) {
        this.listener = listener
    }

    fun setEventDispatcher(dispatcher: EventDispatcher?) {
        eventDispatcher = dispatcher
    }

    fun start(config: ImConfig) {
        // Must be assigned first: the member passed to EngineStorage below reads
        // config.credentials.
        this.config = config
        startTime = System.currentTimeMillis()
        // the signed-in user's token reaches the HTTP layer that every command and the long poll use
        config.apiConfig.okHttpExecutor.setCredentials(config.credentials?.accessToken ?: "", config.credentials?.secret ?: "")
        storage = EngineStorage(config.context, config.storageFileName, member)
        storageVersion = StorageVersion(storage)
        typingManager = TypingManager(this)
        cacheDispatcher = CacheDispatcher(this)
        // A single thread runs enqueued commands one at a time, in the order they were submitted.
        commandExecutor = Executors.newSingleThreadExecutor { Thread(it, "im-engine-cmd-thread-$engineId") }
        val executor = BgTaskExecutor(this)
        bgTaskExecutor = executor
        // The callback turns the task manager's active flag into the idle flag and the idle
        // notification.
        bgTaskManager = BgTaskManagerImpl(this, executor, BooleanCallback { active -> onBgTasksActive(active) })
        bgTaskManager?.start()
        // READY is set only after every part has been built.
        lifecycleState = LifecycleState.READY
    }

    fun shutdown() {
        lifecycleState = LifecycleState.SHUTTING_DOWN
        // Long poll, background tasks, typing and commands are all stopped before storage is
        // closed last.
        stopLongPoll()
        bgTaskManager?.stop()
        bgTaskExecutor?.shutdown()
        typingManager.shutdown()
        // shutdownNow interrupts the running command and drops the ones still queued.
        commandExecutor.shutdownNow()
        storage.close()
    }

    fun startLongPoll() {
        // Each call makes a new thread and stores it as the one stopLongPoll will interrupt.
        val thread = LongPollSyncThread(this)
        thread.setListener(object : LongPollListener {
            override fun onKeyInvalid() {
                listener?.onInvalidate()
            }

            override fun onConnectionLost(lost: Boolean) {
                // An idle timeout is reported only when the connection is lost while no background
                // task runs; a report that the connection is not lost clears the flag.
                isLongPollIdleTimeout = lost && isLongPollIdle
                if (isLongPollIdleTimeout) listener?.onLongPollIdleTimeout()
            }
        })
        longPoll = thread
        thread.start()
        bgSyncState = BgSyncState.ACTIVE
    }

    fun stopLongPoll() {
        // Does nothing when no thread is stored. The interrupt asks the thread to stop, and the
        // call returns without waiting for it to end.
        val thread = longPoll ?: return
        longPoll = null
        thread.interrupt()
        bgSyncState = BgSyncState.IDLE
    }

    /**
     * The listener hears only the change to idle, not the change to active.
     */
    private fun onBgTasksActive(active: Boolean) {
        isLongPollIdle = !active
        if (!active) {
            listener?.onLongPollIdle()
        }
    }

    override fun getEngineId(): Int = engineId

    /**
     * Runs on the caller's thread, after handing the command its causation.
     */
    override fun <V> executeBlocking(causation: Any?, command: Command<V>): V {
        command.prepare(causation)
        return command.execute(this)
    }

    /**
     * Runs on the command thread without calling prepare, so no causation is attached.
     */
    override fun <V> enqueueCommand(command: Command<V>): Future<V> =
        commandExecutor.submit<V> { command.execute(this) }

    override fun setCausation(causation: Causation?) {
        this.causation = causation
    }

    override fun setSyncState(syncState: SyncState) {
        // Setting the current state again dispatches nothing; lastSyncTime is updated on each
        // change to CONNECTED.
        if (this.syncState != syncState) {
            this.syncState = syncState
            if (syncState == SyncState.CONNECTED) {
                lastSyncTime = System.currentTimeMillis()
            }
            dispatch(this, SyncStateChangedEvent(syncState))
        }
    }

    override fun dispatch(causation: Any?, event: EngineEvent) {
        // With no dispatcher set, events are dropped.
        eventDispatcher?.dispatch(causation, event)
    }

    override fun dispatchAll(causation: Any?, events: Collection<EngineEvent>) {
        eventDispatcher?.dispatchAll(causation, events)
    }

    override fun ensureNetwork(force: Boolean) {
        if (force && !NetworkBroadcastReceiver.isConnected() && NetworkBroadcastReceiver.waitForConnectivity()) {
            throw NetworkNotAvailableException(IllegalStateException("No network"))
        }
    }

    override fun getMember(): Member {
        val credentials = config.credentials
        // Without credentials the member is empty, and getUserId and getAccessToken below return
        // empty strings.
        return if (credentials == null) Member.createEmpty() else Member.fromUserId(credentials.userId)
    }

    override fun getContext(): Context = config.context

    override fun getUserId(): String = config.credentials?.userId?.toString() ?: ""

    override fun getAccessToken(): String = config.credentials?.accessToken ?: ""

    override fun getApiConfig(): ApiExecutor = config.apiConfig

    override fun getStorage(): EngineStorage = storage

    override fun getStorageVersion(): StorageVersion = storageVersion

    override fun getTypingManager(): TypingManager = typingManager

    override fun getBgTaskManager(): BgTaskManager = bgTaskManager ?: throw IllegalStateException("The environment is not started")

    override fun getCacheDispatcher(): CacheDispatcher = cacheDispatcher

    override fun getUriConverter(): UriConverter = config.imageConversionStrategy

    override fun getDocumentConverter(): UriConverter = config.videoConversionStrategy

    override fun getCacheDir(): File = config.tempDirectory

    override fun getStartTime(): Long = startTime

    override fun getLastSyncTime(): Long = lastSyncTime

    override fun getImConfig(): ImConfig = config

    override fun getSyncState(): SyncState = syncState

    /**
     * Without a dispatcher this is an Observable that completes at once, and a dispatcher set
     * later does not reach it.
     */
    override fun observeEvents(): Observable<EngineEvent> = eventDispatcher?.observe() ?: Observable.empty()

    override fun getSyncStateOrNull(): SyncState? = syncState
}
