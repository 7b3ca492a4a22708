/*
 * Runs one background thread that keeps the messaging engine synced through long polling and
 * publishes its progress as SyncState. On start it restores ts and pts from storage. If either
 * value is missing, it first asks ShortPollLoader for a server, key and position. Otherwise it
 * first loads missed updates through LongPollLoader from the stored pts. It then loops on
 * PollLoader, storing every returned position and posting a sync event, while two RetryBackoff
 * counters pace retries after network errors and after other failures. The loop ends once
 * interrupt() has set the flag or a request or wait throws InterruptedException.
 */
package com.vk.im.engine.internal.longpoll

import com.vk.core.network.ServerTimeDiff
import com.vk.im.api.exceptions.ApiLongPollException
import com.vk.im.api.exceptions.VKApiException
import com.vk.im.api.exceptions.VKApiExecutionException
import com.vk.im.api.exceptions.VKNetworkIOException
import com.vk.im.api.utils.NetworkBroadcastReceiver
import com.vk.im.api.utils.RetryBackoff
import com.vk.im.engine.EngineApi
import com.vk.im.engine.event.OnBgSyncUpdateEvent
import com.vk.im.engine.internal.api_commands.time.GetServerTimeApiCmd
import com.vk.im.engine.models.SyncState
import com.vk.im.log.LogManager

internal class LongPollSyncThread(private val engine: EngineApi) : Thread("im-long-poll-sync-thread") {

    companion object {
        private val LOG_TAG = LongPollSyncThread::class.java.simpleName
        private val LOG = LogManager.getLogger("ImLongPollSyncThread")
    }

    private val storage = engine.storage.profilesDelegate
    private val apiManager = engine.apiConfig
    private val lock = Object()
    private val lpRequest = ShortPollLoader()
    private val history = LongPollLoader()
    private val live = PollLoader()
    private val failureBackoff = RetryBackoff(100L, 60_000L, 2f)
    private val networkBackoff = RetryBackoff.create()

    /**
     * Volatile because interrupt() runs on another thread while run() reads this flag on every
     * pass.
     */
    @Volatile
    private var interrupted = false

    /**
     * Set the first time retries pile up, and readable from other threads.
     */
    @Volatile
    var connectionLost: Boolean = false
        private set

    /**
     * Current connection state, written only from run() and applyInfo() on this thread.
     */
    private var lpServer: String? = null
    private var lpKey: String? = null
    private var ts: Long? = null
    private var pts: Long? = null

    @Volatile
    private var listener: LongPollListener? = null

    fun setListener(l: LongPollListener) {
        listener = l
    }

    /**
     * Ignores changes after interrupt(), so a late CONNECTING or CONNECTED from the loop cannot
     * overwrite DISCONNECTED.
     */
    private fun updateSyncState(syncState: SyncState) {
        if (interrupted) {
            LOG.debug("ignoring syns state change - $syncState because already interrupted")
            return
        }

        LOG.debug("change sync state - $syncState")
        engine.setSyncState(syncState)
    }

    override fun interrupt() {
        LOG.warning("long poll sync thread interrupted")
        // DISCONNECTED is published before the flag is set, because updateSyncState drops every
        // change once interrupted is true. super.interrupt() then wakes a thread blocked in sleep
        // or wait.
        updateSyncState(SyncState.DISCONNECTED)
        interrupted = true
        super.interrupt()
    }


    override fun run() {
        if (interrupted) {
            updateSyncState(SyncState.DISCONNECTED)
            return
        }

        updateSyncState(SyncState.CONNECTING)

        // Подписываем на события из сети, чтобы принудительно загружать события,
        // когда появляется инет
        NetworkBroadcastReceiver.addWatcher(lock)

        // Инициализируем внутренние pts/ts
        pts = storage.lpPts
        ts = storage.lpTs

        // Without a stored position the loop first fetches a server; with one it first catches up
        // on history from pts. Example: both values null gives needServer=true and
        // needHistory=false.
        var needServer = ts == null || pts == null
        var needHistory = !needServer
        while (!interrupted) {
            // Если мы ещё не подключились, ожидаем появления сети
            if (networkBackoff.isRetrying) {
                if (!waitForNetwork()) {
                    break // прервались
                }
            }

            // waiting
            if (failureBackoff.isRetrying) {
                if (!waitAfterFailure()) {
                    break // прервались
                }
            }

            val syncState = engine.syncState
            if (syncState != SyncState.CONNECTED) {
                updateSyncState(SyncState.CONNECTING)
            }
            try {
                // если нужно получаем данные для long poll
                if (needServer) {
                    updateSyncState(SyncState.CONNECTING)
                    LOG.debug("request for lp server")
                    val info = lpRequest.pollOnce(engine)
                    applyInfo(info)
                    needServer = false
                }

                // если нужно получаем историю
                if (needHistory) {
                    updateSyncState(SyncState.REFRESHING)
                    LOG.debug("request for lp history")
                    // pts is non-null here, since needHistory only becomes true after pts came
                    // from storage or from a successful server request.
                    val info = history.loadUpdates(engine, pts!!)
                    applyInfo(info)
                    needHistory = false
                    dispatchSyncEvent()
                }

                // если нужно, синхронизируем время с сервером
                run {
                    if (ServerTimeDiff.synced) {
                        val serverTimeMs = GetServerTimeApiCmd()
                            .execute(apiManager)
                            .toLong()
                        ServerTimeDiff.setServerTime(serverTimeMs)
                    }
                }

                // работаем
                val timeout =
                    if (networkBackoff.isRetrying || failureBackoff.isRetrying) PollLoader.SHORT_TIMEOUT_MS else PollLoader.LONG_TIMEOUT_MS
                LOG.verbose("request long poll live with timeout $timeout")
                // The timeout chosen above is SHORT_TIMEOUT_MS while either backoff is retrying
                // and LONG_TIMEOUT_MS otherwise. ts is non-null by this point for the same reason
                // as pts.
                val info = live.poll(engine, lpServer, lpKey, ts!!, timeout)
                applyInfo(info)
                dispatchSyncEvent()
                // Only a fully successful pass resets both backoffs.
                networkBackoff.reset()
                failureBackoff.reset()
            } catch (e: InterruptedException) {
                // Поток прерван, выходим из него
                LOG.error("interrupted", e)
                return
            } catch (e: VKNetworkIOException) {
                // Ошибка ввода-вывода
                LOG.warning(e.toString())
                // A network error advances only networkBackoff and clears failureBackoff, so the
                // next pass waits on the network lock instead of sleeping after failure.
                networkBackoff.advance()
                updateSyncState(SyncState.CONNECTING)
                failureBackoff.reset()
            } catch (e: Throwable) {
                LOG.error(if (e is VKApiException) "API error" else "Long-Poll internal error", e)
                if (e is VKApiExecutionException) {
                    // Произошла ошибка во время вызова API, причем
                    // сервер вернул код этой ошибки
                    when (e.errorCode) {
                        // Codes 907 and 908 leave needServer and needHistory unchanged and hand
                        // the invalid key to the listener.
                        907, 908 -> {
                            failureBackoff.advance()
                            listener?.onKeyInvalid()
                        }
                        else -> {
                            failureBackoff.advance()
                            needHistory = true
                        }
                    }
                } else {
                    // An ApiLongPollException clears failureBackoff, so the history reload is
                    // tried on the next pass without a failure delay.
                    if (e is ApiLongPollException) {
                        // Ошибка процедуры long poll
                        failureBackoff.reset()
                    } else {
                        // Остальные ошибки
                        failureBackoff.advance()
                    }
                    needHistory = true
                }
                updateSyncState(SyncState.CONNECTING)
                networkBackoff.reset()

                // проверяем обрыв соединения (много повторений)
                if (networkBackoff.attempts + failureBackoff.attempts > 8) {
                    notifyConnectionLost()
                }
            }
        }
    }

    /**
     * The previous server and key are kept when the info has none. pts and ts are always
     * overwritten in memory and in storage, and then CONNECTED is reported.
     */
    private fun applyInfo(info: LongPollInfo2) {
        if (info.hasCredentials()) {
            lpServer = info.server
            lpKey = info.key
        }
        pts = info.pts
        ts = info.ts
        storage.setLpPts(info.pts)
        storage.setLpTs(info.ts)
        updateSyncState(SyncState.CONNECTED)
    }

    /**
     * Returns false only when the sleep is interrupted, which makes run() leave its loop.
     */
    private fun waitAfterFailure(): Boolean {
        updateSyncState(SyncState.CONNECTING)
        // ожидаем
        try {
            LOG.debug("waiting after failure for " + failureBackoff.currentDelay + "...")
            sleep(failureBackoff.currentDelay)
        } catch (e1: InterruptedException) {
            // поток прерван
            return false
        }

        return true
    }

    /**
     * Waits until lock is notified (it was registered with NetworkBroadcastReceiver in run()) or
     * networkBackoff.currentDelay passes. Returns false only when the wait is interrupted.
     */
    private fun waitForNetwork(): Boolean {
        updateSyncState(SyncState.CONNECTING)
        // ждем пока не появится сеть
        try {
            synchronized(lock) {
                LOG.debug("waiting for network for " + networkBackoff.currentDelay + "ms...")
                lock.wait(networkBackoff.currentDelay)
                LOG.debug("stop waiting for network...")
            }
        } catch (e2: InterruptedException) {
            // поток прерван
            return false
        }

        return true
    }

    /**
     * The listener hears about the loss only the first time.
     */
    private fun notifyConnectionLost() {
        if (!connectionLost) {
            connectionLost = true
            listener?.onConnectionLost(true)
        }
    }

    /**
     * Posts OnBgSyncUpdateEvent tagged with this class's simple name, with this thread as sender.
     */
    private fun dispatchSyncEvent() {
        engine.dispatch(this, OnBgSyncUpdateEvent(LOG_TAG))
    }
}
