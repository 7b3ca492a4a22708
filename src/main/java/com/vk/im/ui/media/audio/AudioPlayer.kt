package com.vk.im.ui.media.audio

import android.support.annotation.FloatRange
import android.support.annotation.UiThread

/**
 * Аудио плеер.
 */
@UiThread
interface AudioPlayer {

    /**
     * Воспроизвести трек [track] из списка воспроизведения [tracks].
     */
    fun playPlaylist(tracks: List<AudioTrack>, track: AudioTrack?)

    /**
     * Приостановка воспроизведения текущего трека (в случае его наличия).
     */
    fun pause()

    /**
     * Продолжение воспроизведения текущего трека (в случае его наличия).
     */
    fun play()

    /**
     * Остановка воспроизведения текущего трека (в случае его наличия) и переход к следующему треку.
     */
    fun playNext()

    /**
     * Остановка воспроизведения текущего трека (в случае его наличия).
     */
    fun stop()

    /**
     * Установка прогресса воспроизведения текущего трека (в случае его наличия).
     */
    fun setProgress(@FloatRange(from = 0.0, to = 1.0) progress: Float)

    /**
     * Получение текущего трека.
     */
    fun getCurrentTrack(): AudioTrack?

    /**
     * Добавить слушатель [AudioPlayerListener] изменений.
     */
    fun addListener(listener: AudioPlayerListener)

    /**
     * Удалить слушатель [AudioPlayerListener] изменений.
     */
    fun removeListener(listener: AudioPlayerListener)
}
