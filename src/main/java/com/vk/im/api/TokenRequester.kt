/*
 * Implementations answer through PendingResult, which counts down its latch when a value is set or
 * release is called.
 */
package com.vk.im.api

import java.util.concurrent.CountDownLatch

interface TokenRequester {
	fun requestToken(login: String, result: PendingResult<String>)
	fun requestCredentials(token: String, result: PendingResult<AuthInfo>)

	class PendingResult<T>(private val latch: CountDownLatch) {
		@Volatile
		var value: T? = null
			set(value) {
				// The value is stored before countDown, so a waiter woken by the latch sees it.
				// release wakes waiters with no value set.
				field = value
				latch.countDown()
			}

		fun release() {
			latch.countDown()
		}
	}

	class AuthInfo(
		val login: String?,
		val password: String?,
		private val expiresIn: Int?
	) {
		// True when a non-blank password and a non-empty login are both present
		val isLoginOnly: Boolean = !password.isNullOrBlank() && !login.isNullOrEmpty()
	}
}
