/*
 * Streams a TextView's text as TextChangeEvents. Each subscriber gets its own
 * TextChangeSubscription, which is both its Disposable and the TextWatcher attached to the view.
 * The first event holds the current text, then each onTextChanged emits a new event until disposal
 * removes the watcher.
 */
package com.vk.rxbinding

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import io.reactivex.Observer
import io.reactivex.android.MainThreadDisposable

class TextViewInitialValue(private val view: TextView) : InitialValueObservable<TextChangeEvent>() {

    override fun onSubscribe(observer:Observer<in TextChangeEvent>) {
        val subscription = TextChangeSubscription(this.view, observer)
        // Hands over the disposable before the watcher is attached, so the observer can cancel
        // before any event arrives.
        observer.onSubscribe(subscription)
        this.view.addTextChangedListener(subscription)
    }

    public override fun initialValue(): TextChangeEvent {
        // Start, before and count are zero because this event reports the existing text, not an
        // edit.
        return TextChangeEvent.create(this.view, this.view.text, 0, 0, 0)
    }

    class TextChangeSubscription(
            private val view: TextView,
            private val observer: Observer<in TextChangeEvent>
    ) : MainThreadDisposable(), TextWatcher {

        override fun beforeTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
        }

        override fun onTextChanged(sequence: CharSequence, start: Int, before: Int, count: Int) {
            // Stops events from reaching an observer that has already disposed.
            if (!this.isDisposed()) {
                this.observer.onNext(TextChangeEvent.create(this.view, sequence, start, before, count))
            }

        }

        override fun afterTextChanged(editable: Editable?) {
        }

        /**
         * Runs when disposed and detaches this watcher, so the view no longer calls into the
         * observer.
         */
        override fun onDispose() {
            this.view.removeTextChangedListener(this)
        }
    }
}
