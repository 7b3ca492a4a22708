package com.vk.core.extensions

import io.reactivex.disposables.Disposable

/**
 * Checks of a request's Disposable. isNullOrDisposed is what its callers (the conversation bar) ask before starting a
 * request and while drawing its progress: whether the request is still running.
 */
fun isNullOrDisposed(disposable: Disposable?): Boolean = disposable != null && !disposable.isDisposed

fun Disposable?.isNotDisposed(): Boolean = this != null && !isDisposed
