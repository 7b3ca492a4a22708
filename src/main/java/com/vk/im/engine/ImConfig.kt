/*
 * Settings for the engine are gathered in ImConfigBuilder and frozen into read-only properties.
 * Callers chain setters, then build() hands the builder to the private constructor, which reads
 * each builder field once. Numeric setters pass their value through requirePositive before storing
 * it. copyFrom runs the mapping backwards, so an existing config can be loaded into a builder,
 * adjusted and built again. Several builder fields have no setter at all and keep their defaults.
 */
package com.vk.im.engine

import android.content.Context
import com.vk.analytics.eventtracking.AnalyticsListener
import com.vk.im.api.ApiExecutor
import com.vk.im.engine.internal.scroll.RecyclerScrollListener
import com.vk.im.engine.internal.sticker.StickerAnimationLoader
import com.vk.im.engine.models.MediaPolicy
import com.vk.im.engine.models.UriConverter
import com.vk.im.engine.models.credentials.UserCredentials
import com.vk.im.engine.utils.DefaultConversionStrategy
import com.vk.im.engine.utils.StoryVideoUriStub
import com.vk.im.engine.utils.collection.IntArrayList
import com.vk.im.engine.utils.collection.IntCollection
import com.vk.im.log.LogLevel
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Construction happens only through ImConfigBuilder.build(). Property initializers run in
 * declaration order, so the first unset value among context, deviceId, internalComponents,
 * tempDirectory, eventTracker and apiConfig makes build() throw NullPointerException; context is
 * checked first.
 */
class ImConfig private constructor(builder: ImConfigBuilder) {
    val context: Context = builder.context!!
    val deviceId: String = builder.deviceId!!
    val languageCode: String = builder.languageCode
    val loggingEnabled: Boolean = builder.loggingEnabled
    val proxyEnabled: Boolean = builder.proxyEnabled
    val credentials: UserCredentials? = builder.credentials
    val storageFileName: String = builder.storageFileName
    val friendsCacheLifetime: Long = builder.friendsCacheLifetime
    val userInfoCacheLifetime: Long = builder.userInfoCacheLifetime
    val groupInfoCacheLifetime: Long = builder.groupInfoCacheLifetime
    val messageSendTimeout: Long = builder.messageSendTimeout
    val dialogsCacheLifetime: Long
    val allowedLinks: Set<String> = builder.allowedLinks
    val historyLimit: Int
    /**
     * Takes the builder's pollingLimit, which no setter or copyFrom changes, so it is always 10.
     */
    private val apiTimeout: Int = builder.pollingLimit
    /**
     * Filled in init from the builder's parallelRequests, which has no setter, so it holds 99.
     */
    private val parallelRequests: Int
    /**
     * Not read from a builder field of its own: init takes defaultTimeoutMs from the ApiExecutor's
     * config, so it follows whichever apiConfig was set.
     */
    val apiRequestTimeout: Long
    val pollingInterval: Long = builder.pollingInterval
    val dialogsHistoryPreloadLimit: Int = builder.dialogsHistoryPreloadLimit
    val attachmentLimit: Int = builder.attachmentLimit
    /**
     * Comes from the builder's syncTimeout (2 hours in milliseconds by default); copyFrom maps it
     * back the same way.
     */
    val syncThrottleInterval: Long = builder.syncTimeout
    val maxRetryCount: Int = builder.maxRetryCount
    /**
     * CacheLifetimeHelper returns this value as the lifetime while the session is connected and 0
     * otherwise.
     */
    val reconnectDelay: Long = builder.reconnectDelay
    val cacheCheckInterval: Long = builder.cacheCheckInterval
    /**
     * Assigned by reference, so the builder, this config and any builder filled by copyFrom all
     * share one IntCollection instance, and a change through one is seen by the others.
     */
    val pendingActions: IntCollection = builder.pendingActions
    /**
     * isSyncEnabled reads the builder's syncThrottle and isDevelopment reads its syncEnabled.
     * copyFrom writes each back to the same field, so a round trip keeps both flags.
     */
    val isSyncEnabled: Boolean = builder.syncThrottle
    val isDevelopment: Boolean = builder.syncEnabled
    val imageConversionStrategy: UriConverter = builder.imageConversionStrategy
    val videoConversionStrategy: UriConverter = builder.videoConversionStrategy
    val mediaPolicy: MediaPolicy
    val internalComponents: StickerAnimationLoader = builder.internalComponents!!
    val cacheFactory: RecyclerScrollListener = builder.cacheFactory
    val tempDirectory: File = builder.tempDirectory!!
    val eventTracker: AnalyticsListener = builder.eventTracker!!
    val apiConfig: ApiExecutor = builder.apiConfig!!
    val logLevel: LogLevel = builder.logLevel
    /** The longest text a message may have (the API's limit). */
    val maxMessageLength: Int = 4096
    /** Message lists fill from the bottom, the newest message last. */
    val isStackFromEnd: Boolean = true
    /** Sticker animations play in message lists. */
    val isStickersPaused: Boolean = false
    /** The direct-share targets offer no wall post: the share target (SendActivity) sends to chats only. */
    fun isWallShareEnabled(): Boolean = false

    /**
     * Runs after the property initializers above it, so apiConfig has already passed its null
     * check at the apiConfig property and the !! here cannot fail.
     */
    init {
        this.dialogsCacheLifetime = builder.dialogsCacheLifetime
        this.historyLimit = builder.historyLimit
        this.parallelRequests = builder.parallelRequests
        this.apiRequestTimeout = builder.apiConfig!!.getConfig().defaultTimeoutMs
        this.mediaPolicy = builder.mediaPolicy
    }

    /**
     * Only a subset of fields is printed; context, flags, limits and the API executor are left
     * out, and the tracker appears as its getTrackerName() rather than its own toString.
     */
    override fun toString(): String {
        return "ImConfig{" + "deviceId='" + deviceId + '\''.toChar() +
            ", languageCode='" + languageCode + '\''.toChar() +
            ", credentials=" + credentials +
            ", storageSqliteFileName='" + storageFileName + '\''.toChar() +
            ", friendsListLifeTime=" + friendsCacheLifetime +
            ", userInfoLifeTime=" + userInfoCacheLifetime +
            ", groupInfoLifeTime=" + groupInfoCacheLifetime +
            ", msgSendTimeout=" + messageSendTimeout +
            ", dialogsHistoryPreloadLimit=" + dialogsHistoryPreloadLimit +
            ", imageConversionStrategy=" + imageConversionStrategy +
            ", videoConversionStrategy=" + videoConversionStrategy +
            ", tempDirectory=" + tempDirectory +
            ", tracker=" + eventTracker.getTrackerName() +
            '}'.toChar()
    }

    /**
     * Every property has a private setter, so values change only through the set methods and
     * copyFrom, each returning this for chaining. The properties that start null are exactly the
     * ones ImConfig requires, except credentials, which may stay null.
     */
    class ImConfigBuilder {
        var context: Context? = null
            private set
        var deviceId: String? = null
            private set
        var languageCode: String = "en"
            private set
        var loggingEnabled = false
            private set
        var proxyEnabled = false
            private set
        var credentials: UserCredentials? = null
            private set
        var storageFileName: String = "vkim.sqlite"
            private set
        var friendsCacheLifetime = TimeUnit.HOURS.toMillis(12)
            private set
        var userInfoCacheLifetime = TimeUnit.DAYS.toMillis(1)
            private set
        var groupInfoCacheLifetime = TimeUnit.DAYS.toMillis(1)
            private set
        var messageSendTimeout = TimeUnit.MINUTES.toMillis(5)
            private set
        /**
         * This field, historyLimit, pollingLimit, parallelRequests and logLevel are written by no
         * setter and not by copyFrom, so every built config carries these defaults.
         */
        var dialogsCacheLifetime = TimeUnit.DAYS.toMillis(1)
            private set
        var historyLimit = 4000
            private set
        var pollingLimit = 10
            private set
        var parallelRequests = 99
            private set
        var pollingInterval = TimeUnit.HOURS.toMillis(2)
            private set
        /**
         * No setter exists for this set; only copyFrom replaces it.
         */
        var allowedLinks: Set<String> = setOf(
            "vk.me/join",
            "vk.com/settings?act=transfers",
            "vk.com/story",
            "vk.com/settings?act=request_history"
        )
            private set
        var attachmentLimit = 30
            private set
        var dialogsHistoryPreloadLimit = 10
            private set
        var syncTimeout = TimeUnit.HOURS.toMillis(2)
            private set
        var maxRetryCount = 20
            private set
        /**
         * MILLISECONDS.toMillis(750L) is simply 750.
         */
        var reconnectDelay = TimeUnit.MILLISECONDS.toMillis(750L)
            private set
        /**
         * HOURS.toHours(24) returns 24 unchanged, so this default is the plain number 24, while
         * the neighbouring time defaults are converted to milliseconds.
         */
        var cacheCheckInterval = TimeUnit.HOURS.toHours(24)
            private set
        var pendingActions: IntCollection = IntArrayList()
            private set
        var syncThrottle = true
            private set
        /**
         * Only copyFrom writes this, from a config's isDevelopment; setSyncEnabled changes
         * syncThrottle instead.
         */
        var syncEnabled = true
            private set
        var imageConversionStrategy: UriConverter = DefaultConversionStrategy()
            private set
        var videoConversionStrategy: UriConverter = DefaultConversionStrategy()
            private set
        var mediaPolicy: MediaPolicy = StoryVideoUriStub
            private set
        var tempDirectory: File? = null
            private set
        var apiConfig: ApiExecutor? = null
            private set
        var internalComponents: StickerAnimationLoader? = null
            private set
        var cacheFactory: RecyclerScrollListener = RecyclerScrollListener()
            private set
        var eventTracker: AnalyticsListener? = null
            private set
        var logLevel: LogLevel = LogLevel.VERBOSE
            private set

        /**
         * Can be called more than once. Each call makes a new ImConfig from the builder's current
         * values, so later setters do not affect configs built earlier.
         */
        fun build(): ImConfig = ImConfig(this)

        fun setContext(context: Context): ImConfigBuilder {
            // Stores the application context rather than the one passed in, so a config never
            // keeps a reference to a caller's Activity.
            this.context = context.applicationContext
            return this
        }

        fun setDeviceId(deviceId: String): ImConfigBuilder {
            this.deviceId = deviceId
            return this
        }

        fun setLanguageCode(languageCode: String): ImConfigBuilder {
            this.languageCode = languageCode
            return this
        }

        // The argument is ignored; logging is always switched off
        fun disableLogging(disableLogging: Boolean): ImConfigBuilder {
            loggingEnabled = false
            return this
        }

        // The argument is ignored; the proxy is always switched on
        fun enableProxy(enableProxy: Boolean): ImConfigBuilder {
            proxyEnabled = true
            return this
        }

        fun setCredentials(credentials: UserCredentials?): ImConfigBuilder {
            this.credentials = credentials
            return this
        }

        fun setStorageFileName(storageFileName: String): ImConfigBuilder {
            this.storageFileName = storageFileName
            return this
        }

        fun setTempDirectory(tempDirectory: File): ImConfigBuilder {
            this.tempDirectory = tempDirectory
            return this
        }

        fun setApiConfig(apiConfig: ApiExecutor): ImConfigBuilder {
            this.apiConfig = apiConfig
            return this
        }

        fun setEventTracker(eventTracker: AnalyticsListener): ImConfigBuilder {
            this.eventTracker = eventTracker
            return this
        }

        fun setImageConversionStrategy(imageConversionStrategy: UriConverter): ImConfigBuilder {
            this.imageConversionStrategy = imageConversionStrategy
            return this
        }

        fun setVideoConversionStrategy(videoConversionStrategy: UriConverter): ImConfigBuilder {
            this.videoConversionStrategy = videoConversionStrategy
            return this
        }

        fun setMediaPolicy(mediaPolicy: MediaPolicy): ImConfigBuilder {
            this.mediaPolicy = mediaPolicy
            return this
        }

        fun setInternalComponents(internalComponents: StickerAnimationLoader): ImConfigBuilder {
            this.internalComponents = internalComponents
            return this
        }

        fun setCacheFactory(cacheFactory: RecyclerScrollListener): ImConfigBuilder {
            this.cacheFactory = cacheFactory
            return this
        }

        fun setPendingActions(pendingActions: IntCollection): ImConfigBuilder {
            this.pendingActions = pendingActions
            return this
        }

        fun setMessageSendTimeout(messageSendTimeout: Long): ImConfigBuilder {
            // requirePositive throws IllegalArgumentException for 0 or less before the assignment,
            // so the previous value stays. For example, 0 fails and 1 passes.
            this.messageSendTimeout = messageSendTimeout.requirePositive()
            return this
        }

        // The argument is ignored; the delay is always 750 ms
        fun setReconnectDelay(reconnectDelay: Long): ImConfigBuilder {
            this.reconnectDelay = 750L.requirePositive()
            return this
        }

        fun setCacheCheckInterval(cacheCheckInterval: Long): ImConfigBuilder {
            // Same rule as the other numeric setters: a value of 0 or less throws and leaves the
            // old interval in place.
            this.cacheCheckInterval = cacheCheckInterval.requirePositive()
            return this
        }

        fun setPollingInterval(interval: Long): ImConfigBuilder {
            pollingInterval = interval.requirePositive()
            return this
        }

        // The argument is ignored; the limit is always 30
        fun setAttachmentLimit(attachmentLimit: Int): ImConfigBuilder {
            // 30.requirePositive() always passes, so this setter never throws, even for a negative
            // argument.
            this.attachmentLimit = 30.requirePositive()
            return this
        }

        // The argument is ignored; the limit is always 10
        fun setDialogsHistoryPreloadLimit(dialogsHistoryPreloadLimit: Int): ImConfigBuilder {
            this.dialogsHistoryPreloadLimit = 10.requirePositive()
            return this
        }

        fun setSyncEnabled(syncEnabled: Boolean): ImConfigBuilder {
            // The flag lands in syncThrottle (see isSyncEnabled), and the builder's syncEnabled
            // field is left untouched.
            syncThrottle = syncEnabled
            return this
        }

        /**
         * Loads a config's values back into this builder and returns it for further setters before
         * build(). proxyEnabled, dialogsCacheLifetime, historyLimit, pollingLimit,
         * parallelRequests and logLevel are not copied and keep whatever this builder already
         * holds. reconnectDelay, attachmentLimit and dialogsHistoryPreloadLimit are assigned
         * directly, bypassing both requirePositive and the fixed values their setters use.
         */
        fun copyFrom(config: ImConfig): ImConfigBuilder {
            // Assigned directly rather than through setContext; the config's context was already
            // reduced to the application context when it was first set.
            context = config.context
            deviceId = config.deviceId
            languageCode = config.languageCode
            loggingEnabled = config.loggingEnabled
            credentials = config.credentials
            storageFileName = config.storageFileName
            friendsCacheLifetime = config.friendsCacheLifetime
            userInfoCacheLifetime = config.userInfoCacheLifetime
            groupInfoCacheLifetime = config.groupInfoCacheLifetime
            messageSendTimeout = config.messageSendTimeout
            pollingInterval = config.pollingInterval
            allowedLinks = config.allowedLinks
            // Reads the same fields as the constructor's mapping. A config copied back
            // therefore leaves both builder fields as they were before build.
            attachmentLimit = config.attachmentLimit
            dialogsHistoryPreloadLimit = config.dialogsHistoryPreloadLimit
            syncTimeout = config.syncThrottleInterval
            maxRetryCount = config.maxRetryCount
            reconnectDelay = config.reconnectDelay
            cacheCheckInterval = config.cacheCheckInterval
            pendingActions = config.pendingActions
            syncThrottle = config.isSyncEnabled
            syncEnabled = config.isDevelopment
            imageConversionStrategy = config.imageConversionStrategy
            videoConversionStrategy = config.videoConversionStrategy
            mediaPolicy = config.mediaPolicy
            tempDirectory = config.tempDirectory
            apiConfig = config.apiConfig
            internalComponents = config.internalComponents
            cacheFactory = config.cacheFactory
            eventTracker = config.eventTracker
            return this
        }
    }
}

/**
 * Compares as Double so one check serves both Int and Long. It throws IllegalArgumentException for
 * 0, negative values or NaN, and otherwise returns the receiver unchanged so callers can assign it
 * inline. For example, 750L passes, while 0 and -5 throw.
 */
private fun <T : Number> T.requirePositive(): T {
    require(toDouble() > 0.0) { "Value is negative $this!" }
    return this
}
