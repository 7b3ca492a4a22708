/*
 * Receives asynchronous errors, a migration result, completion and typed data items.
 */
package org.melsatia;

public interface Callback2<T> {
    void onError(Throwable e);
    void onResult(PinnedMessageMigration result);
    void onComplete();
    void onData(T data);
}
