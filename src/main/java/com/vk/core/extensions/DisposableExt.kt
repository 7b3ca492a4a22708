package com.vk.core.extensions

import io.reactivex.disposables.Disposable

/**
 * Null checks of a request's Disposable: whether a new request may start (none held or the last
 * one ended) or one is still live.
 */
fun isNullOrDisposed(disposable: Disposable?): Boolean = disposable == null || disposable.isDisposed

fun Disposable?.isNotDisposed(): Boolean = this != null && !isDisposed
