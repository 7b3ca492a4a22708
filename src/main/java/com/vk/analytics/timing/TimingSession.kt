package com.vk.analytics.timing

/**
 * The app's start timing: init() when the process starts, start() once the app follows its
 * activities; cold and warm starts are then reported as events.
 */
object TimingSession {
    @JvmField
    val instance = this

    private val presenter = LivePresenter2()

    fun init() = presenter.recordStart()

    fun start() = presenter.observeActivities()
}
