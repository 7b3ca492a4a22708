package sova.x.upload;

/**
 * A step of an UploadTask failed; the task is kept so it can be retried. The cause, when an API
 * error, carries its code and message to the failure broadcast.
 */
public class UploadException extends Exception {

	public UploadException(String message) {
		super(message);
	}

	public UploadException(String message, Throwable cause) {
		super(message, cause);
	}
}
