package sova.x.upload;

/**
 * The upload server refused the file; a retry asks the API for a new server first.
 */
public class BadUploadServerException extends UploadException {

	public BadUploadServerException(String message, Throwable cause) {
		super(message, cause);
	}
}
