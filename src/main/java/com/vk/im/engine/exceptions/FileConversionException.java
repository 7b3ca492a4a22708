/*
 * Checked exception raised when an IM file conversion fails; it can wrap the underlying cause.
 */
package com.vk.im.engine.exceptions;

/**
 * IM ошибка при конвертации файла.
 *
 */
public class FileConversionException extends Exception {
	static final long serialVersionUID = -5294565624648370162L;

	public FileConversionException() {
		super();
	}

	public FileConversionException(Throwable cause) {
		super(cause);
	}
}
