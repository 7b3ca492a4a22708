/*
 * General checked exception for IM engine failures; its constructors mirror those of Exception and
 * take a message, a cause, both, or neither.
 */
package com.vk.im.engine.exceptions;

/**
 * IM ошибки.
 */
public class ImEngineException extends Exception {
	private static final long serialVersionUID = -5294565624661964162L;

	public ImEngineException() {
		super();
	}

	public ImEngineException(String detailMessage) {
		super(detailMessage);
	}

	public ImEngineException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public ImEngineException(Throwable tr) {
		super(tr);
	}
}
