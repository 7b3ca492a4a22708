/*
 * Blocks the calling thread until a SafetyNet attestation arrives, fails, or 10 seconds pass.
 * fetchAttestation sends a random 16-byte nonce. The two listeners store the response or the
 * exception in separate AtomicReferences and wake the caller through a shared lock. The caller
 * waits on that lock and then picks the outcome from whichever reference is set.
 */
package com.vk.common

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.safetynet.SafetyNet
import com.google.android.gms.safetynet.SafetyNetApi
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.vk.core.util.AppContextHolder
import java.io.IOException
import java.security.SecureRandom
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicReference

object SafetyNetAttester {

    /**
     * Runs callbacks on whatever thread completes the task, instead of posting them elsewhere, so
     * they can fire while the caller is blocked.
     */
    private val directExecutor = Executor { it.run() }

    class AttestSuccessListener(private val ref: AtomicReference<Any?>, private val lock: Object) : OnSuccessListener<SafetyNetApi.AttestationResponse> {
        override fun onSuccess(attestationResponse: SafetyNetApi.AttestationResponse) {
            // The value is set before notifyAll, so a woken waiter always finds it.
            ref.set(attestationResponse)

            synchronized(lock) {
                lock.notifyAll()
            }
        }
    }

    class AttestFailureListener(private val ref: AtomicReference<Any?>, private val lock: Object) : OnFailureListener {
        override fun onFailure(e: Exception) {
            ref.set(e)

            synchronized(lock) {
                lock.notifyAll()
            }
        }
    }

    @Throws(Throwable::class)
    fun fetchAttestation(): SafetyNetApi.AttestationResponse {
        // Without Play services it throws at once, before any request is sent.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(AppContextHolder.appContext) != ConnectionResult.SUCCESS) {
            throw IOException("SafetyNet unavailable")
        }

        val resultRef = AtomicReference<Any?>()
        val errorRef = AtomicReference<Any?>()

        val lock = Object()

        SafetyNet.getClient(AppContextHolder.appContext)
                .attest(ByteArray(16).apply {
                    SecureRandom().nextBytes(this)
                }, "YOUR_SAFETYNET_API_KEY")
                .addOnSuccessListener(directExecutor, AttestSuccessListener(resultRef, lock))
                .addOnFailureListener(directExecutor, AttestFailureListener(errorRef, lock))

        synchronized(lock) {
            val deadline = System.currentTimeMillis() + 10000
            // The check and the wait both hold the lock, and notifyAll needs that lock, so a
            // notification cannot slip in between them. The loop also covers spurious wakeups.
            while (resultRef.get() == null && errorRef.get() == null) {
                val remaining = deadline - System.currentTimeMillis()
                // remaining is recomputed on every pass, e.g. a wakeup after 3 s without a result
                // waits about 7 s more.
                if (remaining <= 0) break
                lock.wait(remaining)
            }
        }
        // A response takes precedence if both references were set. If neither is set, the 10 s
        // deadline passed.
        if (resultRef.get() != null) {
            return resultRef.get() as SafetyNetApi.AttestationResponse
        } else if (errorRef.get() != null) {
            throw errorRef.get() as Throwable
        } else {
            throw IOException("Can't cat result from SafetyNet")
        }
    }
}
